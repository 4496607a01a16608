/*
 * Decodes bitmaps from the app's drawable resources. Only getLogo caches its result, in a static
 * field, so every other getter decodes a new Bitmap on each call.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.client.Controller;
import net.belralia.platform.android.holybible.R;

public class ImageManager	{
	/**
	 * Filled on the first getLogo call; later calls return it and ignore the Resources passed in.
	 */
	private static Bitmap logoImage = null;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private ImageManager ()	{
		}
	
	public static Bitmap getLogo (Resources resources)	{
		if (logoImage == null)	{
			logoImage = BitmapFactory.decodeResource (resources, R.drawable.lg);
			logMessage ("*** Loaded logo image");
			}
			
		return logoImage;
		}

	
	/**
	 * No caching here: each call returns a newly decoded bitmap.
	 */
	public static Bitmap getMissingImage (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.missing);
		}
	
	public static Bitmap getStopImage (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.stop);
		}
	
	public static Bitmap getBackImage (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.back);
		}
	
	public static Bitmap getLoadingSequenceImage (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.ld);
		}
	
	public static Bitmap getScrollBarTop (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.sbt);
		}

	public static Bitmap getScrollBarCentre (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.sbcv);
		}
	
	public static Bitmap getScrollBarBottom (Resources resources)	{
		return BitmapFactory.decodeResource (resources, R.drawable.sbb);
		}
	
	/**
	 * Sends messages through Controller under the "ImageManager" tag.
	 */
	private static void logMessage (String message)	{
		Controller.logMessage ("ImageManager", message);
		}
}
