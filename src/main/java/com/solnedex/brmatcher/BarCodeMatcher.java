package com.solnedex.brmatcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class BarCodeMatcher {
	private Context mContext;
	private Handler resultCallbackHandler = null;
	private FrameLayout parentLayout;
	private CameraCaptureView cameraCaptureView = null;
	private static final int AUTO_FOCUS = 1;
	private static final int PREVIEW_FRAME = 2;
	private Handler AutoFocusHandler;
	private Handler PreviewFrameHandler;
	private Handler FrameReturnHandler = null;
	private int ScreenHeight, ScreenWidth;
	private boolean autoFocusReadyflag = true;
	private MultiFormatReader mMultiFormatReader;
	private boolean isMatchingInProgress = true;
	private Map<DecodeHintType, Object> hints;
	private Collection<BarcodeFormat> decodeFormats;
	private String characterSet;
	private RectHelper rectHelper;
	private Thread runnerThread;
	private boolean firstRunFlag = true;
	private static final String TAG = "SOLNEDEX";
	
	/**
	 * Milliseconds, shared by every instance because the field is static.
	 */
	public static int CUSTOM_REGIONS_SCAN_TIMEOUT = 8000;
	private int numScansLeft;
	private boolean isFirstMatch = false;
	private boolean isResultSent = false;
	private long firstMatchMillis = 0;
	
	private boolean isCustomRois = false;
	
	private ArrayList<ROI> multipleRoisArray = new ArrayList<ROI>();
	private ArrayList<ROI> singleRoiArray = new ArrayList<ROI>();
	
	private native String registerJava(String libkey,
			String packageName, String key, int filters);
	
private boolean isPSChk = false;
private String pk = "";
private String ret = "";
private String m_apiKey="";
	
	/**
	 * Constructor
	 * @param context Activity context
	 * @param innerCamera flag determines if the camera service should run from within the library itself
	 *  or if the application will provide frames itself by calling one of the processFrame methods
	 * @param ScreenHeight Height value of the current screen
	 * @param ScreenWidth Width value of the current screen
	 * @param api_key SolneDex's API Key
	 */
	static
	{ 
		try {
	        System.loadLibrary("EADQ");
	    } catch (Exception e) {
	         Log.e(TAG, "Failed to load library: " + e.getMessage());
	    }
	} 
	public BarCodeMatcher(Context context,boolean innerCamera,int ScreenHeight, int ScreenWidth,String api_key) {
		this.mContext = context;
		this.ScreenHeight = ScreenHeight; //TODO: Redundant
		this.ScreenWidth = ScreenWidth; //TODO: Redundant
        m_apiKey = api_key;
        
        pk = "PRIVATE_KEY_PLACEHOLDER_000000";
        // Everything below runs only when the key check passes; otherwise rectHelper, the reader
        // and the handlers stay null, start() does nothing and every process method returns null.
        isPSChk = processSChk();
        if(isPSChk)
		{
		rectHelper = new RectHelper(); //next few lines - camera,screen,frame and decode formats, all init
		
			if(innerCamera){ 
				//init regular camera operation  
			cameraCaptureView = new CameraCaptureView(context,rectHelper); //TODO: Redundant calling to camera
			//TODO: look for a less void method of returning the framelayout to the main activity (without creating boilerplate code)
			parentLayout = new FrameLayout(context);
			parentLayout.setLayoutParams(new ViewGroup.LayoutParams(
				    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			parentLayout.addView(cameraCaptureView); 
			}
			else{ 
				//if innerCamera is false this means the start methods are being called from an external service
				rectHelper.setScreenResolution(this.ScreenHeight,this.ScreenWidth);  
			}
	
		
				// Overwrites the height and width passed to the constructor with the display
				// metrics, so addRoi bounds checks use the real display size.
				this.FindScreenDimensions(); //TODO: Why dont we get the res from the camera itself???
				initReadFormats();
				initHandlers();
		}
		else Log.i(TAG,"Invalid API Key");
	}
	
	/**
	 * Hashs a String by md5 building
	 * @param String to be hashed
	 * @return Hashed String
	 */
	private static String sString(String tarr) {
    	String mdd5 = "";
		try {
			MessageDigest md;
		    md = MessageDigest.getInstance("MD5");
			md.update(tarr.getBytes());
			byte[] mdd = md.digest();
			StringBuffer sA = new StringBuffer();
			for (int i=0; i<mdd.length; ++i) {
				// Same two-digit padding as updateKey; returns an empty string if MD5 is
				// unavailable.
				String h=Integer.toHexString(0xFF & mdd[i]);
				while(h.length()<2)
					h="0"+h;
				sA.append(h);
			}
			mdd5 = sA.toString();
		} catch (NoSuchAlgorithmException e) {
		}
    	
    	return mdd5;
	}
	/**
	 * Reduces a String to its characters at the first 15 even positions
	 * @param String to be reduced
	 * @return Reduced String
	 */
	private String redClean(String s) {
		
		String r = "";
		// Takes the characters at indexes 0, 2, ..., 28, so s must be at least 29 characters long
		// or charAt throws StringIndexOutOfBoundsException.
		for (int i=0;i<15;i++){
			r += s.charAt(i*2);
		}
		return r;
	}
	/**
	 * 
	 * @return Boolean - Process key checking
	 */
	private boolean processSChk(){
		
		String S = "PRIVATE_KEY_PLACEHOLDER_00000000";
		ret = registerJava(m_apiKey, mContext.getPackageName(), S, 0);
        // Passes only when the native reply equals the MD5 hex of apiKey + package name +
        // redClean(S) + package name, compared case-sensitively.
        if (ret.equals(updateKey(new StringBuilder(String.valueOf(m_apiKey)).append(mContext.getPackageName()).append(redClean(S)).append(mContext.getPackageName()).toString())))
        	return true;
			return false;
		}
		
	
	/**
	 * Hashs a String by md5 building
	 * @param String to be hashed
	 * @return Hashed String
	 */
	public String updateKey(String tarr) {
		try {
			String ma = ""+ 'M' + 'D' + '5';
			MessageDigest md = MessageDigest.getInstance(ma);
			byte[] mdd = md.digest(tarr.getBytes("UTF-8"));
			StringBuilder sA = new StringBuilder(mdd.length * 2);
			for (byte b : mdd) {
  				// Pads each byte to two hex digits, so the result is always 32 lowercase
  				// characters; byte 0x0A becomes "0a", not "a".
  				if ((b & 0xFF) < 0x10) sA.append("0");
  				sA.append(Integer.toHexString(b & 0xFF)); 
			}
			return sA.toString();
		} catch (NoSuchAlgorithmException e) {
    		throw new RuntimeException("Error 50. Please contact SolneDex support center.", e);
		} catch (UnsupportedEncodingException e) {
    		throw new RuntimeException("UTF-8 should be supported?", e);
    	}
	}
    
	
	/**
	 * @return Application package name
	 */
	String validate(){
		return mContext.getPackageName();
	}
	
	
	// Return the local view instance, in order to use it externally..
	
	/**
	 * Get the view instance (null if the inner camera is not used)
	 * @return View Instance
	 */
	public FrameLayout getviewInstance(){
		return this.parentLayout;
	}
	
	/**
	 * Setting callback result for reporting library Results
	 * @param resultHandler Callback Handler
	 */
	public void setResultCallback(Handler resultHandler){
			resultCallbackHandler = resultHandler;
	}
		
	/**
	 * Getting Array of ROI containing the results of current scan
	 * @return Array Result - Last Scan
	 */
	public ArrayList<ROI> getRoiResultArray(){
		
		// Returns the internal list itself; later scans change its contents.
		if(isCustomRois)
		     return multipleRoisArray;
		else return singleRoiArray;
	}
	
	/**
	 * Adding an Region of interest (scan rectangle)
	 * @param customROI ROI added with specific class
	 * @return ROI Status @boolean true if added, false if not
	 */
	public boolean addRoi(ROI customROI){
		
		boolean gotResponse = false;
		// A region must be at least 100x100 pixels and lie entirely inside the screen; otherwise
		// it is rejected and false is returned.
		if(customROI.scanRectangle.height() >= 100 && customROI.scanRectangle.width() >= 100){
				if(checkIfScanRegionInScreenBoundaries(customROI.scanRectangle)){
						if(!multipleRoisArray.isEmpty()){
							for(int i=0;i<multipleRoisArray.size();i++){
									gotResponse = true;
									//checking for overlapping rects
									if(Rect.intersects(multipleRoisArray.get(i).scanRectangle, customROI.scanRectangle)){
													gotResponse = false;
													break;
															  }
								}	
							if(!gotResponse && multipleRoisArray.isEmpty()){
								validateScanRegion(customROI.scanRectangle);
								gotResponse = true;
													}
							if(gotResponse){
								multipleRoisArray.add(customROI);
								isCustomRois = true;
										}
										      }
						
						else
						{       
							// The first region is accepted without an overlap check.
							multipleRoisArray.add(customROI);
							gotResponse = true;
						}			
										
														}
														}
		return gotResponse;
	 
	}
	
	/**
	 * Stop the current camera capture process if the service is running locally
	 * (Does nothing if not running locally)
	 */
	public void stop(){
        // Only clears the running flag; the runner loop exits on its next check and messages
        // already queued are still delivered.
        isMatchingInProgress = false;
	}
	
	/**
	 * Start camera service processing and runs the inner camera and autofocus functions
	 */
	public void start(){
		if(cameraCaptureView != null){
			//in case of a local camera service these lined clears the roi results from previous attempts
			if(!multipleRoisArray.isEmpty()){
				isCustomRois = true;
				isFirstMatch = false; //custom roi only
				firstMatchMillis = 0;
				for(ROI roi : multipleRoisArray)
					roi.foundResult = null;
				// Counts regions still without a result; reaching zero lets the results be
				// reported before the timeout.
				numScansLeft = multipleRoisArray.size();
			}
			else
			{
				isCustomRois = false;
			
				singleRoiArray.clear();
			}
			isMatchingInProgress = true; //we set this flag to true (this is our running flag BTW)
			isResultSent = false;
			// This loop never sleeps; it keeps requesting preview frames until stop() or a sent
			// result clears isMatchingInProgress.
			runnerThread = new Thread(new Runnable() {
				public void run() {
					while (isMatchingInProgress){
							if(isAutoFocusReady()){
								AutoFocusHandler.sendEmptyMessageDelayed(0,300);
								autoFocusReadyflag = false;
													}
							  // firstRunFlag is never set back to true, so only the first start()
							  // of an instance waits for the delayed first frame.
							  if (firstRunFlag){ 
								  PreviewFrameHandler.sendEmptyMessageDelayed(0,400);
								  firstRunFlag = false;      
											 } 
							  else{ cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);} 				         
						  }
				}});
			runnerThread.start();
		}
	}
	
	private boolean checkIfScanRegionInScreenBoundaries(Rect scanRect){
		Rect screenRectangle = new Rect(0,0,ScreenWidth,ScreenHeight);
		return screenRectangle.contains(scanRect);
	}
	
	private void validateScanRegion(Rect scanRect){
		//make sure scan region is within reasonable boundaries
				   
		if(scanRect.top < 0){					
			scanRect.top = 0;
		}
		else{ if(scanRect.top+scanRect.width() > ScreenHeight) 
			scanRect.top = ScreenHeight - scanRect.width();
		}  
		if(scanRect.left < 0){
			scanRect.left = 0;
		}
		else{ if(scanRect.left + scanRect.height() > ScreenWidth)
			scanRect.left = ScreenWidth - scanRect.height();
		}
	
	}
	
	private void FindScreenDimensions(){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
				
		ScreenHeight = metrics.heightPixels;
		ScreenWidth = metrics.widthPixels;
	}

	private boolean isAutoFocusReady(){
		return autoFocusReadyflag;
	}
	
	private void initHandlers(){
		
		// Handlers built without a Looper bind to the constructing thread's Looper, so the
		// constructor must run on a Looper thread; decoding then runs on that thread too.
		FrameReturnHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				
				// The autofocus reply re-arms the flag, so the runner thread asks for at most one
				// focus at a time.
				if(msg.what == AUTO_FOCUS){
					autoFocusReadyflag = true;
				}
				else if(msg.what == PREVIEW_FRAME)
				{
					// Frame bytes arrive in obj and the frame width and height in arg1 and arg2; a
					// null frame is dropped without decoding.
					byte[] b = (byte[]) msg.obj;
					if(b!=null){
							startDecodingProcess(b, msg.arg1, msg.arg2);
						}
					}
				}
			}; 
		
		if(cameraCaptureView != null){
		AutoFocusHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				cameraCaptureView.requestAutoFocus(FrameReturnHandler, AUTO_FOCUS);
			}
		};
		
		PreviewFrameHandler = new Handler(){
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				cameraCaptureView.requestPreviewFrame(FrameReturnHandler, PREVIEW_FRAME);
			}
		}; 
		}
	}
	
	private void startDecodingProcess(byte[] data, int width, int height){
		
        ArrayList<ROI> regionsWithResults = decodeInnerCameraFrame(data,width,height);
		 
		if(!regionsWithResults.isEmpty()){
				if(!isCustomRois){
					// Sends the live singleRoiArray list, not a copy, and only once per start().
					if(!isResultSent && !singleRoiArray.isEmpty() && resultCallbackHandler != null){
						Message resultMsg = new Message();
						resultMsg.obj = singleRoiArray;
						resultCallbackHandler.sendMessage(resultMsg);
						isMatchingInProgress = false; //TODO: make sure this isnt false in case of reading multiple regions @ once
						isResultSent = true;
					}	
				}
				else{
					
					//report results once all regions are found or the timeout since the first match has passed
					if(!isResultSent && firstMatchMillis > 0 &&
							((System.currentTimeMillis() - firstMatchMillis > CUSTOM_REGIONS_SCAN_TIMEOUT) || (numScansLeft == 0))
							&& resultCallbackHandler!=null)
					{
									Message resultMsg = new Message();
									resultMsg.obj = multipleRoisArray;
									resultCallbackHandler.sendMessage(resultMsg);
									isMatchingInProgress = false;
									isResultSent = true;
					}
				}	
			}
	}
	
	/**
	 * Returns a new ROI for every decode in this frame, repeats included; only the first decode
	 * per region is stored and decrements numScansLeft.
	 */
	private ArrayList<ROI> decodeInnerCameraFrame(byte[] data, int width, int height){
		ArrayList<ROI> foundList = new ArrayList<ROI>();
		Result rawResult;
		if(isCustomRois){
				for(int i=0;i<multipleRoisArray.size();i++){
					rawResult = decode(data, width, height, multipleRoisArray.get(i));
						if(rawResult != null){ 
							//wrap the result inside an ROI object 
							ROI roi = new ROI();																
							roi.scanRectangle = multipleRoisArray.get(i).scanRectangle;
							roi.foundResult = rawResult.getText();
							foundList.add(roi);	
											
							if(multipleRoisArray.get(i).foundResult == null){
								//only if we havent found results for that ROI
								if(!isFirstMatch){
									isFirstMatch = true;
									firstMatchMillis = System.currentTimeMillis();
								 }
												
								multipleRoisArray.get(i).foundResult = rawResult.getText();
								numScansLeft--;								
				                                                            }	                                                    
											
						}                       
				}                                
										
            }
		else{
			ROI roi = new ROI();
			rawResult = decode(data,width,height,null);
			if(rawResult != null){
				singleRoiArray.clear();
				// Shares the Rect held by rectHelper rather than copying it.
				roi.scanRectangle = rectHelper.framingRectInPreview; 
				roi.foundResult = rawResult.getText();
				foundList.add(roi);
				singleRoiArray.add(roi);
										
							}		                              
												
		}
		return foundList;
	}
	private void initReadFormats(){
		mMultiFormatReader = new MultiFormatReader();
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Set the hints for the multiFormatReader.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
			
			decodeFormats.addAll(DecodeFormatManager.ONE_D_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.QR_CODE_FORMATS);
			decodeFormats.addAll(DecodeFormatManager.DATA_MATRIX_FORMATS);
			}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		
		// Without a character set the reader uses its own default.
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
			}
		mMultiFormatReader.setHints(hints);
	}
	
	private Result decode(byte[] frame, int width, int height, ROI currentROI){
		PlanarYUVLuminanceSource source = null;
		Result rawResult = null;
		
		if(currentROI == null){
			// A null ROI means the whole frame is decoded.
			currentROI = new ROI(0,0,width,height);
			source = rectHelper.buildLuminanceSource(frame, width, height,currentROI);
		}
		else{
			source = rectHelper.buildLuminanceSource(frame, width, height,currentROI);
		}
		
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = mMultiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// continue
			} finally {
				// Resetting after each attempt keeps one frame's state from carrying into the next
				// decode.
				mMultiFormatReader.reset();
			}
		}
		return rawResult;
	}

	private Result decode(int[] frame, int width, int height){
		RGBLuminanceSource source = rectHelper.buildRGBLuminanceSource(frame, width, height);
		Result rawResult = null;
		
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				rawResult = mMultiFormatReader.decodeWithState(bitmap);
					} catch (ReaderException re) {
						// continue
															} finally {
								mMultiFormatReader.reset();
															}
		}
		return rawResult;
	}
	
	/**
	 * Process Frame needed for manual camera use.
	 * @param frame Raw data array from camera provides the frame
	 * @param width Width of frame
	 * @param height Height of frame
	 * @return Scanner Result - barcode raw text
	 */
	public String processFrame(byte[] frame, int width, int height){
		Result rawResult = null;
		String result = null;
		
		// With a failed key check this returns null, the same value as no barcode found.
		if(isPSChk){
		rawResult = decode(frame, width, height,null);
		}
		if(rawResult != null){
			result = rawResult.getText();
		}
		
		return result;
	}
	
	public String processCropFrame(byte[] frame, int width, int height, ROI cropRectangle){
		Result rawResult = null;
		String result = null;
		if(isPSChk)
		rawResult = decode(frame, width, height,cropRectangle);

		if(rawResult != null){
			result = rawResult.getText();
		}
		
		return result;
	}
	
	public String processFrame(int[] frame, int width, int height){
		Result rawResult = null;
		String result = null;
		if(isPSChk)
		rawResult = decode(frame, width, height);
		if(rawResult != null){
			result = rawResult.getText();
		}
		return result;
	}
	
	public String processCropFrame(int[] frame, int width, int height, ROI scanRoi){
		Result rawResult = null;
		String result = null;
		Rect cropRectangle = scanRoi.scanRectangle;
		Rect pic = new Rect(0,0,width,height);
		if(pic.contains(cropRectangle));
		DebugLogger.dLog("Start RGB CROPPPING FOR QR");
		// The crop rectangle must lie inside the frame, or createBitmap throws
		// IllegalArgumentException; frame must hold at least width*height pixels.
		Bitmap bmp = Bitmap.createBitmap(frame, width, height, Bitmap.Config.RGB_565);
		Bitmap croppedBitmap = Bitmap.createBitmap(bmp, cropRectangle.left, cropRectangle.top, cropRectangle.width(), cropRectangle.height());
		bmp.recycle();
		int imageWidth = croppedBitmap.getWidth();
		int imageHeight = croppedBitmap.getHeight();
		int size = imageWidth * imageHeight;
        // Reassigns the local parameter only; the caller's array is not modified.
        frame = new int[size];     
    	croppedBitmap.getPixels(frame, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		  croppedBitmap.recycle();
				   
		if(isPSChk)
				rawResult = decode(frame,imageWidth,imageHeight);

		if(rawResult != null){
					result = rawResult.getText();
						}
				return result;
			}
			   
	private void saveBitmapToSD(Bitmap bitmap)
	{
		String dirPath = Environment.getExternalStorageDirectory() + File.separator + "TTTEEESSTTTT";
		File dir = new File(dirPath);
			if(!dir.exists())
			  	dir.mkdir();
			String snapPath = dirPath + File.separator + String.valueOf(System.currentTimeMillis()) + ".png";
		    try {
		      FileOutputStream out = new FileOutputStream(snapPath);
		      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		        out.flush();
		        out.close();
		          }   catch (Exception e) {}
			

			}
}
