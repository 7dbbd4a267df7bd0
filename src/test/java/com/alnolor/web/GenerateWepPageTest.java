/*
 * Checks that GenerateWepPage, run as a thread, cuts a 200 x 750 bitmap of Jbg.shapes into 200 x
 * 300 .jbg pages. Each page is decoded with Jbg and compared pixel by pixel with the shape.
 */
package com.alnolor.web;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenerateWepPageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tallBitmapIsCutIntoJbgPages() throws Exception {
		Bitmap src = Bitmap.createBitmap(Jbg.shapes(200, 750), 200, 750, Bitmap.Config.ARGB_8888);
		String out = tmp.getRoot() + "/w";
		GenerateWepPage g = new GenerateWepPage(200, 300, out, src);
		g.start();
		// join waits for the pages to be written before they are read.
		g.join();
		// 750 rows make two whole slices of 300 and a last one, white below row 750.
		assertEquals(3, tmp.getRoot().list().length);
		for (int p = 1; p <= 3; p++) {
			Jbg j = new Jbg(out + p + ".jbg");
			assertEquals(200, j.w);
			assertEquals(300, j.h);
			int wrong = 0;
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 200; x++) {
					int sy = (p - 1) * 300 + y;
					// Rows past 750 must be white. On page 3, y 150 maps to source row 750.
					if ((sy < 750 && Jbg.shape(x, sy)) != j.black(x, y))
						wrong++;
				}
			assertEquals("page " + p, 0, wrong);
		}
	}
}
