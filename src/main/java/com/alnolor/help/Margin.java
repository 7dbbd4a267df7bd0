package com.alnolor.help;

//页面比例

/**
 * 页面比例
 *
 */
public class Margin {
	public int width;// 宽度
	public int height;// 高度
	public float scal;// 高宽比

	public Margin(int w, int h) {
		this.width = w;
		this.height = h;
		// scal is height over width, e.g. 100x150 gives 1.5; zero width gives infinity.
		this.scal = (float) h / w;
	}
}
