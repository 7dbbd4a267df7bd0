/*
 * Lays a source bitmap onto a white page bitmap with a chosen border, scaling it to keep its
 * height-to-width ratio and centring it. The constructor fixes the full page size and a reduced
 * preview size (page size divided by scale). generateExamplePage or generatePage then draws the
 * held bitmap at one of those sizes, using computeMargin for the fitted size. Each generate call
 * recycles the held bitmap, so a new one must be given through setBmp before another call.
 */
package com.alnolor.help;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class PageCreate {
	Bitmap bmp;
	int width ;
	int height ;
	/**
	 * Border choice last passed to a generate method: 1, 2 or 3 select the BOUNDARY_ARI,
	 * BOUNDARY_SMALL or BOUNDARY_LARGE width.
	 */
	int boundarys = 2;
	int pictureSize = 2;
	static final int BOUNDARY_ARI = 0;
	static final int BOUNDARY_SMALL = 100;
	static final int BOUNDARY_LARGE = 200;
	
	int exampleWidth;
	int exampleHeight;
	
	/**
	 * Border width in pixels set by the last generate call; a boundarys value other than 1, 2 or 3
	 * keeps the previous value, initially 0.
	 */
	int bound;//边界
	int EXAMPLE_BOUNDARY_ARI;
	int EXAMPLE_BOUNDARY_SMALL;
	int EXAMPLE_BOUNDARY_LARGE;
	
	/**
	 * scale must not be zero; integer division truncates, e.g. scale 3 gives a preview border of
	 * 100 / 3 = 33 for BOUNDARY_SMALL.
	 */
	public PageCreate(Bitmap bmp,int scale,int pageWidth,int pageHeight) {
		this.bmp = bmp;
		this.width = pageWidth;
		this.height = pageHeight;
		exampleWidth = pageWidth/scale;
		exampleHeight = pageHeight/scale;
		EXAMPLE_BOUNDARY_ARI = BOUNDARY_ARI/scale;
		EXAMPLE_BOUNDARY_SMALL = BOUNDARY_SMALL/scale;
		EXAMPLE_BOUNDARY_LARGE = BOUNDARY_LARGE/scale;
	}

	/**
	 * 生成预览图片
	 * @param boundarys 边距
	 * @param pictureSize 大小
	 * @return 生成的图片
	 */
	public Bitmap generateExamplePage(int pictureSize,
			int boundarys) {
		this.pictureSize = pictureSize;
		this.boundarys = boundarys;
		//图片原始大小
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		//边框
		switch (boundarys) {
		case 1:
			bound = EXAMPLE_BOUNDARY_ARI;
			break;
		case 2:
			bound = EXAMPLE_BOUNDARY_SMALL;
			break;
		case 3:
			bound = EXAMPLE_BOUNDARY_LARGE;
			break;
		}
		//保持图片比例
		Margin src = new Margin(srcWidth, srcHeight);
		Margin dist;
		// Available area is the preview size less the border on both sides, e.g. 1000 wide with
		// bound 50 leaves 900.
		dist = new Margin(
				exampleWidth-bound * 2,
				exampleHeight-bound*2);
		dist = computeMargin(src, dist);
		
		Bitmap bitmap ;
		// On OutOfMemoryError the page is retried in ARGB_4444, which takes 2 bytes per pixel
		// instead of 4.
		try {
			//创建页面
			bitmap = Bitmap.createBitmap(exampleWidth, exampleHeight,
					Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = Bitmap.createBitmap(exampleWidth, exampleHeight,
					Config.ARGB_4444);
		}
		Canvas can = new Canvas(bitmap);
		can.drawColor(Color.WHITE);// 设置背景色
		//指定图片绘制区域
		Rect bmpSrc = new Rect(0, 0, srcWidth, srcHeight);
		// Centres the fitted size, e.g. preview 1000 wide and fitted 800 wide gives left 100 and
		// right 900.
		Rect bmpdist = new Rect((exampleWidth - dist.width) / 2, (exampleHeight - dist.height) / 2,
				(exampleWidth - dist.width) / 2 + dist.width, (exampleHeight - dist.height) / 2 + dist.height);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		//填充上下边白色
		can.drawRect(0, (exampleHeight - dist.height) / 2, exampleWidth,
				(exampleHeight - dist.height) / 2 + dist.height, paint);
		//宽度为1408时把图片缩小
		if (this.width==1408) {
			// 按比例缩放图片  
			Bitmap B5 = Bitmap.createScaledBitmap(bmp ,(int)( bmp.getWidth() * 0.833) , (int) ( bmp.getHeight() * 0.833),true);
			Rect B5bmpSrc = new Rect(0, 0, srcWidth, srcHeight);
			//B5bmpdist 为贴bitmap的区域 ，将图片整体下移
			Rect B5bmpdist = new Rect((exampleWidth - dist.width) / 2 + 50, (exampleHeight - dist.height) / 2+50,
					(exampleWidth - dist.width) / 2 + 50 + dist.width, (exampleHeight - dist.height) / 2 + 50+ dist.height);
			//填充颜色
			can.drawColor(Color.WHITE);
			//填充图片
			can.drawBitmap(B5, B5bmpSrc, B5bmpdist, null);
			//清理图片
			bmp.recycle();
			System.gc();
		}
		else {
			//填充图片
			can.drawBitmap(bmp, bmpSrc, bmpdist, null);
			// For a page width of 1656, a white band 85 pixels high is painted over the bottom of
			// the preview, after the image is drawn.
			if (this.width==1656){
				can.drawRect(0, exampleHeight-85, exampleWidth,
						exampleHeight , paint);
			}
			//清理图片
			bmp.recycle();
			System.gc();
		}
		return bitmap;
	}
	/**
	 * 生成页面大小图片
	 * @param boundarys 边距
	 * @param pictureSize 大小
	 * @return 生成的图片
	 */
	public Bitmap generatePage(int pictureSize,
			int boundarys) {
		this.pictureSize = pictureSize;
		this.boundarys = boundarys;
		//图片原始大小
		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		
		// Uses the same preview border values as generateExamplePage, so the border is the base
		// border divided by scale here too.
		switch (boundarys) {
		case 1:
			bound = EXAMPLE_BOUNDARY_ARI;
			break;
		case 2:
			bound = EXAMPLE_BOUNDARY_SMALL;
			break;
		case 3:
			bound = EXAMPLE_BOUNDARY_LARGE;
			break;
		}
		//保持图片比例
		Margin src = new Margin(srcWidth, srcHeight);
		Margin dist;
		dist = new Margin(
				width - bound * 2,
				height- bound * 2);
		dist = computeMargin(src, dist);
		Bitmap bitmap;
		try {
			//创建页面
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			bitmap = Bitmap.createBitmap(width,height, Config.ARGB_4444);
		}
		Canvas can = new Canvas(bitmap);
		can.drawColor(Color.WHITE);// 设置背景色
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		//指定图片绘制区域
		Rect bmpSrc = new Rect(0, 0, srcWidth, srcHeight);
		// Same centring as the preview, but against the full page width and height.
		Rect bmpdist = new Rect((width - dist.width) / 2, (height - dist.height) / 2,
				(width - dist.width) / 2 + dist.width, (height - dist.height) / 2 + dist.height);
		//填充上下边白色
		can.drawRect(0,0,width, height, paint);
		//填充图片
		can.drawBitmap(bmp, bmpSrc, bmpdist,null);
		if (this.width==1656){
			can.drawRect(0, height-171, width,
					height , paint);
		}
		//清理图片
		bmp.recycle();
		System.gc();
		return bitmap;
	}
	public void createPages(Bitmap bmp) {

	}

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    /**
     * Fits by width only: when widths differ it returns dist.width with height from the source
     * ratio, e.g. src 100x200 into width 50 gives 50x100; equal widths return src itself.
     */
    public static Margin computeWebMargin(Margin src,Margin dist){
		if(src.width!=dist.width){
			int h=(int) (dist.width*src.scal);
			return new Margin(dist.width, h);
		}
		else {
			return src;
		}
	}

	/**
	 * Tries to fill the width first, e.g. src 100x200 (scal 2.0) into 80x100 gives h 160 > 100, so
	 * w = 100 / 2.0 = 50 and the result is 50x100. When neither candidate fits, the result is
	 * null.
	 */
	public static Margin computeMargin(Margin src, Margin dist) {
		//优先满足填充宽度，再满足高度
		//正常计算方式
		Margin retMarg = null;
		int h = (int) (dist.width * src.scal);
		int w = (int) (dist.height / src.scal);
		if (h <= dist.height) {
			retMarg = new Margin(dist.width, h);
		} else if (w <= dist.width) {
			retMarg = new Margin(w, dist.height);
		}
		return retMarg;
	}
}
