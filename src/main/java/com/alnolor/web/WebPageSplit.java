/*
 * Splits a tall bitmap into pages in two ways. run renders each page at a fixed 2416 by 3520
 * layout, passes it through PageCreate at the target width and height, and writes one JBIG file
 * per page, stopping early once the shared FlagStop reports true. getExamplePage renders the same
 * slices at width and height divided by sample, saves each slice as a BMP and returns the first
 * two as previews. It also records the page count that getPages reports.
 */
package com.alnolor.web;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alnolor.help.BmpFactory;
import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.FlagStop;
import com.alnolor.help.Margin;
import com.alnolor.help.PageCreate;

import java.util.ArrayList;

public class WebPageSplit extends Thread{
	
	int width,height;
	String outPth;
	Bitmap bmp;
	int Margines;
	FlagStop flag;
	int LayoutWidth=2416;
	int LayoutHeight=3520;
	int exampleHeight ;
	int exampleWidth ;
	int pages = 0;
	private boolean getExample;
	int sample;

	/**
	 * exampleWidth and exampleHeight use integer division: width 1632 and sample 4 give 408, and a
	 * sample of 0 throws ArithmeticException.
	 */
	public WebPageSplit(Bitmap bm,int width,int height,int sample,String outPth,int margines,FlagStop flag)
	{
		this.bmp = bm;
		this.width = width;
		this.height = height;
		this.sample = sample;
		this.exampleWidth = width/sample;
		this.exampleHeight = height/sample;
		this.outPth = outPth;
		Margines = margines;
		this.flag = flag;
	}
	
	
	public void run() {
		super.run();
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		
		
		Margin src = new Margin(srcWidth,srcHeight);
		Margin dist = new Margin(LayoutWidth,LayoutHeight);
		int srcOrgHeight = (int) (dist.scal*src.width);
		// This local count shadows the pages field, so getPages keeps its value from the last
		// getExamplePage call. A computed height of 7041 gives 2 remainder 1, so 3 pages.
		int pages = PageCreate.computeWebMargin(src, dist).height/LayoutHeight; 
		if(PageCreate.computeWebMargin(src, dist).height%LayoutHeight>0)
			pages ++;
		
		int heightPoint = 0;
		for (int i = 0; i < pages; i++) {
			// Checked before each page, so a stop request ends the job after the current file is
			// written.
			if(this.flag.getFlag())
				break;
			heightPoint += srcOrgHeight;
			Bitmap bm =null;
			try {
				bm = Bitmap.createBitmap(LayoutWidth, LayoutHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				bm = Bitmap.createBitmap(LayoutWidth, LayoutHeight, Bitmap.Config.ARGB_4444);
			}

			Canvas can = new Canvas(bm);
			Rect bmpSrc = new Rect(0, heightPoint - srcOrgHeight, srcWidth, heightPoint);
			Rect bmpdist = new Rect(0, 0, LayoutWidth, LayoutHeight);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			can.drawRect(0, 0, LayoutWidth, LayoutHeight, paint);

			can.drawBitmap(bmp, bmpSrc, bmpdist, null);
			// Any Margines other than 1 adds a generatePage(2, Margines) pass before the
			// generatePage(1, Margines) call that every page gets.
			if(Margines!=1)
			{
				PageCreate p = new PageCreate(bm, 1, width, height);
				bm = p.generatePage(2, Margines);
			}
			PageCreate p = new PageCreate(bm, 1, width, height);
			bm = p.generatePage(1, Margines);
			ConvertBmpToJbig conv = new ConvertBmpToJbig(bm);
			// JBIG file names are one-based: outPth1.jbg, outPth2.jbg, and so on.
			conv.setOutPth(outPth + (i + 1) + ".jbg");
			conv.run();
		}
		 
	}
	
	public ArrayList<Bitmap> getExamplePage(String sampleImageOutPth)
    {
    	
    	ArrayList<Bitmap> listBmp = new ArrayList<Bitmap>();
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		
		
		Margin src = new Margin(srcWidth,srcHeight);
		Margin dist = new Margin(exampleWidth,exampleHeight);
		int srcOrgHeight = (int) (dist.scal*src.width);
		int pages = PageCreate.computeWebMargin(src, dist).height/exampleHeight; 
		if(PageCreate.computeWebMargin(src, dist).height%exampleHeight>0)
			pages ++;
		
		this.pages = pages;
		
		int heightPoint = 0;
		for(int i=0;i<pages;i++)
		{
			 heightPoint+=srcOrgHeight;
			 Bitmap bm = null;
			 try {
	                bm = Bitmap.createBitmap(exampleWidth, exampleHeight, Bitmap.Config.ARGB_8888);
	            } catch (OutOfMemoryError e) {
	                e.printStackTrace();
	                bm = Bitmap.createBitmap(exampleWidth, exampleHeight, Bitmap.Config.ARGB_4444);           
			
			}			
			Canvas can = new Canvas(bm);
			Rect bmpSrc = new Rect(0,heightPoint-srcOrgHeight,srcWidth,heightPoint);
			Rect bmpdist = new Rect(0,0,exampleWidth,exampleHeight);
			Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            can.drawRect(0, 0, exampleWidth,exampleHeight, paint);
			can.drawBitmap(bmp, bmpSrc, bmpdist, null);
			if (Margines != 1) {
				PageCreate p = new PageCreate(bm, 1, width, height);
				bm = p.generateExamplePage(2, Margines);
			}
			// Only pages 0 and 1 are returned, but every page is saved as a BMP.
			if(i<=1){
			listBmp.add(bm);
			}
			
			
			    BmpFactory bmpF = new BmpFactory(bm);

	            // BMP names are zero-based, unlike the JBIG files: sampleImageOutPth0.bmp holds
	            // the first page.
	            bmpF.setFilePthAndName(sampleImageOutPth + i +".bmp");
	            bmpF.saveBmp(bm);

			
		}
		return listBmp;
    }

	/**
	 * Reports 0 until getExamplePage has run.
	 */
	public int getPages()
	{
		return this.pages;
	}

	public void generateWebPage()
	{
	}
}
