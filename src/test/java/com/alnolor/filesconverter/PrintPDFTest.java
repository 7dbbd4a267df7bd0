/*
 * Renders a one-page PDF with PrintPDF at two values of its last constructor argument and checks
 * every pixel of page 1's .jbg. The grey half must come out white at 0 and black at 1.
 */
package com.alnolor.filesconverter;

import static org.junit.Assert.assertEquals;

import com.alnolor.help.FlagStop;
import com.alnolor.web.Jbg;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrintPDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void midGreyIsBlackWhenDarkAndWhiteWhenLight() throws Exception {
		// A 100 pt page whose left half is 50% grey.
		File pdf = tmp.newFile("g.pdf");
		Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]"
				+ "/Count 1>>endobj 3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 100 100]/Contents 4 0 R>>endobj "
				+ "4 0 obj<</Length 22>>stream\n0.5 g 0 0 50 100 re f\nendstream endobj trailer<</Root 1 0 R>>\n%%EOF\n").getBytes());
		// Each pass writes under its own prefix, d0- or d1-, so the two passes never share an
		// output file.
		for (int depth = 0; depth <= 1; depth++) {
			String out = tmp.getRoot() + "/d" + depth + "-";
			PrintPDF print = new PrintPDF(null, RuntimeEnvironment.getApplication().getContentResolver(),
					pdf.getPath(), out, 200, 200, 4, 1, new FlagStop(false), depth);
			print.start();
			// join waits for the conversion thread to end, so 1.jbg is complete before it is read.
			print.join();
			Jbg j = new Jbg(out + "1.jbg");
			int wrong = 0;
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					if (j.black(x, y) != (depth == 1 && x < 100))
						wrong++;
			assertEquals("depth " + depth, 0, wrong);
		}
	}
}
