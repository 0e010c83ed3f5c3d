/*
 * Defines a fixed palette of ten colours and pairs each RGB value, by position, with a string
 * resource for its name. It also maps any index onto that palette.
 */
package eu.evlavan.homer;

import android.graphics.Color;

import com.miravel.wihome.R;

public final class ColorPalette {

	public static final int[] colorValues = {
		Color.rgb(68, 152, 78),
		Color.rgb(210, 127, 30),
		Color.rgb(179, 45, 35),
		Color.rgb(206, 56, 148),
		Color.rgb(160, 210, 25),
		Color.rgb(155, 66, 230),
		Color.rgb(196, 196, 196),
		Color.rgb(66, 77, 230),
		Color.rgb(66, 230, 182),
		Color.rgb(83, 83, 83) };

	/**
	 * Same order and length as colorValues, so one index picks both a colour and its name.
	 */
	public static final int[] colorNames = {R.string.colorGreen, R.string.colorOrange, R.string.colorRed, R.string.colorPink, R.string.colorYellow, R.string.colorPurple, R.string.colorWhite, R.string.colorViolet, R.string.colorMint, R.string.colorGray };

	/**
	 * For a non-negative index, integer division already rounds down, so the result is the index
	 * modulo the palette size of 10: 23 / 10 = 2 and 23 - 2 * 10 = 3.
	 */
	public static int wrapIndex(int index) {
		return (int) (index - Math.floor(index / colorValues.length) * colorValues.length);
	}
}
