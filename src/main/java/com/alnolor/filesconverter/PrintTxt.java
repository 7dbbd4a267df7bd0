package com.alnolor.filesconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norvoLor.toec_printer.R;
import com.alnolor.help.BmpFactory;
import com.alnolor.help.ConvertBmpToJbig;
import com.alnolor.help.FlagStop;
import com.alnolor.help.PageCreate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Thread that lays a text file out in pages of the paper size, with wordSize pixel letters, and
 * writes each page as a numbered .jbg file; it also builds the preview pages, which are the same
 * pages scaled down by shrink.
 */
public class PrintTxt extends Thread {
	/** Room left around the text on the page, in paper pixels. */
	private static final int PADDING = 60;
	/**
	 * Static, so one cancelPreview stops every instance's preview loop until reset() is called.
	 */
	static boolean cancel = false;
	Handler myHandler;
	String filePth;
	String outPth;
	int width;
	int height;
	int wordSize;
	int shrink;
	int Margines;
	FlagStop flag;
	int Depth;
	int pages = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<ArrayList<String>> pageLines = new ArrayList<ArrayList<String>>();

	/**
	 * The preview is the printed page scaled down, so context, density and exampleWordSize are not
	 * needed.
	 */
	public PrintTxt(Handler hand, String filePth, String outPth, Context context, int width, int height, float density, int wordSize,
			int exampleWordSize, int shrink, int margines, FlagStop flag, int Depth) {
		this.myHandler = hand;
		this.filePth = filePth;
		this.outPth = outPth;
		this.width = width;
		this.height = height;
		this.wordSize = wordSize;
		this.shrink = shrink;
		this.Margines = margines;
		this.flag = flag;
		this.Depth = Depth;
		paint.setColor(Color.BLACK);
		paint.setTextSize(wordSize);
	}

	/**
	 * Wraps each line of the file to the page width and fills pages with as many lines as fit.
	 */
	private void layout() {
		pageLines.clear();
		String text;
		try {
			text = new String(Files.readAllBytes(Paths.get(filePth)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			pages = 0;
			return;
		}
		int linesPerPage = Math.max(1, (int) ((height - 2 * PADDING) / paint.getFontSpacing()));
		ArrayList<String> page = new ArrayList<String>();
		for (String line : text.replace("\r", "").split("\n", -1)) {
			do {
				int n = Math.max(1, paint.breakText(line, true, width - 2 * PADDING, null));
				n = Math.min(n, line.length());
				if (page.size() == linesPerPage) {
					pageLines.add(page);
					page = new ArrayList<String>();
				}
				page.add(line.substring(0, n));
				line = line.substring(n);
			} while (line.length() > 0);
		}
		pageLines.add(page);
		pages = pageLines.size();
	}

	/**
	 * Page index drawn at 1/scale of the paper size.
	 */
	private Bitmap drawPage(int index, int scale) {
		Bitmap bitmap = Bitmap.createBitmap(width / scale, height / scale, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.scale(1f / scale, 1f / scale);
		float y = PADDING - paint.ascent();
		for (String line : pageLines.get(index)) {
			canvas.drawText(line, PADDING, y, paint);
			y += paint.getFontSpacing();
		}
		return bitmap;
	}

	@Override
	public void run() {
		super.run();
		if (pageLines.isEmpty()) {
			layout();
		}
		// The stop flag is checked before each page; output names use the 1-based page number.
		for (int i = 0; i < pages && !flag.getFlag(); i++) {
			PageCreate pc = new PageCreate(drawPage(i, 1), 1, width, height);
			ConvertBmpToJbig cb = new ConvertBmpToJbig(pc.generatePage(2, Margines));
			cb.setOutPth(outPth + (i + 1) + ".jbg");
			cb.setDarknessFlg(Depth);
			cb.run();
		}
	}

	/**
	 * Saves every preview page as examplePath + i + ".bmp" (i from 0) and returns the first two.
	 */
	public ArrayList<Bitmap> getExamplePage(String examplePath) {
		ArrayList<Bitmap> bps = new ArrayList<Bitmap>();
		layout();
		for (int i = 0; i < pages && !cancel; i++) {
			int infoNumId = R.string.pages;
			switch (i) {
			case 0:
				infoNumId = R.string.page_first;
				break;
			case 1:
				infoNumId = R.string.page_second;
				break;
			case 2:
				infoNumId = R.string.page_third;
				break;
			default:
				break;
			}
			setDelogTitle(R.string.previewing_pages, i + 1, infoNumId);
			showProcess(i, pages);
			PageCreate pc = new PageCreate(drawPage(i, shrink), shrink, width, height);
			Bitmap page = pc.generateExamplePage(2, Margines);
			if (i <= 1)
				bps.add(page);
			BmpFactory bpf = new BmpFactory(page);
			bpf.setFilePthAndName(examplePath + i + ".bmp");
			bpf.saveBmp(page);
		}
		return bps;
	}

	public int getPages() {
		return pages;
	}

	public static void cancelPreview() {
		cancel = true;
	}

	public static void reset() {
		cancel = false;
	}

	/**
	 * Sent as what 1641 with the 0-based page index and the page total.
	 */
	private void showProcess(int pro, int info) {
		Bundle bundle = new Bundle();
		Message msg = new Message();
		msg.what = 1641;
		bundle.putInt("progress", pro);
		bundle.putInt("info", info);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}

	/**
	 * Sent as what 289 with the title text id, the 1-based page number and the ordinal text id.
	 */
	private void setDelogTitle(int strTitle, int title, int strend) {
		Bundle bundle = new Bundle();
		Message msg = new Message();
		msg.what = 289;
		bundle.putInt("titleinfo", strTitle);
		bundle.putInt("info", title);
		bundle.putInt("strend", strend);
		msg.setData(bundle);
		myHandler.sendMessage(msg);
	}
}
