/*
 * Renders an office document page by page through the native K2render library and turns each page
 * into printer files or preview images. The constructor stores the paper size, margins, darkness
 * and shrink settings, then initialises the renderer with the font list and memory budget. Each
 * working method opens the file, draws every page at its default size and closes the file again,
 * so only one should run against the shared renderer at a time. Progress and dialog text reach the
 * UI only as Handler messages.
 */
package com.alnolor.filesconverter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printershare.K2render;
import com.norvoLor.toec_printer.R;
import com.alnolor.help.BmpFactory;
import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.FlagStop;
import com.alnolor.help.PageCreate;

import java.io.File;
import java.util.ArrayList;

public class PrintDocument extends Thread {
	 /*************渲染库句柄********************/
	static  {
            System.loadLibrary("docsrenderJNI");  
    }
	
	
	 
	 private static volatile Object lib_obj;
	 private ProgressDialog current_progress_dialog;
	 boolean lib_loaded;
	 String ext_storage_root = "/sdcard";
	 Handler	myHandler;
	 String filePth;
	 String[] ttfFiles;
	 /**
	  * Static and shared by every instance; it is written from other threads through cancelPreview
	  * and reset, and volatile lets the preview loop see the change before its next page.
	  */
	 static volatile boolean cancel=false;
	 int exampleWidth;
	 int exampleHeight;
 	 int shrink;
		 int memory;
		 String cache;
	 	 int width;
		 int height; 
		 FlagStop flag;
		 int Depth;//打印深度
		 int Margines;//页边距
		 public String outPth;
		 File external;
		 public int pages=0;
		 K2render.ReadingCallback readingCallback;
	public PrintDocument(String filepth,String[] fonts,String libPth,String outPth,int mem,int shrink,Handler hand,int width,int height,int margines,FlagStop flag,int Depth) {
		lib_loaded = false;	
		myHandler=hand;
		this.ttfFiles=fonts;
		this.memory=mem;
		this.filePth=filepth;
		this.shrink=shrink;
		this.width=width;
		this.height=height;
		// Preview sizes are the paper size divided by shrink using integer division, e.g. width
		// 2480 with shrink 4 gives 620; a shrink of 0 throws ArithmeticException here.
		this.exampleWidth=width/shrink;
		this.exampleHeight=height/shrink;
		this.flag=flag;
		this.Depth=Depth;
		this.Margines=margines;
		this.outPth=outPth;
		
		// Exceptions from initRender are printed and swallowed, so construction always completes.
		try {
			initRender();
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		// Passed to every openFile call; it ignores the reading progress it receives.
		readingCallback = new K2render.ReadingCallback() {
			@Override
			public void on_reading(int progress) {
			}
		};
	}
	/**
	 * Posts a message with the caller's what code and the text stored under the key "msg"; the
	 * Handler's own thread shows it.
	 */
	public void ShowMsg(String mystr,int mwhat){//显示弹窗的Message
		Bundle bundle=new Bundle();
		bundle.clear(); 
		Message msg=new Message();
		msg.what=mwhat;
		bundle.putString("msg",mystr.toString());
		msg.setData(bundle);
		myHandler.sendMessage(msg);
		 
	}
	
	/**
	 * Posts what=1641 with the page index under "progress" and the page total under "info";
	 * getExamplePreview sends it before each page, so progress runs from 0 to pages-1.
	 */
	public void showProcess(int pro,int info){//显示弹窗和进度
		Bundle bundle=new Bundle();
		bundle.clear(); 
		Message msg=new Message();
		msg.what=1641;
		bundle.putInt("progress",pro);
		bundle.putInt("info",info);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
	/**
	 * Posts what=289 with a title resource id, the 1-based page number and the ordinal resource id
	 * picked in getExamplePreview.
	 */
	public void setDelogTitle(int strTitle,int title,int strend)
      {  
       Bundle bundle=new Bundle();
       Message msg=new Message();
       msg.what=289;
       bundle.putInt("titleinfo",strTitle);
       bundle.putInt("info", title);
       bundle.putInt("strend", strend);
       msg.setData(bundle);
       myHandler.sendMessage(msg);
       
      }
	@Override
	public void run(){
		super.run();
		pages = 0;
        K2render.setDPI(300);
	
  int openCode = K2render.openFile(filePth,0,"",readingCallback);
        if(openCode!= 0){
            @SuppressWarnings("deprecation")
			String error_message = null;
            if(openCode== 1) {  
            error_message  = "";  
            if(filePth.endsWith(".xls") || filePth.endsWith("xlsx")){
                String wrong_format = "";
                error_message = error_message + wrong_format;
            }
            else	
            	error_message 	 = error_message + "";
            }
            else
                error_message = "111%";
        }
        // The page count is read even after a failed open; conversion is abandoned only when
        // opening failed and there are no pages, so a nonzero code with pages still renders.
        pages = K2render.getPageCount();

        if ((openCode != 0) && (pages < 1)) {
            String error_message = "111%";
            return;
        }
        //渲染文档页（对小文件较适用)
        //获取每一页默认情况下的宽度与高度
        int[] wh = new int[2];
        // Stops early once the shared FlagStop is set; the renderer counts pages from 1, and
        // getPageSize writes the page's default width into wh[0] and height into wh[1].
        for (int i=0 ;i<pages&&(!flag.getFlag());i++){
                K2render.getPageSize(i+1,100,wh);
                Bitmap pageBitmap=Bitmap.createBitmap(wh[0],wh[1], Bitmap.Config.ARGB_8888);//第i页的位图
		    	K2render.drawPage(i + 1,wh[0],wh[1],0,0,wh[0],wh[1],true,pageBitmap);
		    	// Shrink 1 fits the page to full paper size, and generatePage then applies the
		    	// margins before conversion.
		    	PageCreate pc=new PageCreate(pageBitmap,1,width,height);//创建相应的打印页
                
                pageBitmap=pc.generatePage(2, Margines);
		    	ConvertBmpToJbig cb=new ConvertBmpToJbig(pageBitmap);
		    	// Names are the outPth prefix plus the 1-based page number, e.g. prefix "job" and
		    	// i=0 give "job1.jbg".
		    	cb.setOutPth(outPth + (i + 1) + ".jbg");
		    	cb.setDarknessFlg(Depth);
		    	// Called directly, so each page's conversion finishes before the next page is
		    	// rendered.
		    	cb.run();
		    	
        }
        K2render.closeFile();
		
	}
	/**
	 * 不带进度条
	 */
	public void convertPrintPage(){
		pages = 0;
        K2render.setDPI(300);
	
  int openCode = K2render.openFile(filePth,0,"",readingCallback);
        if(openCode!= 0){
            @SuppressWarnings("deprecation")
			String error_message = null;
            if(openCode== 1) {  
            error_message  = "";  
            if(filePth.endsWith(".xls") || filePth.endsWith("xlsx")){
                String wrong_format = "";
                error_message = error_message + wrong_format;
            }
            else	
            	error_message 	 = error_message + "";
            }
            else
                error_message = "111%";
        }
        pages = K2render.getPageCount();

        if ((openCode != 0) && (pages < 1)) {
            String error_message = "111%";
            return;
        }
        //渲染文档页（对小文件较适用)
        //获取每一页默认情况下的宽度与高度
        int[] wh = new int[2];
        // Same pipeline as run, but on the caller's thread and without checking the FlagStop, so
        // every page is converted.
        for (int i=0 ;i<pages;i++){
                K2render.getPageSize(i+1,100,wh);
                Bitmap pageBitmap=Bitmap.createBitmap(wh[0],wh[1], Bitmap.Config.ARGB_8888);//第i页的位图
		    	K2render.drawPage(i + 1,wh[0],wh[1],0,0,wh[0],wh[1],true,pageBitmap);
		    	PageCreate pc=new PageCreate(pageBitmap,1,width,height);//创建相应的打印页
                
                pageBitmap=pc.generatePage(2, Margines);
		    	ConvertBmpToJbig cb=new ConvertBmpToJbig(pageBitmap);
		    	cb.setOutPth(outPth + (i + 1) + ".jbg");
		    	cb.setDarknessFlg(Depth);
		    	cb.run();
			}
        K2render.closeFile();
		
	}
	
public ArrayList<Bitmap> getExamplePreview(String examplePath){
	    ArrayList<Bitmap> bps=new ArrayList<Bitmap>();

        K2render.setDPI(600);     //增大DPI值可以提高精度,但会加大渲染时间,内存消耗
        //打开文档
		final int openCode = K2render.openFile(filePth, 0, "",readingCallback);
        if (openCode != 0) {
            //文档打开错误
            if(openCode == 1 && (filePth.endsWith(".xls") || filePth.endsWith("xlsx"))){
               try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            	
            }
        }
        pages = K2render.getPageCount();
        //渲染文档页（对小文件较适用)
        //获取每一页默认情况下的宽度与高度
        int[] wh = new int[2];
        // Stops between pages once cancelPreview sets the static flag; after a cancel, reset must
        // be called first or the next preview ends at once.
        for (int i = 0; i < pages&&(!cancel); i++) {
			int infoNumId=R.string.pages;
			// Pages 0 to 2 get the first, second and third ordinal resources, and later pages keep
			// the generic one, e.g. i=4 posts R.string.pages with page number 5.
			switch (i) {
			case 0:
				infoNumId=R.string.page_first;
					break;
			case 1:
				infoNumId=R.string.page_second;
						break;
			case 2:
				infoNumId=R.string.page_third;
						break;
			default:
				break;
			}
        setDelogTitle(R.string.previewing_pages,i+1,infoNumId);
        showProcess(i,pages);
        K2render.getPageSize(i + 1, 100, wh);
        //获取文档页的BitMap对象
        Bitmap pageBitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);//第i页的位图
        K2render.drawPage(i + 1, wh[0], wh[1], 0, 0, wh[0], wh[1], true, pageBitmap);
		// Unlike printing, shrink is passed here so generateExamplePage builds a reduced preview
		// page.
		PageCreate pc=new PageCreate(pageBitmap,shrink,width,height);//创建成打印页尺寸
        pageBitmap=pc.generateExamplePage(2, Margines);
        
        // Only the first two previews, i 0 and 1, are returned in memory; every page is still
        // saved as examplePath+i+".bmp", with a 0-based index unlike the 1-based JBIG names.
        if(i<=1)
    	bps.add(pageBitmap);
        //将文档页Bitmap对输出到文件
        BmpFactory bpf=new BmpFactory(pageBitmap);
        bpf.setFilePthAndName(examplePath+i+".bmp");
        bpf.saveBmp(pageBitmap);

    }
    K2render.closeFile();
    return bps;
}
public static void cancelPreview(){
	// Static, so it cancels a preview running in any instance.
	cancel=true;
}
public static void reset(){
	// Needed after a cancel, before the next getExamplePreview.
	cancel=false;
}
/**
 * Holds the count from the last run, convertPrintPage or getExamplePreview; open reads into a
 * local variable and leaves this field unchanged.
 */
public int getPages(){
	return pages;
}
public void open(){
	// Keeps the absolute form of the path, so later calls also use it.
	File fileOK = new File(filePth);
	filePth = fileOK.getAbsolutePath();

    K2render.setDPI(300);
    final int openCode = K2render.openFile(filePth, 0, "", readingCallback);
    int pages = K2render.getPageCount();
    //渲染文档页（对小文件较适用)
    //获取每一页默认情况下的宽度与高度
    int[] wh = new int[2];
    for (int i = 0; i < pages; i++) {
        K2render.getPageSize(i + 1, 100, wh);
        //获取文档页的BitMap对象
        Bitmap pageBitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);//第i页的位图
        K2render.drawPage(i + 1, wh[0], wh[1], 0, 0, wh[0], wh[1], true, pageBitmap);
        //将文档页Bitmap对输出到文件
        BmpFactory bpf=new BmpFactory(pageBitmap);
        // Writes unscaled page bitmaps as OFFICE0.bmp, OFFICE1.bmp and so on in the external
        // storage root, ignoring outPth and the open result code.
        bpf.setFilePthAndName(Environment.getExternalStorageDirectory().getAbsolutePath()+"/OFFICE"+i+".bmp");
        bpf.saveBmp(pageBitmap);                               
        System.out.println("convert to bmp "+bpf.getFilePthAndName());
    }
    K2render.closeFile();

}

	@SuppressLint("SdCardPath")
	private boolean initRender() throws Exception {

		// memory is multiplied by 1024 before being passed, e.g. 64 becomes 65536; only result
		// code 0 yields true.
		int code = K2render.init(ttfFiles, cache, memory*1024);
		
		return code == 0;
	}
	

	/**
	 * Closes the open file only if this instance is the one held in lib_obj, then clears lib_obj
	 * and keeps calling K2render.destroy while it returns 0.
	 */
	private void destroyLibViewer() {
		if (this == lib_obj) {
			try {
				K2render.closeFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		lib_obj = null;

		int resultCode = -1;
		do {
			resultCode = K2render.destroy();
		} while (resultCode == 0);
	}

}
