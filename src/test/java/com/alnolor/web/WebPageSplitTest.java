/*
 * Checks WebPageSplit, which first writes reduced preview bitmaps from a source bitmap and counts
 * its pages. Run as a thread, it then writes full-size .jbg pages until its FlagStop is set. A
 * second test runs it on the current thread for smaller paper.
 */
package com.alnolor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alnolor.help.FlagStop;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebPageSplitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void previewPagesThenJbgPagesUntilStopped() throws Exception {
		Bitmap src = Bitmap.createBitmap(Jbg.shapes(302, 1100), 302, 1100, Bitmap.Config.ARGB_8888);
		String dir = tmp.getRoot() + "/";
		FlagStop flag = new FlagStop(false);
		// Previews are 2416 x 3520 / 8 = 302 x 440: two whole slices of the source and a part.
		WebPageSplit split = new WebPageSplit(src, 2416, 3520, 8, dir + "p", 1, flag);
		// Two bitmaps come back while three pages are counted, and a sample file named s2.bmp is
		// on disk.
		List<Bitmap> shown = split.getExamplePage(dir + "s");
		assertEquals(2, shown.size());
		assertEquals(3, split.getPages());
		assertTrue(new File(dir + "s2.bmp").exists());
		int wrong = 0;
		for (int y = 0; y < 440; y++)
			for (int x = 0; x < 302; x++)
				if (Jbg.shape(x, 440 + y) != (shown.get(1).getPixel(x, y) == 0xff000000))
					wrong++;
		assertEquals(0, wrong);

		split.start();
		File first = new File(dir + "p1.jbg");
		// This waits at most 4000 rounds of 5 ms for the first page before setting the flag.
		for (int i = 0; i < 4000 && !first.exists(); i++)
			Thread.sleep(5);
		flag.setFlag(true);
		split.join();
		// The page under way when the flag is set is finished; none after it is begun.
		assertFalse(new File(dir + "p3.jbg").exists());
		Jbg j = new Jbg(dir + "p1.jbg");
		assertEquals(2416, j.w);
		assertEquals(3520, j.h);
		for (int y = 0; y < 3520; y++)
			for (int x = 0; x < 2416; x++)
				if (Jbg.shape(x / 8, y / 8) != j.black(x, y))
					wrong++;
		assertEquals(0, wrong);
	}

	@Test
	public void smallerPaperGetsOnePagePerLayoutSlice() throws Exception {
		Bitmap src = Bitmap.createBitmap(Jbg.shapes(302, 440), 302, 440, Bitmap.Config.ARGB_8888);
		String out = tmp.getRoot() + "/p";
		// One 2416 x 3520 layout slice of the source, printed on 1208 x 1760 paper.
		new WebPageSplit(src, 1208, 1760, 4, out, 1, new FlagStop(false)).run();
		assertTrue(new File(out + "1.jbg").exists());
		assertFalse(new File(out + "2.jbg").exists());
	}
}
