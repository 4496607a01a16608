/*
 * Draws the client's screen onto an Android Canvas by implementing the drawing primitives of
 * BaseRenderer. draw stores the canvas in a field, then runs the inherited drawMain and, if a
 * popup is set, drawPopup; the overridden methods here draw onto whatever canvas draw last stored.
 * Raw text payloads are decoded, wrapped and measured once, then kept in a five-slot cache keyed
 * by payload id. The Paint objects are shared fields that calls recolour before use, and reset
 * clears both the cache and the scroll thumb.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import net.belralia.client.Area;
import net.belralia.client.BaseRenderer;
import net.belralia.client.Controller;
import net.belralia.client.Img;
import net.belralia.client.ImpressionManager;
import net.belralia.client.InteractionModel;
import net.belralia.client.Rectangle;
import net.belralia.client.ScrollBar;
import net.belralia.client.SegmentBase;
import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;

public class Renderer extends BaseRenderer 
{
   /**
    * Canvas for the current frame, set by draw; every drawing override uses it, so it is null
    * until draw has run once.
    */
   private Canvas      		context;
   private MainView    		mainCanvas;
   private Bitmap           brokenImage;	
   /**
    * Up to five laid-out text payloads, matched by payload id; a null slot is free.
    */
   private RawTextPayloadData[] rawTextCache = new RawTextPayloadData[5];

   private Paint clearPaint;
   private Paint drawPaint;
   private Paint activePaint;
   
   /**
    * Loads the missing-image bitmap and copies its size into the inherited brokenImageWidth and
    * brokenImageHeight, and installs a ScrollManager as baseScrollManager; getScrollManager and
    * reset cast it back, so it must stay this type.
    */
   public Renderer(Controller controller,ImpressionManager impressionManager,MainView mainCanvas) 
   {
	  super(controller,impressionManager,mainCanvas);
      Resources r = mainCanvas.getResources();
      
      this.brokenImage = ImageManager.getMissingImage(r);
      this.brokenImageWidth = brokenImage.getWidth();
      this.brokenImageHeight = brokenImage.getHeight();
      
      this.baseScrollManager=new ScrollManager(r);
       
      clearPaint = new Paint();
      clearPaint.setColor(Color.WHITE);
      clearPaint.setStyle(Style.FILL);
      
      drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      drawPaint.setColor(Color.BLACK);
      drawPaint.setStyle(Paint.Style.STROKE);
      
      activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      activePaint.setColor(Color.BLUE);
      activePaint.setStyle(Paint.Style.STROKE);
   }
	
   @Override
   public synchronized void reset()
   {
      // Base state goes first, then the scroll thumb; emptying the text cache means old payload
      // ids can no longer match new payloads.
      baseReset();
        
      ((ScrollManager)baseScrollManager).reset();
      
      Utilities.resetArray(rawTextCache);
   }
   
   /**
    * Any exception is logged with its class name and rethrown unchanged.
    */
   public void draw(Canvas context) throws Exception,OutOfMemoryError
   {  
	try
	{
	   // Drawing happens only in APPLICATION_STARTED; in any other state the canvas is left
	   // untouched.
	   if (Controller.getAppState() == ClientStates.APPLICATION_STARTED)
	   {
		  // Stored before drawMain because the overridden primitives read this field rather than a
		  // parameter.
		  this.context = context;
		  
		  drawMain();
		        
		  if (popUpSegment != null)
		  {
		 	// Drawn after the main content so the popup is painted over it.
		 	drawPopup(popUpSegment,this.currentImpression.getSegmentInfo());
		  }
	   }
	}catch(Exception e)
	{
       logMessage("draw exception : " + e.getClass().getName());
       throw e;  
	}
   }
   
   //GETTERS
   public ScrollManager getScrollManager()
   {
      return (ScrollManager)baseScrollManager;	
   }
   
   /**
    * Saves the current clip bounds as a pooled Rectangle of x, y, width and height, then replaces
    * the clip outright, so the new clip is not intersected with the old one. Example: bounds left
    * 10, top 20, right 110, bottom 70 are pushed as (10, 20, 100, 50).
    */
   @Override
   protected synchronized void pushAndSetClip(Rectangle newClip) throws BiNuException 
   {	
	  Rectangle currentClip = MainPool.getRectangle();
	  Rect clip = context.getClipBounds();
	  
	  currentClip.initialise(clip.left,clip.top,clip.width(),clip.height());
	  clipStack.push(currentClip);
      context.clipRect(newClip.iX,newClip.iY,newClip.iX+newClip.iWidth,newClip.iY+newClip.iHeight,Region.Op.REPLACE);
   }
   
   @Override
   protected synchronized void popClip() 
   {	
	  // Restores the last pushed clip by replacement; when the stack yields nothing, the stack is
	  // reset instead.
	  Rectangle clip = (Rectangle)clipStack.popObject();
		  
	  if (clip != null)
	  {
		context.clipRect(clip.iX,clip.iY,clip.iX+clip.iWidth,clip.iY+clip.iHeight,Region.Op.REPLACE);   
	  } else
      { 
         clipStack.reset();
      }
	  
	  MainPool.returnRectangle(clip);
   }
   
   @Override
   protected synchronized void setupViewPort(Rectangle viewPort)
   {
	  // Clips to the viewport and fills it white, wiping what the last frame left inside it.
	  context.clipRect(viewPort.iX,viewPort.iY,viewPort.iX+viewPort.iWidth,viewPort.iY+viewPort.iHeight,Region.Op.REPLACE);    
      context.drawRect(viewPort.iX,viewPort.iY,viewPort.iX+viewPort.iWidth,viewPort.iY+viewPort.iHeight,clearPaint);
   }
   
   /**
    * Draws a closed outline through the area's vertices, offset by the origin, ending with a
    * segment from the last vertex back to the first. Example: points (0,0), (10,0), (0,10) at
    * origin (5,5) give lines (15,5)-(5,5), (5,15)-(15,5), then (5,15)-(5,5). ypoints is read at
    * each index of xpoints.
    */
   protected synchronized void drawPolygon(int xOrigin,int yOrigin,Area area)
   {	
	   int[] xpoints = area.xpoints;
	   int[] ypoints = area.ypoints;
	   
	   int cntPoints = area.xpoints.length;
	   int lastX = 0;
	   int lastY = 0;
	   int firstX = xOrigin+xpoints[0];
	   int firstY = yOrigin+ypoints[0];
	   
	   for (int ii=0;ii < cntPoints;ii++)
	   {
		   // The first vertex draws nothing; it only seeds the previous point.
		   if (ii == 0)
		   {
			  lastX = firstX;
			  lastY = firstY;
		   } else
		   {
			  int x1 = xOrigin+xpoints[ii];
		      int y1 = yOrigin+ypoints[ii];
			  
			  context.drawLine(x1,y1,lastX,lastY,activePaint);
			  
			  lastX = x1;
			  lastY = y1;
		   }
	   }
	   
	   //line last point
	   context.drawLine(lastX,lastY,firstX,firstY,activePaint);
   }

   /**
    * Clips to the inherited impressionViewPort, not the viewPort argument, then outlines the
    * active area and the active command area, each in its own highlight colour; the command area
    * is drawn second, so it lies on top where they overlap. Always returns true.
    */
   @Override
   protected synchronized boolean drawGeometry(int xPos,int yPos,Rectangle viewPort,InteractionModel interactionModel)
   {
	  //draw regions    
	  Area activeArea;        
	  Area activeCommandArea;

	  context.clipRect(impressionViewPort.iX,impressionViewPort.iY,impressionViewPort.iX+impressionViewPort.iWidth,impressionViewPort.iY+impressionViewPort.iHeight,Region.Op.REPLACE);    
	  
	  activeArea = interactionModel.getActiveArea();
	     
	  if (activeArea != null) 
	  {  
		// activePaint is shared, so its colour is set anew before each outline.
		activePaint.setColor(convertToARBG(activeArea.highlightColour));
		
	    drawPolygon(xPos,yPos,activeArea);
	  }
		  
	  activeCommandArea = interactionModel.getActiveCommandArea();
		  
	  if (activeCommandArea != null) 
	  {    		  
		activePaint.setColor(convertToARBG(activeCommandArea.highlightColour));
		  
		drawPolygon(xPos,yPos,activeCommandArea);
	  }
	  
	  return true;
   }
   
   /**
    * The scroll manager supplies both the thumb bitmap and its position; a null thumb is logged
    * and nothing is drawn.
    */
   @Override
   protected synchronized void drawThumb(int thumbHeight,ScrollBar scrollBar)throws Exception 
   {
	  ScrollManager scrollManager = (ScrollManager)baseScrollManager;
	  Bitmap thumb = scrollManager.getThumb(thumbHeight,scrollBar);
	  		  
	  if (thumb != null)
	  {
	     context.drawBitmap(thumb,scrollManager.getThumbX(),scrollManager.getThumbY(),null);
	  } else
      {
	 	 logMessage("drawScrollBar : thumb image is null");
	  }
   }
   
   /**
    * Finds the payload's cached layout or builds one, reports its total height through
    * renderedHeight[0], and draws only the lines that meet the scroll viewport. Returns false when
    * no layout could be built.
    */
   @Override
   protected synchronized boolean drawRawText(int xPos,int yPos,SegmentBase payloadSegment,PUPRawTextPacket textPacket,PUPPayloadPacket textPayload,int[] renderedHeight)throws Exception 
   {
	  try
	  {
		 boolean done = true;
	     RawTextPayloadData textInfo=null;
		 int freeIndex=-1;
		 int existingIndex=-1;
		 
		 // The scan runs over every slot, recording the first free slot and a slot whose id
		 // matches.
		 for (int ii=0;ii < rawTextCache.length;ii++)
		 {
		    RawTextPayloadData rpd=rawTextCache[ii];

		    if (rpd == null)
		    {
		       if (freeIndex == -1)
			   {
		          freeIndex=ii;
			   }
		    } else
		    {
		       if (rpd.iPayloadId == textPayload.iId)
		       {
		          existingIndex=ii;
		       }
		    }
		 }
		
		 // A new payload takes a free slot; once all five slots hold other payloads the cache is
		 // emptied and the new payload starts it again.
		 if (existingIndex == -1)
	 	 {
		    if (freeIndex != -1)
		    {
			   // A null result is not stored, so the slot stays free.
			   textInfo=createTextInfo(textPacket,textPayload);
			   if (textInfo != null)
			   {
			      rawTextCache[freeIndex]=textInfo;	
			   }
		    } else
			{
			   logMessage("No free slot in text payload cache - emptying it");
			   Utilities.resetArray(rawTextCache);
			   textInfo=createTextInfo(textPacket,textPayload);
			   rawTextCache[0]=textInfo;
			}
		 } else
		 {
		    textInfo=rawTextCache[existingIndex];
		    
		 }
		
	  	 if (textInfo != null)
		 {
			Rectangle viewPort;
		 
			int textLinesYPos = yPos;
			int totalHeightRequired = textInfo.iTotalHeight;
			
			renderedHeight[0]=totalHeightRequired;
		
			viewPort=this.baseScrollManager.getViewPort();
			// Each line is placed by the top of its box, so its baseline sits the font's top
			// extent below that.
			int baselineOffset=(int)Math.abs(textInfo.iTextPaint.getFontMetrics().top);
		 	
			for (int ii=0;ii < textInfo.iLines.length;ii++)
			{
	   	       // Lines outside the viewport are skipped, but the y position still advances, so the
	   	       // lines after them keep their places.
	   	       if (viewPort.intersects(xPos,textLinesYPos,textInfo.iMaxWidth,textInfo.iFontHeight)) 
			   {
		   		  context.drawText(textInfo.iLines[ii],xPos,textLinesYPos+baselineOffset,textInfo.iTextPaint);
			   }
			
			   // Example: font height 16 and leading 8 put lines at y, y+24, y+48.
			   textLinesYPos += (textInfo.iFontHeight + textInfo.iLeading);
			}
		 } else
		 {
		    done = false;
		 
		    logMessage("Could not render text payload - no meta data found");
		 }
		
		 return done;
	  } catch(Exception e)
	  {
	     throw e;
	  }
	} 
	   
    //PUP payload data is UTF-8 text, optionally zipped
	private synchronized RawTextPayloadData createTextInfo(PUPRawTextPacket textPacket,PUPPayloadPacket textPayload)throws Exception
	{
	   try
	   {
		  RawTextPayloadData textInfo=null;
		  String payloadText=null;
		  
		  if (!textPayload.isCompressedText())
		  {
			  payloadText=Utilities.stringFromUTF8(textPayload.iPayloadData);
		  } else
		  {
		     byte[] uncompressed=Utilities.unzip(textPayload.iPayloadData);
		   
		     if (uncompressed != null)
		     {
		        payloadText=Utilities.stringFromUTF8(uncompressed);
		     }
		  }
		  
		  if (payloadText != null)
		  {
			 textInfo=new RawTextPayloadData();
			
			 textInfo.iPayloadId=textPayload.iId;
			 textInfo.iMaxWidth=textPacket.iWidth;
		  
			 Paint textPaint=deriveTextPaint(textPacket);
			 textInfo.iTextPaint=textPaint; 
			
			 Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			
			 // The top metric is negative (above the baseline) and the bottom is positive; their
			 // absolute values are added and the sum truncated, e.g. -11.1 and 3.2 give 14.
			 int fontHeight= (int)(Math.abs(fontMetrics.top) + Math.abs(fontMetrics.bottom));
			 textInfo.iFontHeight=fontHeight;
		
			 // Shifting right by one halves and rounds down: 15 gives 7.
			 textInfo.iLeading=textInfo.iFontHeight >> 1; //half font height
			 textInfo.iFontColour=textPacket.iFontColour;
			 // The colour is put on the cached paint, so later draws of this payload use it with
			 // no extra step.
			 textInfo.iTextPaint.setColor(convertToARBG(textInfo.iFontColour));
		
			 // Wrapping measures with the same paint that will draw the lines, so the widths
			 // match.
			 String[] lines = Utilities.splitToArray(payloadText,new TextMeasurer(textPaint),textInfo.iMaxWidth);
			
			 int totalHeightLines=((lines.length * textInfo.iFontHeight) + ((lines.length - 1) * textInfo.iLeading));
			
			 logMessage("Split text into " + lines.length + " lines. Total height = " + totalHeightLines);
			
			 textInfo.iLines=lines;
			 textInfo.iTotalHeight=totalHeightLines;
		  }
		
		  return textInfo;
	   }catch(java.lang.OutOfMemoryError ome)
	   {
	     logMessage("Out of memory error creating text info");
	   
		 throw ome;
	   }catch(Exception e)
	   {
		 throw e; 
	   }
	}
																						   
	@Override
	protected synchronized void drawRGB(int[] rgba,int offset,int scanlength,int x,int y,int width,int height,boolean processAlpha)
	{
      // Draws the int pixel array directly, with processAlpha passed as the hasAlpha flag.
      context.drawBitmap(rgba,offset,scanlength,x,y,width,height,processAlpha,null);
	}
	
	@Override
	protected synchronized void drawBrokenImage(int xOffset,int yOffset)
	{	
      context.drawBitmap(brokenImage,xOffset,yOffset,null);
	}
	 
	/**
	 * Images that report isBiNuEncoded are drawn from their iRGBA pixels, with a row stride equal
	 * to their width, or as the broken image when there are no pixels. Other images are decoded
	 * from iImageData with BitmapFactory on every call, and an exception there is logged and
	 * nothing is drawn.
	 */
	@Override
	protected synchronized void drawImage(Img image,int pixelsToSkipX,int pixelsToSkipY)throws Exception
	{
	  if (image.isBiNuEncoded())
	  {
		 if (image.iRGBA == null) 
		 {
	        context.drawBitmap(brokenImage,pixelsToSkipX,pixelsToSkipY,null);  
		 } else
		 {
			context.drawBitmap(image.iRGBA,0,image.iWidth,pixelsToSkipX,pixelsToSkipY,image.iWidth,image.iHeight,false,null);
		}       
	  } else
	  {
		 try
		 {
		    Bitmap im = BitmapFactory.decodeByteArray(image.iImageData,0,image.iImageData.length);
		    
			context.drawBitmap(im,pixelsToSkipX,pixelsToSkipY,null);
		 }catch(Exception e)
		 {
		    logMessage("drawImage error: imageData len = " + image.iImageData.length);
		 }
	  }
	}
	   
	/**
	 * Handles three cases: a plain fill, a fill with borders, and a fill with rounded corners.
	 * drawPaint's colour is saved and restored around the call, and false is returned if a
	 * bordered or rounded draw throws.
	 */
	@Override
	protected boolean drawRect(int aX,int aY,Rectangle r)
	{
		boolean done=true;
		int mainColor=drawPaint.getColor();
	
		if (r.iCornerRadius==0)
		{
			if (r.iBorderWidth==0)
		    {
				drawPaint.setColor(convertToARBG(r.iColor));
	 			drawPaint.setStyle(Style.FILL);
								
				context.drawRect(aX,aY,r.iWidth+aX,r.iHeight+ aY,drawPaint);
		    } else
		    {
		    	// Fills the whole rectangle in the border colour, then the inner part in the fill
		    	// colour, shrinking the inner part on each side that has a border. Example: 100x40
		    	// at (0,0) with a 2-pixel border on all four sides gives an inner rectangle at
		    	// (2,2), 96x36.
		    	Rectangle inner=null;
		    	
			   	try
			   	{
			   		inner=MainPool.getRectangle();
			   	
			   		inner.initialise(aX,aY,r.iWidth,r.iHeight);
			   	
	  	  	    	if (r.iHasLeftBorder)
	  	  	    	{
	  	  	    		inner.iX+=r.iBorderWidth;
	  	  	    		inner.iWidth-=r.iBorderWidth;
	  	  	    	}
	
	  	  	    	if (r.iHasRightBorder)
	  	  	    	{
	  	  	    		inner.iWidth-=r.iBorderWidth;
	  	  	    	}
	
	  	  	    	if (r.iHasTopBorder)
	  	  	    	{
	  	  	      		inner.iY+=r.iBorderWidth;
	  	  	      		inner.iHeight-=r.iBorderWidth;
	  	  	    	}
	
	  	  	    	if (r.iHasBottomBorder)
	  	  	    	{
	  	  	      		inner.iHeight-=r.iBorderWidth;
	  	  	    	}
	  	  	    
	  	  	        drawPaint.setColor(convertToARBG(r.iBorderColour));
	  	  	        drawPaint.setStyle(Style.FILL);
	  	  	    
	  	  	    	context.drawRect(aX,aY,r.iWidth+aX,r.iHeight+aY,drawPaint);    		  	  	    
	  	  	    	   
	  	  	    	drawPaint.setColor(convertToARBG(r.iColor));
	  	  	    	context.drawRect(inner.iX,inner.iY,inner.iX+inner.iWidth,inner.iY+inner.iHeight,drawPaint);    		  	  	    
	  	  	    } catch(Exception e)
	  	  	    {
	  	  	    	done=false;
	  	  	    } finally
	  	  	    {
	  	  	    	if (inner != null)
	  	  	    	{
	  	  	    		MainPool.returnRectangle(inner);
	  	  	    	}
	  	  	    }
		    }
		} else
		{
			// The clip is saved first because squaring off corners replaces it; it is put back by
			// replacement when the corners are done.
			Rectangle clip = null;
			
			try
			{
				clip = MainPool.getRectangle();
			
				Rect currentClip = context.getClipBounds();
			
				clip.initialise(currentClip.left,currentClip.top,currentClip.width(),currentClip.height());
								
				drawPaint.setColor(convertToARBG(r.iColor));
	 			drawPaint.setStyle(Style.FILL);
								
				context.drawRoundRect(new RectF(aX,aY,r.iWidth+aX,r.iHeight+ aY),r.iCornerRadius,r.iCornerRadius,drawPaint);
		        
				// square off each corner that is not meant to be rounded
				if (!r.iIsTopLeft)
				{
	  	    		// Each square is the corner radius on a side and drawn in the same fill
	  	    		// colour, so it covers the rounding at that corner.
	  	    		context.clipRect(aX,aY,aX+r.iCornerRadius,aY+r.iCornerRadius,Region.Op.REPLACE);    			    
	  	    		context.drawRect(aX,aY,aX+r.iCornerRadius,aY+r.iCornerRadius,drawPaint);        
				}
	  	    
				if (!r.iIsTopRight)
				{
					int x=aX+r.iWidth-r.iCornerRadius;
	  	    	
					context.clipRect(x,aY,x+r.iCornerRadius,aY+r.iCornerRadius,Region.Op.REPLACE);    			    
	  	    		context.drawRect(x,aY,x+r.iCornerRadius,aY+r.iCornerRadius,drawPaint);        
				}
	  	    
			    if (!r.iIsBottomLeft)
				{
	  	    		int y=aY+r.iHeight-r.iCornerRadius;
	  	    	
	  	    		context.clipRect(aX,y,aX+r.iCornerRadius,y+r.iCornerRadius,Region.Op.REPLACE);    			    
	  	    		context.drawRect(aX,y,aX+r.iCornerRadius,y+r.iCornerRadius,drawPaint);        
				}
	  	    
	  	    	if (!r.iIsBottomRight)
	  	    	{
		  	    	int x=aX+r.iWidth-r.iCornerRadius;
	  	    		int y=aY+r.iHeight-r.iCornerRadius;
	  	      		context.clipRect(x,y,x+r.iCornerRadius,y+r.iCornerRadius,Region.Op.REPLACE);    			    
	  	      		context.drawRect(x,y,x+r.iCornerRadius,y+r.iCornerRadius,drawPaint);        
				}
	  	    
				context.clipRect(clip.iX,clip.iY,clip.iX+clip.iWidth,clip.iY+clip.iHeight,Region.Op.REPLACE);
	  	     
		   	} catch(Exception e)
	  	  	{
	  	  		done=false;
	  	  	} finally
	  	  	{
	  	  		if (clip != null)
	  	  		{
	  	  			MainPool.returnRectangle(clip);
	  	  		}
	  	  	}	
		}
		
		drawPaint.setColor(mainColor);	
		
		return done;
	}
	
	@Override
	protected void logMessage(String message) 
	{
		Controller.logMessage(this.getClass().getName(),message);
	}
	
	/**
	 * ORing with 0xff000000 sets the alpha byte to fully opaque and overrides any alpha bits
	 * passed in: 0x336699 becomes 0xff336699.
	 */
	private int convertToARBG(int rgb)
	{
		return (0xff000000 | rgb);
	}
	
	/**
	 * Cached layout for one text payload: its id, paint, wrapped lines, wrap width, line height,
	 * leading, colour, and total height computed as lines*fontHeight + (lines-1)*leading.
	 */
	private static class RawTextPayloadData 
	{
		public int iPayloadId;
		public Paint iTextPaint;
		public String[] iLines;
		public int iMaxWidth;
		public int iFontHeight;
		public int iTotalHeight;
		public int iLeading;
		public int iFontColour;
	}
	
	/**
	 * Builds an anti-aliased paint from the packet: a size of 10, 12 or 14 by font size, with 12
	 * for other values; a serif, monospace or sans-serif face by spacing, with no face for other
	 * values; a bold and/or italic style; and underline. If anything throws, the failure is logged
	 * and only the text size is set.
	 */
	private Paint deriveTextPaint(PUPRawTextPacket textPacket)
	{
		Paint textPaint=null;
		int style=Typeface.NORMAL;
		Typeface face=null;
		float size=12;
		
		try
		{
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setStyle(Style.FILL_AND_STROKE);
		
			switch (textPacket.iFontSize)
			{
			   case ClientEnumerations.FONT_SIZE_MEDIUM : size=12; break;
			   case ClientEnumerations.FONT_SIZE_SMALL : size=10; break;
			   case ClientEnumerations.FONT_SIZE_LARGE : size=14; break;
			}
		 
			textPaint.setTextSize(size);
		 
			switch (textPacket.iFontSpacing)
			{
			   case ClientEnumerations.FONT_SPACING_SYSTEM : face=Typeface.SERIF; break;
			   case ClientEnumerations.FONT_SPACING_MONOSPACED : face=Typeface.MONOSPACE; break;
			   case ClientEnumerations.FONT_SPACING_PROPORTIONAL : face=Typeface.SANS_SERIF; break;
			}
		 
			if (textPacket.iIsUnderlined)
			{
			   textPaint.setUnderlineText(true);
			}
		 
			if (textPacket.iIsBold)
			{
			   if (textPacket.iIsItalic)
			   {
				   style=Typeface.BOLD_ITALIC;
			   } else 
			   {
				   style=Typeface.BOLD;
			   }
			} else if (textPacket.iIsItalic)
			{
			   if (textPacket.iIsBold)
			   {
			   	  style=Typeface.BOLD;
			   } else
			   {
				   style=Typeface.ITALIC;
			   }
			}
			
			Typeface typeFace=Typeface.create(face,style);
			textPaint.setTypeface(typeFace);
		}catch(Exception e)
		{
		   logMessage("Failed derive font - using plain styled");
		   textPaint.setTextSize(size);
		}
		
		return textPaint;
	}
}
