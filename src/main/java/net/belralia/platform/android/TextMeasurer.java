/*
 * Adapts an Android Paint to the client's text-measuring interface, reporting string widths under
 * the paint's current font settings.
 */
package net.belralia.platform.android;

import android.graphics.Paint;

import net.belralia.client.ITextMeasurer;

/**
 * Implements the platform specific TextMeasurer using Android.
 *
 */
public class TextMeasurer implements ITextMeasurer {

	private Paint textPaint;

	public TextMeasurer(Paint textPaint) {
		this.textPaint = textPaint;
	}
	
	@Override
	public int getTextWidth(String content) {
		// The cast drops the fractional part of the width, so 12.7 becomes 12.
		return (int) this.textPaint.measureText(content);
	}

}
