/*
 * Runs PrintDocument under Robolectric on a 10000-byte .docx and checks both outputs:
 * convertPrintPage must write pages 1 to 3 as .jbg files of 1632 x 2347, and open must write
 * OFFICE0 to OFFICE2 as .bmp files of 827 x 1169 in external storage, with no fourth page in
 * either. Every page must be dark on its middle line only in the outer fifths.
 */
package com.alnolor.filesconverter;

import static com.alnolor.pdf.render.PdfToBitmapFactoryTest.dark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.alnolor.help.FlagStop;
import com.alnolor.web.Jbg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BiPredicate;

@RunWith(RobolectricTestRunner.class)
public class PrintDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 10000 bytes: the office renderer stand-in lays it out as 1 + 10000 / 4096 = 3 pages. */
	public static File writeOffice(File file) throws Exception {
		Files.write(file.toPath(), new byte[10000]);
		return file;
	}

	/** Dark pixels on the middle line, per fifth of the width: the page's frame gives "10001". */
	public static String frame(int w, int h, BiPredicate<Integer, Integer> dark) {
		// Each x falls in fifth x * 5 / w: with w = 1632, x = 326 gives 0 and x = 327 gives 1, so
		// "10001" means dark pixels only in the first and last fifths.
		char[] s = "00000".toCharArray();
		for (int x = 0; x < w; x++)
			if (dark.test(x, h / 2))
				s[x * 5 / w] = '1';
		return new String(s);
	}

	private PrintDocument document(String outPth) throws Exception {
		File doc = writeOffice(tmp.newFile("report.docx"));
		// The test expects outPth followed by the page number and ".jbg" for each page.
		return new PrintDocument(doc.getPath(), null, null, outPth, 16384, 2, null, 1632, 2347, 2,
				new FlagStop(false), 1);
	}

	@Test
	public void convertPrintPageWritesEveryPageAsJbig() throws Exception {
		String out = tmp.getRoot() + "/doc";
		PrintDocument doc = document(out);
		doc.convertPrintPage();
		assertEquals(3, doc.getPages());
		for (int p = 1; p <= 3; p++) {
			Jbg page = new Jbg(out + p + ".jbg");
			assertEquals(1632, page.w);
			assertEquals(2347, page.h);
			assertEquals("10001", frame(page.w, page.h, page::black));
		}
		assertFalse(new File(out + "4.jbg").exists());
	}

	@Test
	public void openWritesEveryPageAsBmp() throws Exception {
		document(tmp.getRoot() + "/doc").open();
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (int i = 0; i < 3; i++) {
			Bitmap page = BitmapFactory.decodeFile(dir + "/OFFICE" + i + ".bmp");
			assertEquals(827, page.getWidth());// A4 at 100 dpi
			assertEquals(1169, page.getHeight());
			assertEquals("10001", frame(827, 1169, dark(page)));
		}
		assertFalse(new File(dir + "/OFFICE3.bmp").exists());
	}
}
