/*
 * Stand-in for the ad library's AdSize: ad services are not rebuilt here. It only names the
 * banner size that the activities ask for: 320 x 50 dp.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int _width;
	private final int _height;

	public AdSize(int width, int height) {
		_width = width;
		_height = height;
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
}
