/*
 * Checks that PdfToBitmapFactory writes each page of a PDF as a .jbg file of the requested size
 * and leaves the PDF closed afterwards. writePdf builds a minimal three-page PDF by hand. bands
 * samples the middle of each third of a page, with dark or Jbg.black deciding black. opened counts
 * this process's open descriptors on the file. writePdf, dark and bands are public static so that
 * ToecPreviewDocumentTest can share them.
 */
package com.alnolor.pdf.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alnolor.web.Jbg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

@RunWith(RobolectricTestRunner.class)
public class PdfToBitmapFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This is the expected bands result for page index 0, 1 and 2.
	 */
	static final String[] BANDS = { "100", "010", "001" };

	/** A4 PDF of three pages; page p has a black rectangle in the p-th third of its height. */
	public static File writePdf(File file) throws Exception {
		// Objects are numbered from 1 in list order: 1 is the catalog, 2 is the page tree, and
		// page p is object 3+2p with its content stream at 4+2p.
		List<String> objs = new ArrayList<String>();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add("<< /Type /Pages /Kids [3 0 R 5 0 R 7 0 R] /Count 3 >>");
		for (int p = 0; p < 3; p++) {
			// The rectangle starts at x 100 and is 395 wide and 200 high, with its bottom at
			// 602-280p in PDF points, where y grows upward. Page 0 covers 602..802, which is the
			// top third of 842, and page 2 covers 42..242.
			String c = "0 0 0 rg 100 " + (602 - 280 * p) + " 395 200 re f";
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (4 + 2 * p) + " 0 R >>");
			objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 8\n0000000000 65535 f \n");
		for (int i = 0; i < objs.size(); i++) {
			// Each xref entry holds the 10-digit byte offset where its object starts. With
			// US-ASCII that equals pdf.length() just before the append.
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int start = pdf.length();
		// /Size 8 counts the seven objects plus the free entry 0.
		pdf.append(xref).append("trailer\n<< /Size 8 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		Files.write(file.toPath(), pdf.toString().getBytes("US-ASCII"));
		return file;
	}

	/** Dark at (x, y): blue below half on a Bitmap. */
	public static BiPredicate<Integer, Integer> dark(Bitmap b) {
		// The low byte of an ARGB pixel is blue, so black and dark grey fall below 128.
		return (x, y) -> (b.getPixel(x, y) & 0xff) < 128;
	}

	/** '1' for each third of a w x h page whose rectangle centre (on the middle column) is dark. */
	public static String bands(int w, int h, BiPredicate<Integer, Integer> dark) {
		String s = "";
		for (int k = 0; k < 3; k++)
			s += dark.test(w / 2, h * (140 + 280 * k) / 842) ? "1" : "0";
		return s;
	}

	/** How many of this process's file descriptors are open on f. */
	static int opened(File f) throws Exception {
		int n = 0;
		// This needs Linux's /proc. The canonical path resolves each descriptor link so it can be
		// compared with f.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				n++;
		return n;
	}

	@Test
	public void startParsePdfWritesEveryPageAsJbig() throws Exception {
		File pdf = writePdf(tmp.newFile("three.pdf"));
		String out = tmp.getRoot() + "/outPth";
		PdfToBitmapFactory.startParsePdf(RuntimeEnvironment.getApplication().getContentResolver(),
				pdf.getPath(), out, 1632, 2347, 2);
		for (int p = 0; p < 3; p++) {
			// Output pages are named out plus the page number from 1, then ".jbg".
			Jbg page = new Jbg(out + (p + 1) + ".jbg");
			assertEquals(1632, page.w);
			assertEquals(2347, page.h);
			assertEquals(BANDS[p], bands(page.w, page.h, page::black));
		}
		// Three pages give three files and no fourth.
		assertFalse(new File(out + "4.jbg").exists());
		// No descriptor may stay open on the PDF once startParsePdf returns.
		assertEquals(0, opened(pdf));
	}

	@Test
	public void previewLeavesThePdfClosed() throws Exception {
		File pdf = writePdf(tmp.newFile("three.pdf"));
		PdfToBitmapFactory.startParsePdftoExampleBitmaps(new Handler(Looper.getMainLooper()),
				RuntimeEnvironment.getApplication().getContentResolver(), pdf.getPath(), tmp.getRoot() + "/s", 2, 1632, 2347, 2);
		assertEquals(0, opened(pdf));
	}
}
