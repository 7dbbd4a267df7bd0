/*
 * Entry screen that forwards to MainActivity. A share intent passes its EXTRA_STREAM uri, and an
 * intent carrying data passes that uri, each together with default print settings as extras.
 * Either way the screen finishes at once. Any other launch shows the layout and posts message 0,
 * which opens MainActivity after 2000 ms and then finishes this screen.
 */
package com.alnolor.norvoLor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvoLor.toec_printer.R;

public class WelcomePage extends Activity {
	private String printerName;
	private String printerIP;
	private String BSSID;
	/**
	 * Page sizes in pixels; width and height start at the A4 pair.
	 */
	private static int A4width = 1632;
	private static int A4height = 2347;
	private static int B5width = 1371;
	private static int B5height = 1984;
	int width =  A4width;
    int height = A4height;
    int PageSize = 1;
	int Copies = 1;
	int Margines = 1;
	int MediaType = 1;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcom_page);
		// Created on the main thread, so the delayed message 0 is handled there.
		handler   =   new  Handler()   {   
		        @Override   
		        public   void   handleMessage(Message msg)   {   
		                super.handleMessage(msg);   
		                switch   (msg.what)   {   
			                case  0:   
			                       Intent   intent   =   new   Intent(WelcomePage.this,  MainActivity.class);   
			                     startActivity(intent);   
			                     finish();   
			                       break;   
		                 }   
		         }   
		  } ;

		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		String type = startIntent.getType();
		Uri uri = startIntent.getData();
		if(Intent.ACTION_SEND.equals(action)  && type != null)
		{
			// The stream is sent on with the same fixed MIME type string as the data case,
			// whatever type the share had.
			Uri uriStream = startIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			Intent intentPreStart = new Intent();
			// printerName, printerIP and BSSID are not assigned in this class, so these extras
			// carry null.
			intentPreStart.putExtra("printerName", printerName);
			intentPreStart.putExtra("width", width);
			intentPreStart.putExtra("height", height);
			intentPreStart.putExtra("copies", Copies);
			intentPreStart.putExtra("margines",Margines);
			intentPreStart.putExtra("printerip", printerIP);
			intentPreStart.putExtra("BSSID", BSSID);
			intentPreStart.putExtra("mediatype",MediaType);
			intentPreStart.setDataAndType(
					uriStream,
					"vnd.android.cursor.dir/lysesoft.andexplorer.file");
			intentPreStart.setClass(WelcomePage.this, MainActivity.class);
			startActivity(intentPreStart);
			finish();
		}else
		if(uri != null)
		{

			Intent intentPreStart = new Intent();
			intentPreStart.putExtra("printerName", printerName);
			intentPreStart.putExtra("width", width);
			intentPreStart.putExtra("height", height);
			intentPreStart.putExtra("copies", Copies);
			intentPreStart.putExtra("margines",Margines);
			intentPreStart.putExtra("printerip", printerIP);
			intentPreStart.putExtra("BSSID", BSSID);
			intentPreStart.putExtra("mediatype",MediaType);
			intentPreStart.setDataAndType(
					uri,
					"vnd.android.cursor.dir/lysesoft.andexplorer.file");
			intentPreStart.setClass(WelcomePage.this, MainActivity.class);
			startActivity(intentPreStart);
			finish();
		}else{
			Message msg = new Message();
	    	msg.what = 0;  
	    	handler.sendMessageDelayed(msg, 2000);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving during the wait (Back, or a rotation that creates this screen anew) drops it.
		handler.removeMessages(0);
	}

}
