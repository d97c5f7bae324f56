/*
 * Reads text from an image file with Tesseract English data. The constructor creates the tessdata
 * folder under the external storage root. It copies the bundled eng resource there as
 * eng.traineddata, overwriting the copy each time an instance is built. getStringFromImage loads
 * that data, recognizes one image and releases the engine.
 */
package com.dranerix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.dranerix.genshu.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OCRUtils{

	
	private Context mContext;
	private TessBaseAPI baseApi=null;
	private String strPath="";
	private String strSubPath="";
	
	public OCRUtils(Context context) {
		mContext=context;
		baseApi=new TessBaseAPI();
		strPath=Environment.getExternalStorageDirectory().toString();
		strPath+="/"+ConstVarientUtils.Cloud_OCRFile_Path;
		strSubPath=strPath+ConstVarientUtils.Cloud_OCRFile_SubPath;
		File fileTrain = new File(strSubPath);
		if (!fileTrain.exists()) {
			fileTrain.mkdirs();
		}		
		try {
			copyTrainedData();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void copyTrainedData() throws IOException {
		InputStream myInput = mContext.getResources().openRawResource(R.raw.eng);   
        
		String outFileName = strSubPath+ConstVarientUtils.Cloud_OCRFile_FileName;

		OutputStream myOutput = new FileOutputStream(outFileName);
		try {
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}

    	//Close the streams
    	myOutput.flush();
		} finally {
    	myOutput.close();
    	myInput.close();
		}

	}
	
	public String getStringFromImage(String strPicPath){
		String text="";
		// Initialized with the folder that holds tessdata/, not tessdata/ itself. end() below
		// releases the engine, so each call initializes again.
		baseApi.init(strPath,"eng");
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at half width and half height, a quarter of the pixels; for example, 2000x1500
		// becomes 1000x750.
		options.inSampleSize = 2;

		FileInputStream buf = null;
		try {
			buf = new FileInputStream(new File(strPicPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	    // A missing file leaves text empty, and the engine is still ended.
	    if (buf != null) {
	        final Bitmap image = BitmapFactory.decodeStream(buf, null, options);

	        try {
				buf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

	        baseApi.setImage(image);
	        text = baseApi.getUTF8Text();
	        baseApi.clear();
	    }
   		
	    baseApi.end();
		return text;
		
	}
	
	

	
}
