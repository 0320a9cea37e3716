/*
 * Stand-in for the ad library's AdSize: ad services are not rebuilt here. It only names the
 * banner size that MainMenu asks for.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
