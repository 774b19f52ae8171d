/*
 * Pairs a scan rectangle with the text decoded inside it.
 */
package com.solnedex.brmatcher;

import android.graphics.Rect;

public class ROI {
	
	protected Rect scanRectangle = null;
	public String foundResult = null;
	
	public ROI(int xScan, int yScan, int ScanWidth, int ScanHeight){
		
		// Origin plus size become edges: (10, 20, 100, 50) gives right 110, bottom 60.
		scanRectangle = new Rect(xScan, yScan, xScan + ScanWidth, yScan + ScanHeight);
	}
	
	public ROI(){
		
	}
	
	public void setScanRectangle(Rect rect){
		
		this.scanRectangle = rect;
	}
	
	public Rect getScanRectangle(){
		return this.scanRectangle;
	}

}
