/*
 * Converts a PDF into one JBIG print file per page on a worker thread, or builds scaled preview
 * bitmaps through PdfToBitmapFactory. run opens the document through a PdfContext, renders each
 * page at paper size, lays it out with margins and converts it at the chosen darkness, stopping
 * early when the FlagStop is set. The document, page and context are static fields, so all
 * instances share them.
 */
package com.alnolor.filesconverter;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.FlagStop;
import com.alnolor.help.PageCreate;
import com.alnolor.pdf.document.codec.CodecDocument;
import com.alnolor.pdf.document.codec.CodecPage;
import com.alnolor.pdf.document.utils.PathFromUri;
import com.alnolor.pdf.render.PdfContext;
import com.alnolor.pdf.render.PdfToBitmapFactory;

import java.io.File;
import java.util.ArrayList;

public class PrintPDF extends Thread {
	private static CodecDocument document;
	private static CodecPage page;
	int shrink=4;//放缩倍数
	
	int pages=0;
	ContentResolver contentResolver;
	String filePth;//pdf文件全路径
	String outPth;//输出jbg文件路径
	private static PdfContext codecContext;
	Handler handler;
	FlagStop flag;
	int width;//纸宽
	int height;//纸高
	int Depth;
	int Margines;//页边距
	public PrintPDF(Handler hand,ContentResolver contentResolver,String filePth,String outPth,int width,int height,int shrink,int margines,FlagStop flag,int Depth){
		handler=hand;
		this.contentResolver=contentResolver;
		this.filePth=filePth;
		this.outPth=outPth;
		this.width=width;
		this.height=height;
		this.shrink=shrink;
		Margines=margines;
		this.flag=flag;
		this.Depth=Depth;
		
		
	}
	@Override
	public void run(){
		super.run();
		
		codecContext = new PdfContext();
		// The path becomes a file Uri, which is resolved back through the ContentResolver before
		// opening.
		Uri uri = Uri.fromFile(new File(filePth));
		document = codecContext.openDocument(PathFromUri.retrieve(contentResolver,uri));
		int pageCount = document.getPageCount();
		for (int i = 0; (i < pageCount)&&(!flag.getFlag());
				i++) {
		
			// Each page is rendered at width x height and recycled at once, so only the bitmap c
			// is used afterwards; output names use the 1-based i+1.
			page = document.getPage(i);//取得第i页
			Bitmap c=page.getbitMap(width,height);
			page.recycle();
			PageCreate pc=new PageCreate(c,1,width,height);//创建分页
			 c=pc.generatePage(2, Margines);
			
			 ConvertBmpToJbig cb=new ConvertBmpToJbig(c);
			 cb.setOutPth(outPth+(i+1)+ ".jbg");
			 cb.setDarknessFlg(Depth);
			 cb.run();//转换
		
		} 
		// Document and context are recycled after the loop, also when it stops early on the flag.
		document.recycle();
		codecContext.recycle();
		
}
	
	/**
	 * 生成预览用的示例位图.
	 */
	public ArrayList<Bitmap> getExampleBitmap(String sampleImageOutPth){
		ArrayList<Bitmap> exampleBitmaps =PdfToBitmapFactory.startParsePdftoExampleBitmaps(handler, contentResolver, filePth,sampleImageOutPth, shrink, width, height, Margines);
		// pages is set only here, so getPages reports a count only after previews were built; run
		// does not update it.
		pages	=PdfToBitmapFactory.getPages();
		return exampleBitmaps;
	}
	public int getPages(){
		return pages;
	}
}
