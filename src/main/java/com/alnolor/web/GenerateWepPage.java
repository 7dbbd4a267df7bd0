/*
 * Cuts a tall bitmap into pages of width by height pixels and writes each page as a JBIG file
 * named outPth plus the one-based page number plus .jbg. run does the whole job on this thread;
 * generateWebPage can also be called directly on the caller's thread.
 */
package com.alnolor.web;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.Margin;
import com.alnolor.help.PageCreate;

public class GenerateWepPage extends Thread{
	
	int width,height;
	String outPth;
	Bitmap bmp;

	public GenerateWepPage(int width,int height,String filePth,Bitmap bmp)
	{
		this.width = width;
		this.height = height;
		this.outPth = filePth;
		this.bmp = bmp;
	}
	
	
	public void run() {
		super.run();
		generateWebPage();
	}


	public void generateWebPage()
	{
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		
		
		Margin src = new Margin(srcWidth,srcHeight);
		Margin dist = new Margin(width,height);
		// Source rows taken per page, from the source width times the dist Margin's scal factor.
		int srcOrgHeight = (int) (dist.scal*src.width);
		// The page count is rounded up: a computed height of 5000 with height 2347 gives 2
		// remainder 306, so 3 pages.
		int pages = PageCreate.computeWebMargin(src, dist).height/height; 
		if(PageCreate.computeWebMargin(src, dist).height%height>0)
			pages ++;
		
		int heightPoint = 0;
		Bitmap bm =null;
		for(int i=0;i<pages;i++)
		{
			 heightPoint+=srcOrgHeight;
			 try {
	                // On OutOfMemoryError it falls back to ARGB_4444 at half the memory: 1632 by
	                // 2347 needs about 15.3 MB at ARGB_8888 and 7.7 MB at ARGB_4444.
	                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	            } catch (OutOfMemoryError e) {
	                e.printStackTrace();
	                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	            
			
			}
			
			Canvas can = new Canvas(bm);
			Rect bmpSrc = new Rect(0,heightPoint-srcOrgHeight,srcWidth,heightPoint);
			Rect bmpdist = new Rect(0,0,width,height);
			// White fill first, so any part of the page the source slice does not reach stays
			// white.
			Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            can.drawRect(0, 0, width,height, paint);
            
			can.drawBitmap(bmp, bmpSrc, bmpdist, null);
			
			ConvertBmpToJbig conv = new ConvertBmpToJbig(bm);
			conv.setBoundaryAndPictureSize(1,1);
			conv.setOutPth(outPth+(i+1)+".jbg");
			conv.run();
		}
		 
	}
}
