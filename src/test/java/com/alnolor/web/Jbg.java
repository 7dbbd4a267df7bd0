/*
 * Decodes a .jbg page by running jbgtopbm and reading its binary PBM output, then answers black
 * queries per pixel. It also draws the pattern the tests compare against.
 */
package com.alnolor.web;

import static org.junit.Assert.assertEquals;

/** A .jbg page decoded by Debian's jbgtopbm; also the black shapes the tests lay out. */
public class Jbg {
	public final int w, h;
	final byte[] d;
	final int off;

	public Jbg(String path) throws Exception {
		Process p = new ProcessBuilder("jbgtopbm", path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		d = p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		// Parsing skips the two-byte magic, reads width then height as decimal text, and starts
		// the bits after the single whitespace byte that follows the height.
		int i = 2;
		int[] n = new int[2];
		for (int k = 0; k < 2; k++) {
			while (d[i] <= ' ') i++;
			while (d[i] > ' ') n[k] = n[k] * 10 + d[i++] - '0';
		}
		w = n[0];
		h = n[1];
		off = i + 1;
	}

	public boolean black(int x, int y) {
		// Rows are padded to whole bytes, most significant bit first. For width 200 a row is 25
		// bytes.
		return (d[off + y * ((w + 7) / 8) + x / 8] & (0x80 >> (x & 7))) != 0;
	}

	static boolean shape(int x, int y) {
		// The pattern is a 30-pixel diagonal band that moves one column every 8 rows, plus a 4-row
		// line every 100 rows.
		return (x >= y / 8 && x < y / 8 + 30) || y % 100 < 4;
	}

	static int[] shapes(int w, int h) {
		int[] px = new int[w * h];
		for (int i = 0; i < px.length; i++)
			px[i] = shape(i % w, i / w) ? 0xff000000 : 0xffffffff;
		return px;
	}
}
