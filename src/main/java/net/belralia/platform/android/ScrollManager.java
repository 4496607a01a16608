/*
 * Builds and keeps the vertical scroll thumb bitmap from a top cap image, repeated centre images
 * and a bottom cap image loaded from resources. The bitmap is rebuilt only when the requested
 * height changes or after reset clears it. It also limits downward thumb movement using counters
 * inherited from BaseScrollManager. Renderer draws the thumb through getThumb and the inherited
 * position getters.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.belralia.client.BaseScrollManager;
import net.belralia.client.Controller;
import net.belralia.client.ScrollBar;

public class ScrollManager extends BaseScrollManager 
{ 
   private Bitmap thumb; 
   private Bitmap scrollThumbTop;
   private Bitmap scrollThumbCentreVert;
   private Bitmap scrollThumbBottom;
   
   public ScrollManager(Resources r) 
   {       
      scrollThumbTop = ImageManager.getScrollBarTop(r);
      scrollThumbCentreVert = ImageManager.getScrollBarCentre(r);
      scrollThumbBottom = ImageManager.getScrollBarBottom(r);
   }
	   
   public void reset()
   {
	  baseReset();
	  
	  thumb=null;
   }
   
   @Override
   protected void scrollThumbDown()
   {
	  // Moves the thumb down by thumbDelta and clamps it so its bottom edge stays within
	  // ccViewPortBase. Example: base 300, thumb height 40, y 255 plus 10 gives 265, clamped to
	  // 260. Nothing moves before a thumb exists.
	  if (thumb != null)
	  {
		 ccThumbY+=thumbDelta;
		 int ccMaxScrollBarThumbY=(ccViewPortBase - thumb.getHeight());
	       
		 if (ccThumbY > ccMaxScrollBarThumbY)
		 {
	        ccThumbY=ccMaxScrollBarThumbY;
		 }
	   }
   }
   
   /**
    * Width is the larger of the bar width and the centre image width. Example: height 100 with
    * caps of 10 leaves 80; with a centre height of 16 that is exactly 5 copies, while a fill of 84
    * needs 6, the last running under the bottom cap.
    */
   public Bitmap getThumb(int thumbHeight,ScrollBar scrollBar)throws Exception
   { 
     try
     {
    	 if ((thumbHeight != lastThumbHeight) || (thumb == null))
    	 {
    		 int thumbWidth;
    	 	
    		lastThumbHeight = thumbHeight;
    	    
            final int centreComponentWidth  = scrollThumbCentreVert.getWidth();    	
    		final int centreComponentHeight = scrollThumbCentreVert.getHeight();    	
    	    
    		thumbWidth=Math.max(scrollBar.iWidth,centreComponentWidth);
        
    		// Returns null with the cached thumb untouched, though lastThumbHeight has already
    		// been updated.
    		if ((thumbWidth == 0) || (thumbHeight==0))
    		{
    			logMessage("WARNING : getThumb bad image dims : " + thumbWidth + " x " + thumbHeight);
       		
    			return null;
    		}
        
    		thumb = Bitmap.createBitmap(thumbWidth,thumbHeight,Bitmap.Config.ARGB_8888);
    	    
    		int fillLength=(thumbHeight-scrollThumbTop.getHeight()-scrollThumbBottom.getHeight());
    		int bodyCopyCount=(fillLength / centreComponentHeight);
    	    
            if ((fillLength % centreComponentHeight) != 0)
            {
         	   bodyCopyCount++;
            }
    		
    		Canvas thumbContext = new Canvas(thumb);
    		
        	int tx=0,ty=0;
        	
        	thumbContext.drawBitmap(scrollThumbTop,tx,ty,null);
     		ty+=scrollThumbTop.getHeight();
        	
            thumbContext.drawBitmap(scrollThumbCentreVert,tx,ty,null);
            
            // One centre copy is drawn before the loop, so at least one is drawn even when the
            // count works out to zero.
            for (int ii=1;ii < bodyCopyCount;ii++)
            {
         	   ty+=centreComponentHeight;
         	   thumbContext.drawBitmap(scrollThumbCentreVert,tx,ty,null);
            }
            
        	// The bottom cap ends at the thumb's bottom edge, over any part of the last copy.
        	ty=thumbHeight-scrollThumbBottom.getHeight();
        	
         	thumbContext.drawBitmap(scrollThumbBottom,tx,ty,null);
    	 }
    	 
    	 return thumb;
     } catch(Exception e)
     {
    	 throw e;
     }
   }

   @Override
   protected void logMessage(String aMessage) 
   {
	  Controller.logMessage(this.getClass().getName(),aMessage);
   }
}
