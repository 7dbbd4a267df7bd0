/*
 * Renders each page of a PDF file to a bitmap, lays it out on a bordered page through PageCreate,
 * and saves it. The saved output is either numbered .jbg files via ConvertBmpToJbig, or numbered
 * .bmp preview files while progress is reported to a Handler. The document, current page, context,
 * size and cancel flag are static, so a run overwrites the fields used by any other. cancelPreview
 * stops the preview loop before the next page, and the flag stays set until reset is called.
 */
package com.alnolor.pdf.render;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvoLor.toec_printer.R;
import com.alnolor.help.BmpFactory;
import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.PageCreate;
import com.alnolor.pdf.document.codec.CodecDocument;
import com.alnolor.pdf.document.codec.CodecPage;
import com.alnolor.pdf.document.utils.PathFromUri;

import java.io.File;
import java.util.ArrayList;

public class PdfToBitmapFactory {
	static {
		System.loadLibrary("ConvertBmpToJbig");
	}
	private static CodecPage page;
	private static CodecDocument document;
	private static PdfContext codecContext;
	static String jbigFileName;
	/**
	 * Read by the preview loop before each page; volatile so a value set from another thread is
	 * seen.
	 */
	static volatile boolean cancel = false;
	static int w = 2416;
	static int h = 3520;

	private static int pages = 0;
	
	public static void startParsePdf(ContentResolver contentResolver,
			String pdfFilePath, String outPth,int width,int height,int margines){
		w = width;
		h = height;
		codecContext = new PdfContext();
		jbigFileName = outPth;//保存路径
		Uri uri = Uri.fromFile(new File(pdfFilePath));//PDF路径
		document = codecContext.openDocument(PathFromUri.
				retrieve(contentResolver, uri));
		int pageCount = document.getPageCount();
		for(int i=0;i<pageCount;i++ ){//页面循环
			page = document.getPage(i);
			Bitmap bitmap = page.getbitMap(width, height);
			page.recycle();
			// Scale 1 keeps the preview size equal to the page size, so the re-laid page is width
			// by height.
			PageCreate pageCreate = new PageCreate(bitmap, 1, width, height);//重新排版
			bitmap = pageCreate.generateExamplePage(2, margines);//生成新bitmap
			Log.i("test", "produce bitmap "+bitmap);
			ConvertBmpToJbig c = new ConvertBmpToJbig(bitmap);
			// Output files are numbered from 1, e.g. outPth followed by 1.jbg for the first page.
			c.setOutPth(jbigFileName + (i + 1) + ".jbg");//保存编号
			c.run();//执行转换保存
		}
		document.recycle();
		codecContext.recycle();
	}
	/**
	 *
	 * @param handler
	 * @param contentResolver
	 * @param pdfFilePath
	 * @param shrink
	 * @param outPth    预览图片保存路径
	 * @param margines
	 * @return 返回前2页的图片bitmap
	 */
	public static ArrayList<Bitmap> startParsePdftoExampleBitmaps(Handler handler,
													 ContentResolver contentResolver,
													 String pdfFilePath,String outPth,int shrink,
													 int width,int height,int margines){
		w = width;
		h = height;
		ArrayList<Bitmap> pdfBitmaps=new ArrayList<Bitmap>();
		codecContext = new PdfContext();
		Uri uri = Uri.fromFile(new File(pdfFilePath));//PDF路径
		document = codecContext.openDocument(PathFromUri.
				retrieve(contentResolver, uri));
		pages=document.getPageCount();
		// Stops early once cancel is set; the flag is not cleared here, so reset must run before
		// the next preview.
		for(int i=0;i<pages && !cancel;i++ ){//页面循环
			int pageCountInt;
			switch (i) {
			case 0:
				pageCountInt = R.string.page_first;
				break;
			case 1:
				pageCountInt = R.string.page_second;
				break;
			case 2:
				pageCountInt = R.string.page_third;
				break;
			default:
				pageCountInt = R.string.pages;
				break;
			}
			//显示"正在转换"提示框
			Message msg= setDelogTitle(R.string.previewing_pages, i+1, pageCountInt);
			handler.sendMessage(msg);
			//显示进度条
			msg=showProcess(i,pages);
			handler.sendMessage(msg);
			page = document.getPage(i);
			// A missing page ends the loop and sets the page count to 0 for getPages.
			if(page==null){
				pages=0;
				break;
			}
			// Renders at the reduced size, e.g. width 2416 with shrink 4 gives 604 pixels,
			// matching the preview size PageCreate computes from the same shrink.
			Bitmap bitmap = page.getbitMap(width/shrink, height/shrink);
			page.recycle();
			PageCreate pageCreate = new PageCreate(bitmap, shrink, width, height);//重新排版
			bitmap = pageCreate.generateExamplePage(2, margines);//生成新bitmap
			// Only the first two pages are returned; every page is still saved.
			if( i<=1 ){
				//将前2页预览到窗口中
				pdfBitmaps.add(bitmap);//返回给主类 生成预览
			}
			//保存为BMP
			//保存PDF相应页面到文件夹，用于选定打印页
			BmpFactory bmpF = new BmpFactory(bitmap);
			// Preview files are numbered from 0, unlike the .jbg files numbered from 1.
			bmpF.setFilePthAndName(outPth+ i + ".bmp");
			bmpF.saveBmp(bitmap);
		}
		document.recycle();
		codecContext.recycle();
		return pdfBitmaps;
	}

	/**
	 * 停止渲染PDF
	 */
	public static void cancelPreview(){
		cancel=true;
	}
	public static void reset(){
		cancel=false;
	}
	/**
	 * Bundle keys: progress holds the zero-based page index, info the total page count.
	 */
	private static Message showProcess(int i,int pages) {
		Bundle bundle = new Bundle();
		bundle.clear();
		Message msg=new Message();
		msg.what=1641;
		bundle.putInt("progress", i);
		bundle.putInt("info", pages);
		msg.setData(bundle);
		return msg;
	}
	private static Message setDelogTitle(int previewingPages, int i,
			int pageCountInt) {
		Bundle bundle = new Bundle();
		Message msg=new Message();
		msg.what=289;
		bundle.putInt("titleinfo",previewingPages);
		bundle.putInt("info", i);
		bundle.putInt("strend", pageCountInt);
		msg.setData(bundle);
		return msg;
	}
	/**
	 * Page count from the last preview run, or 0 if a page was missing.
	 */
	public static int getPages() {
		return pages;
	}
}
