package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.client.Controller;
import net.belralia.platform.android.holybible.R;

/**
 * Static-only helper that decodes bitmaps from the app's drawable resources.
 */
public class ImageManager	{
	private static Bitmap logoImage = null;

	private ImageManager ()	{
		}
	
	/**
	 * The logo is decoded once and then cached for the life of the process; the Resources passed
	 * on later calls are ignored. The check is not synchronized, so two threads arriving together
	 * may each decode it.
	 */
	public static Bitmap getLogo (Resources resources)	{
		if (logoImage == null)	{
			logoImage = BitmapFactory.decodeResource (resources, R.drawable.lg);
			logMessage ("*** Loaded logo image");
			}
			
		return logoImage;
		}

	
	/**
	 * Every getter from here on decodes a new bitmap on each call with no caching, so callers
	 * should keep the result instead of asking again.
	 */
	public static Bitmap getMissingImage (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.missing);
		return image;
		}
	
	public static Bitmap getStopImage (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.stop);
		return image;
		}
	
	public static Bitmap getBackImage (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.back);
		return image;
		}
	
	public static Bitmap getLoadingSequenceImage (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.ld);
		return image;
		}
	
	public static Bitmap getScrollBarTop (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.sbt);
		return image;
		}

	public static Bitmap getScrollBarCentre (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.sbcv);
		return image;
		}
	
	public static Bitmap getScrollBarBottom (Resources resources)	{
		Bitmap image = BitmapFactory.decodeResource (resources, R.drawable.sbb);
		return image;
		}
	
	private static void logMessage (String message)	{
		Controller.logMessage ("ImageManager", message);
		}
}
