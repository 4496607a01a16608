/*
 * Tracks vertical scrolling of one scroll area on the client. onScrollArea builds a viewport at
 * the given client co-ordinates and a virtual page at origin 0,0, and onScrollBar records where
 * the thumb sits. onScrollUp and onScrollDown then shift virtualPage.iY by one step at a time,
 * where zero or a negative value is how far the page has slid up past the viewport top, and they
 * move the thumb to match. resizeVirtualPage can fix the page height later, and baseReset returns
 * everything to the uninitialised state, with -1 marking co-ordinates not yet known.
 */
package net.belralia.client;

public abstract class BaseScrollManager
{
    /**
     * Used both as a right shift in onScrollArea, halving the viewport height to make a step, and
     * as a divisor of the step in the scroll methods, where a value of 1 leaves the step
     * unchanged.
     */
    public static final int scrollAreaDeltaFactor = 1;
    
    protected Rectangle viewPort;
    protected Rectangle virtualPage;
    protected ScrollArea currentScrollArea;
    protected boolean scrollBarIsUninitialised;
    protected int lastThumbHeight = -1;
    protected boolean useClientSideScrolling;

    /**
     * The cc fields are in client co-ordinates, whereas virtualPage.iY is an offset relative to
     * the viewport top; -1 means not yet set.
     */
    protected int ccViewPortX = -1;
    protected int ccViewPortY = -1;
    protected int ccViewPortBase = -1;
    protected int ccThumbX = -1;
    protected int ccThumbY = -1;

    /**
     * Pixels the thumb moves per scroll step; it stays 0 until an area that needs a scroll bar is
     * set up, so the thumb does not move before then.
     */
    protected int thumbDelta = 0;

    protected abstract void logMessage(String msg);
    protected abstract void scrollThumbDown();
    
    public boolean usingClientSideScrolling()
    {
	return useClientSideScrolling;
    }

    public void setUseClientSideScrolling(boolean useClientSideScrolling)
    {
    	this.useClientSideScrolling = useClientSideScrolling;
    }

    public int getVirtualPageX()
    {
    	return virtualPage.iX;
    }

    public int getVirtualPageY()
    {
    	return virtualPage.iY;
    }

    public boolean requiresScrollBar()
    {
		return currentScrollArea != null ? currentScrollArea.requiresScrollBar() : false;
    }

    public int getThumbX()
    {
    	return ccThumbX;
    }

    public int getThumbY()
    {
    	return ccThumbY;
    }

    public Rectangle getViewPort()
    {
    	return viewPort;
    }
    
    public Rectangle getVirtualPage()
    {
    	return virtualPage;
    }
    	
    public boolean scrollAreaIsUninitialised()
    {
    	return (currentScrollArea == null);
    }

    public boolean scrollBarIsUninitialised()
    {
    	return scrollBarIsUninitialised;
    }

    /**
     * Also turns client-side scrolling off, and because the area is cleared, the next onScrollArea
     * call rebuilds everything even for the same area id.
     */
    public void baseReset()
    {
	currentScrollArea = null;
	viewPort = null;
	virtualPage = null;

	useClientSideScrolling = false;

	scrollBarIsUninitialised = true;
	
	thumbDelta = 0;

	ccThumbX = -1;
	ccThumbY = -1;
	ccViewPortX = -1;
	ccViewPortY = -1;
	ccViewPortBase = -1;
    }

    public void onScrollBar(int ccX, int ccY, ScrollBar scrollBar)
    {
    	// Server sends the pc base co-ordinates of the thumb
    	// so we save these in CC space
		ccThumbX = ccX;
		// The thumb position arrives relative to the area, so adding ccY puts it in client space;
		// e.g. ccY 40 and iThumbPos 10 give 50.
		ccThumbY = scrollBar.iThumbPos + ccY;
		
		scrollBarIsUninitialised = false;
    }

    public void onScrollArea(int ccX, int ccY, ScrollArea scrollArea)
    {
	    // init the ScrollAreaRegion
	    if (currentScrollArea == null || currentScrollArea.getId() != scrollArea.getId())
	    {
	    	currentScrollArea = scrollArea;

			viewPort = new Rectangle();
			viewPort.initialise(ccX, ccY, currentScrollArea.iWidth, currentScrollArea.iHeight);
			ccViewPortX = ccX;
			ccViewPortY = ccY;
			// Client-space bottom edge of the viewport, e.g. ccY 40 plus height 200 gives 240.
			ccViewPortBase = ccViewPortY + currentScrollArea.iHeight;
	
			virtualPage = new Rectangle();
	
			int vPageWidth;
			int vPageHeight;
	
			if (currentScrollArea.iVirtualHeight == 0)
			{
			    // Virtual height set to 0 implies that the scroll area children 
			    // are of unknown (variable) height
			    // In this case, we start with a default value for virtual page height (initial viewport height)
			    // and alter this as necessary later
			    currentScrollArea.iHasVariableHeightChildren = true;
			    currentScrollArea.iHeightFinalised = false;
			
			    // With scrollAreaDeltaFactor at 1 this is half the viewport height, e.g. a height
			    // of 200 gives a step of 100.
			    currentScrollArea.iVStepSize = currentScrollArea.iHeight >> scrollAreaDeltaFactor;
	
			    vPageWidth = currentScrollArea.iVirtualWidth;
			    vPageHeight = currentScrollArea.iHeight;
	
			    logMessage("ScrollArea has variable height children; scoll delta = " + currentScrollArea.iVStepSize);
			}
			else
			{
			    currentScrollArea.iHasVariableHeightChildren = false;
			    currentScrollArea.iHeightFinalised = true;
	
			    vPageWidth = currentScrollArea.iVirtualWidth;
			    vPageHeight = currentScrollArea.iVirtualHeight;
	
			    logMessage("ScrollArea height is fixed");
			}
	
			virtualPage.initialise(0, 0, vPageWidth, vPageHeight);
			
			if (currentScrollArea.requiresScrollBar())
			{
				thumbDelta = calculateThumbScrollDeltaByPixels(currentScrollArea);	    
		    }
	    	logMessage("ScrollArea viewport : " + viewPort.toString());
	    	logMessage("ScrollArea vPage : " + virtualPage.toString());
	    }
	
	    // Switch to client-side scrolling
	    useClientSideScrolling = true;
    }
    
    public void resizeVirtualPage(int newVirtualPageHeight)
    {
	    // May be called several times for variable height areas
	
	    if (currentScrollArea != null)
	    {
	    	// Marks the height as final, so calculateScrollAreaThumbSize stops using its
	    	// provisional size; nothing happens before an area has been set.
	    	currentScrollArea.iVirtualHeight = newVirtualPageHeight;
	    	virtualPage.iHeight = newVirtualPageHeight;
			currentScrollArea.iHeightFinalised = true;
	
		    if (currentScrollArea.requiresScrollBar())
			{
				thumbDelta = calculateThumbScrollDeltaByPixels(currentScrollArea);
		    }
	    	logMessage("ScrollArea variable height finalised at " + virtualPage.iHeight);
	    }
    }

    public boolean onScrollUp()
    {
		boolean scrolled = false;
		
		// onScrollUp and onScrollDown read currentScrollArea and virtualPage without a null check,
		// so onScrollArea must run first; only mode 0 scrolls, and any other mode returns false.
		int areaDelta = currentScrollArea.iVStepSize / scrollAreaDeltaFactor;
		
		switch (currentScrollArea.iMode)
	    {
	    	case 0:
			
				// The page top is above the viewport top. E.g. iY -150 with a step of 100 goes to
				// -50 and the thumb moves up by thumbDelta; a further step would reach 50, so iY
				// is clamped to 0 and the thumb snaps to the viewport top.
				if (virtualPage.iY < 0)
					{
					virtualPage.iY += areaDelta;
					if (virtualPage.iY > 0)
					{
					    virtualPage.iY = 0;
					    ccThumbY = ccViewPortY;
					}
					else
					{
					    ccThumbY -= thumbDelta;
					    if (ccThumbY < ccViewPortY)
					    {
							ccThumbY = ccViewPortY;
					    }
					}
		
					scrolled = true;
				}
				break;
	    }
		return scrolled;
	}

    public boolean onScrollDown()
    {
		boolean scrolled = false;
	
		int areaDelta = currentScrollArea.iVStepSize / scrollAreaDeltaFactor;
	
		switch (currentScrollArea.iMode)
		{
		    case 0:
				// In page space the viewport spans 0 to its height, so its height is its bottom
				// edge.
				int pcViewPortBase = viewPort.iHeight;
		
				// Scrolls only while the page bottom lies below the viewport bottom. E.g. viewport
				// 200, page height 500 and iY -250 give a page bottom of 250; a step of 100 makes
				// iY -350 and the bottom 150, so iY is clamped to 200 - 500 = -300.
				if (pcViewPortBase < virtualPage.iY + virtualPage.iHeight)
				{
				    virtualPage.iY -= areaDelta;
				    if (virtualPage.iY + virtualPage.iHeight < pcViewPortBase)
				    {
						virtualPage.iY = pcViewPortBase - virtualPage.iHeight;
				    }
				
				    // Moving the thumb is left to the subclass.
				    scrollThumbDown();
				
				    scrolled = true;
				}
				break;
		}
	
		return scrolled;
	}

    private int calculateThumbScrollDeltaByPixels(ScrollArea scrollArea)
    {
	int scrollDelta;
	if (scrollArea.iVirtualHeight != 0)
	{
	    // Scales the page step to the thumb track: height 200, step 100 and virtual height 800
	    // give 25 pixels; the product is taken in int before the float division, and the result is
	    // truncated.
	    scrollDelta = (int) (((float) (scrollArea.iHeight * scrollArea.iVStepSize) / scrollArea.iVirtualHeight));
	}
	else
	{
	    scrollDelta = scrollArea.iVStepSize;
	}
	
	return scrollDelta;
    }


    public int calculateScrollAreaThumbSize(ScrollBar scrollBar, ScrollArea scrollArea)
    {
	int thumbSize;
	// The thumb length shows the visible share of the page: height 200 and virtual height 800 give
	// 200*200/800 = 50; while the height is unknown or not final it is a fifth of the viewport, 40
	// for 200.
	if (scrollArea.iVirtualHeight != 0 && scrollArea.iHeightFinalised)
	{
	    thumbSize = (int) (((float) (scrollArea.iHeight * scrollArea.iHeight) / scrollArea.iVirtualHeight));
	}
	else
	{
	    // provisional value
	    thumbSize = (int) (scrollArea.iHeight * 0.2);
	}
	
	return thumbSize;
    }

}
