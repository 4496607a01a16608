package net.belralia.client;

import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public abstract class BaseRenderer
{
    protected Impression         currentImpression;
    protected Controller         controller;
    protected ImpressionManager  impressionManager;
    protected IMainCanvas        mainCanvas;

    protected static final int   RAW_TEXT_MAX_CACHE_SIZE = 5;
    protected static final int   RAW_TEXT_MISSING_GAP = 10;
    protected static final int   RAW_TEXT_HORIZONTAL_MARGIN = 0;
    protected static final int   RAW_TEXT_VERTICAL_MARGIN = 0;
    protected int                imageCacheInsertionPointer = -1;

    protected int                brokenImageWidth;
    protected int                brokenImageHeight;
    protected SegmentBase        popUpSegment;

    // Local cache of recently used images, filled round-robin
    protected Img[]              localImageCache2;

    protected ADTStack           clipStack;
    protected Rectangle          impressionViewPort;
    protected boolean            sessionFirstRenderAchieved;
    protected BaseScrollManager  baseScrollManager;

    /**
     * Constructor.
     */
    public BaseRenderer(Controller controller, ImpressionManager impressionManager, IMainCanvas mainCanvas)
    {
        this.controller = controller;
        this.impressionManager = impressionManager;
        this.mainCanvas = mainCanvas;

        // Initial capacity 10 for nested clips: the scroll area, then the scroll bar or segment
        // clip within it.
        clipStack = new ADTStack(10);

        localImageCache2 = new Img[AppParameters.LOCAL_IMAGE_CACHE_SIZE];

        // The viewport starts as the full canvas at the origin. onSizeChanged resets it to the
        // same shape.
        int width = mainCanvas.getWidth();
        int height = mainCanvas.getHeight();
        impressionViewPort = new Rectangle();
        impressionViewPort.initialise(0, 0, width, height);

        // the flag which indicates if a render has been achieved
        // this applies to an entire BiNu session, and gets reset when the session starts
        sessionFirstRenderAchieved = false;
    }

    public abstract void reset();

    public synchronized void onSessionStart()
    {
        sessionFirstRenderAchieved = false;
    }

    protected synchronized void baseReset()
    {
        // The cache, pointer and clip stack are cleared together, so no cached image or clip
        // outlives an impression.
        Utilities.resetArray(localImageCache2);
        // -1 makes the next insert start at slot 0.
        imageCacheInsertionPointer = -1;

        currentImpression = null;
        popUpSegment = null;

        clipStack.reset();
    }

    public void onSizeChanged(int width, int height)
    {
        impressionViewPort.initialise(0, 0, width, height);
    }

    protected abstract void setupViewPort(Rectangle viewPort);

    /**
     * reset() runs first so resources tied to the old impression are released before the new one
     * is set.
     */
    public synchronized void onNewImpression(Impression newImpression)
    {
        // before changing impression, ensure resources are reset
        reset();

        this.currentImpression = newImpression;

        // A garbage collection is requested right after dropping the previous impression's
        // resources.
        System.gc();
    }

    public synchronized void openPopUp(SegmentBase popUpSegment)
    {
        this.popUpSegment = popUpSegment;
    }

    public synchronized void closePopUp()
    {
        popUpSegment = null;
    }

    public boolean onScrollUp()
    {
        boolean scroll = false;
        // Server-side scrolling reports no scroll and leaves the view unchanged.
        if (baseScrollManager.usingClientSideScrolling())
        {
            // Runs exactly once, so only the last call's result is returned.
            for (int i=0; i<1; i++)
            {
                scroll = baseScrollManager.onScrollUp();
            }
            return scroll;
        }

        return scroll;
    }

    public boolean onScrollDown()
    {
        boolean scroll = false;
        if (baseScrollManager.usingClientSideScrolling())
        {
            for (int i=0; i<1; i++)
            {
                scroll = baseScrollManager.onScrollDown();
            }
            return scroll;
        }

        return scroll;
    }

    /**
     * Main drawing method - called on a repaint request.
     */
    protected synchronized void drawMain() throws BiNuException, Exception, OutOfMemoryError
    {
        SegmentBase segment;
        SegmentBase refSegment;
        Rectangle viewPort;
        int ccSegmentX;                           // complete co-ordinate of a segment
        int ccSegmentY;
        int ccLastSegX;                           // complete co-ordinate of the most recent segment which has been drawn to the main canvas
        int ccLastSegBase;
        int ccCanvasOriginX;                      // complete co-ordinate of the main canvas origin
        int ccCanvasOriginY;
        int segmentHeight[];
        int segX;
        int segY;
        boolean positionIsRelative;
        int segmentId;
        int segmentType;
        ReplaceableSegment rSegment;
        int rSegId;

        if (currentImpression != null)
        {
            // The impression may be larger than the screen - the view port defines the portion of the impression to be displayed
            viewPort = impressionViewPort;

            // Allows a subclass to modify the view port
            setupViewPort(viewPort);

            // Get the meta data which defines how the segments are combined to make up the impression
            // There may be scroll areas, replaceable areas, etc...
            // This meta data is in the form
            // <type> <id> <rel/abs> <x> <y>
            int[] segMetaInfo = currentImpression.getSegmentInfo();

            ccCanvasOriginX = viewPort.iX;
            ccCanvasOriginY = viewPort.iY;
            ccLastSegX = 0;
            ccLastSegBase = 0;
            boolean allSegmentsRendered = true;
            // A single-element array serves as an out-parameter that drawSegment uses to report
            // the drawn height.
            segmentHeight = new int[1];

            // Render the segments
            try
            {
                // The metadata is a flat array of 5-int records: type, id, rel/abs flag, x, y.
                for (int i=0; i < segMetaInfo.length; i+=5)
                {
                    // All segments are processed - if there is a problem rendering one, then the current frame will
                    // be finished off later
                    boolean segmentRendered = true;

                    // get meta data for the current segment
                    segmentType = segMetaInfo[i];
                    segmentId = segMetaInfo[i+1];
                    positionIsRelative = (segMetaInfo[i+2] == 1);
                    segX = segMetaInfo[i+3];
                    segY = segMetaInfo[i+4];

                    // Determine the segment's absolute position on the main canvas
                    // We work in complete co-ordinates, which are defined relative to the main canvas top left corner of the screen.

                    // Segment positions can be either relative to the previous segment (rpos) or relative to the main canvas origin
                    if (positionIsRelative)
                    {
                        // A relative position is measured from the left of the last drawn segment
                        // and from its bottom edge. For example, a last segment at y 40 with
                        // height 30 plus segY 5 gives y 75.
                        ccSegmentX = ccLastSegX + segX;
                        ccSegmentY = ccLastSegBase + segY;
                    }
                    else
                    {
                        // The viewport origin is added to absolute positions, so a subclass that
                        // moves the viewport in setupViewPort scrolls the whole impression.
                        ccSegmentX = ccCanvasOriginX + segX;
                        ccSegmentY = ccCanvasOriginY + segY;
                    }

                    // Retrieve the segment definition from the impression manager
                    segment = impressionManager.getSegment(segmentId);
                    if (segment != null)
                    {
                        // Record the segment context
                        segment.iContextType = segmentType;

                        switch (segmentType)
                        {
                            case ClientEnumerations.SEGMENT_DISPLAY:
                                // static segment
                                switch (segment.iType)
                                {
                                    case ClientEnumerations.COMPONENT_DISPLAY_SEG:
                                    case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
                                        segmentRendered = drawSegment(ccSegmentX, ccSegmentY, segment, segmentHeight, impressionViewPort, true);
                                        ccLastSegX = ccSegmentX;
                                        // Only drawn segments update the relative anchor. Scroll
                                        // areas and bars do not move it.
                                        ccLastSegBase = ccSegmentY + segmentHeight[0];
                                        break;

                                    case ClientEnumerations.COMPONENT_SCROLL_AREA:
                                        // scroll area - its child segments are drawn in virtual canvas co-ordinates,
                                        // whilst the clipping uses complete co-ordinates
                                        ScrollArea scrollArea = (ScrollArea)segment;
                                        boolean scrollAreaRendered = drawScrollArea(ccSegmentX, ccSegmentY, scrollArea);
                                        if (!scrollAreaRendered)
                                        {
                                            segmentRendered = false;
                                        }
                                        break;

                                    case ClientEnumerations.COMPONENT_SCROLL_BAR:
                                        // scroll bar
                                        ScrollBar scrollBar = (ScrollBar)segment;
                                        boolean scrollBarRendered = drawScrollBar(ccSegmentX, ccSegmentY, scrollBar.iThumbSize, scrollBar);
                                        if (!scrollBarRendered)
                                        {
                                            segmentRendered = false;
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case ClientEnumerations.SEGMENT_REPLACEABLE:
                                // replaceable segment
                                logMessage("drawMain : processing Replaceable segment (id = " + segmentId + ")");
                                switch (segment.iType)
                                {
                                    case ClientEnumerations.COMPONENT_REPLACEMENT:

                                        rSegment = (ReplaceableSegment)segment;

                                        if (!rSegment.isValid)
                                        {
                                            logMessage("drawMain : replacement segment is invalid - requesting a new one");
                                            impressionManager.requestReplaceableSegment(rSegment.iId);
                                        }
                                        else
                                        {
                                            rSegId = rSegment.iReplacementSegId;
                                            logMessage("drawMain : replacement segment is valid id " + rSegId);

                                            // The replacable segment is currently valid - however the new segment ref may not yet have been retrieved
                                            refSegment = impressionManager.getSegment(rSegId);
                                            if (refSegment != null)
                                            {
                                                // A replacement segment's result is not counted in
                                                // allSegmentsRendered. Only static segments (type 0)
                                                // are tracked.
                                                drawSegment(ccSegmentX, ccSegmentY, refSegment, segmentHeight, impressionViewPort, true);
                                                ccLastSegX = ccSegmentX;
                                                ccLastSegBase = ccSegmentY + segmentHeight[0];
                                            }
                                            else
                                            {
                                                logMessage("drawMain : replacement segment not found - requesting");
                                                impressionManager.requestReplaceableSegment(rSegId);
                                            }
                                        }
                                        break;

                                    default:
                                        logMessage("drawMain : WARNING : SEGMENT_REPLACEABLE segment meta data type not valid : " + segment.iType);
                                        break;
                                }
                                break;

                            case ClientEnumerations.SEGMENT_APPLICATION_DEFFERRED:
                                // application deferred segment
                                logMessage("drawMain : WARNING : received SEGMENT_APPLICATION_DEFFERRED -  no action to do here");
                                break;

                            default:
                                break;
                        }

                        // Track whether all static segments were completely rendered
                        if (segmentType == 0)
                        {
                            if (!segmentRendered)
                            {
                                allSegmentsRendered = false;
                            }
                        }
                    }
                }
            }
            catch(OutOfMemoryError oom)
            {
                throw oom;
            }
            catch (Exception e)
            {
                throw e;
            }

            // Render the impression geometry
            if (currentImpression.hasGeometryDefinition())
            {
                InteractionModel interactionModel = controller.getImpressionInteractionModel();
                // Geometry is drawn after all segments, so it sits on top of them.
                drawGeometry(impressionViewPort.iX, impressionViewPort.iY, impressionViewPort, interactionModel);
            }

            if (allSegmentsRendered)
            {
                logMessage("drawMain : all segments rendered successfully ***");
                // controller.onFirstRenderAchieved fires at most once per session. onSessionStart
                // clears the flag to re-arm it.
                if (!(sessionFirstRenderAchieved))
                {
                    sessionFirstRenderAchieved = true;
                    controller.onFirstRenderAchieved();
                    logMessage("drawMain : first render achieved");
                }
            }
        }
    }

    /**
     * Draw a scroll area
     */
    private synchronized boolean drawScrollArea(int ccScrollAreaOriginX, int ccScrollAreaOriginY, ScrollArea scrollArea) throws BiNuException, Exception, OutOfMemoryError
    {
        try
        {
            boolean done = true;

            // The ScrollArea can hold sub segments that have a variable height
            // If it does have such a segment, and the height is not yet finalised, calculate the virtual page's height
            boolean calcVirtualHeight;
            int totalChildHeight = 0;

            if (scrollArea.iHasVariableHeightChildren && !(scrollArea.iHeightFinalised))
            {
                calcVirtualHeight = true;
            }
            else
            {
                calcVirtualHeight = false;
            }

            int ccSegmentX;                           // complete co-ordinate of a segment
            int ccSegmentY;
            int ccLastSegX = ccScrollAreaOriginX;     // complete co-ordinate of the most recent segment to be drawn to the canvas
            int ccLastSegBase = ccScrollAreaOriginY;
            boolean segmentRendered;
            int segmentHeight[];
            int scrollSegType;
            int scrollSegId;
            int segX;
            int segY;
            boolean positionIsRelative;
            ScrollBar scrollBar;
            SegmentBase segment;
            int scrollSegments[];
            int thumbSize;

            // The top left corner of the scroll area is at coordinate (ccScrollAreaOriginX, ccScrollAreaOriginY)
            // From this, the segments that the scroll area contain are drawn.
            // The current canvas clip is set to the scroll area's view port, and the segments other than
            // scroll bars are drawn at their complete co-ordinates offset by the virtual page position.
            //
            // complete co-ordinate - relative to the canvas origin, ie the top left corner of the physical screen
            //    - used for clipping
            //    - used for positioning scroll bars
            //
            // virtual canvas co-ordinate - complete co-ordinate offset by the virtual page position
            //    - used for drawing scroll area segments - allows the scroll area to be larger than the screen
            try
            {
                // The scroll manager captures the scroll area's origin only on the first draw.
                // Later draws reuse that state even if the origin moves.
                if (baseScrollManager.scrollAreaIsUninitialised())
                {
                    baseScrollManager.onScrollArea(ccScrollAreaOriginX, ccScrollAreaOriginY, scrollArea);
                }

                // Get the viewport of the virtual page and clip to it
                Rectangle viewPort = baseScrollManager.getViewPort();
                // Every path from here on reaches popClip in the finally block, keeping the clip
                // stack balanced. An exception thrown before this push would still pop.
                pushAndSetClip(viewPort);

                // Loop through the segments which are part of the ScrollArea, drawing each
                scrollSegments = scrollArea.iSegs;
                for (int i = 0; i < scrollSegments.length; i += 5)
                {
                    segmentRendered = false;

                    // get meta data for the current segment
                    scrollSegType = scrollSegments[i];
                    scrollSegId = scrollSegments[i+1];
                    positionIsRelative = (scrollSegments[i+2] == 1);
                    segX = scrollSegments[i+3];
                    segY = scrollSegments[i+4];

                    // Get the required segment - it may be a scroll bar
                    segment = impressionManager.getSegment(scrollSegId);

                    if (segment != null)
                    {
                        // record its type
                        segment.iContextType = scrollSegType;

                        // Determine the segment's actual position on the main canvas
                        // Segment positions can be either relative to the previous segment (rpos) or relative to the scroll area bounds
                        if (positionIsRelative)
                        {
                            ccSegmentX = ccLastSegX + segX;
                            ccSegmentY = ccLastSegBase + segY;
                        }
                        else
                        {
                            ccSegmentX = ccScrollAreaOriginX + segX;
                            ccSegmentY = ccScrollAreaOriginY + segY;
                        }

                        logMessage("ScrollArea : " + Utilities.buildSegmentData(segment,scrollSegType,positionIsRelative,segX,segY,ccSegmentX,ccSegmentY));

                        // Draw only static segments
                        if (scrollSegType == 0)
                        {
                            if (segment instanceof ScrollBar)
                            {
                                scrollBar = (ScrollBar)segment;

                                // Scroll bars inside a scroll area are placed in complete
                                // coordinates, so they do not move with the content.
                                thumbSize = baseScrollManager.calculateScrollAreaThumbSize(scrollBar, scrollArea);

                                segmentRendered = drawScrollBar(ccSegmentX, ccSegmentY, thumbSize, scrollBar);
                            }
                            else
                            {
                                // Scroll content is drawn in virtual coordinates offset by the
                                // page position, while the relative anchor below stays in complete
                                // coordinates.
                                int vcSegmentX = ccSegmentX + baseScrollManager.getVirtualPageX();
                                int vcSegmentY = ccSegmentY + baseScrollManager.getVirtualPageY();

                                segmentHeight = new int[1];
                                segmentRendered = drawSegment(vcSegmentX, vcSegmentY, segment, segmentHeight, viewPort, false);
                                ccLastSegX = ccSegmentX;
                            	ccLastSegBase = ccSegmentY + segmentHeight[0];
                                totalChildHeight += segmentHeight[0];
                            }
                        }

                        // There was a problem rendering the segment - the current render should be finished off later
                        if ((!segmentRendered) || (!(segment.iHeightFinalised)))
                        {
                            done = false;
                        }
                    }
                }

                if (done)
                {
                    // The virtual page is resized only once all children are final, so the summed
                    // height is complete. That sum counts child heights only and ignores relative
                    // y offsets.
                    if (calcVirtualHeight)
                    {
                        baseScrollManager.resizeVirtualPage(totalChildHeight);
                        // The screen is refreshed after the resize because the scroll geometry
                        // changed.
                        mainCanvas.updateScreen();
                    }
                }

                return done;
            }
            catch (OutOfMemoryError oom)
            {
                throw oom;
            }
            catch (BiNuException be)
            {
                throw be;
            }
            catch (Exception e)
            {
                logMessage("drawScrollArea exception : " + e.getClass().getName());
                throw e;
            }
            finally
            {
                popClip();
            }
        }
        catch (Exception e)
        {
            // if an exception is caught, then it must be rethrown to be handled by the client render loop
            throw e;
        }
    }

    /**
     * Method to draw a scroll bar
     */
    private synchronized boolean drawScrollBar(int ccScrollBarX, int ccScrollBarY, int thumbSize, ScrollBar scrollBar) throws BiNuException, Exception
    {
        boolean done = true;
        Rectangle scrollBarClip = null;
        try
        {
            // Set the clip area to prevent drawing over parts of the impression that it is not supposed to
            scrollBarClip = MainPool.getRectangle();
            scrollBarClip.initialise(ccScrollBarX, ccScrollBarY, scrollBar.iWidth, scrollBar.iHeight);
            pushAndSetClip(scrollBarClip);

            if (baseScrollManager.scrollBarIsUninitialised())
            {
                baseScrollManager.onScrollBar(ccScrollBarX, ccScrollBarY, scrollBar);
            }

            // The first raw packet holds the scroll bar rectangle
            PUPRawPacket rectRawPacket = scrollBar.getRawPackets()[0];
            PUPRectPacket rectPkt = (PUPRectPacket)rectRawPacket.inflate();
            Rectangle scrollRect = rectPkt.iRects[0];

            int x = scrollRect.iX + ccScrollBarX;
            int y = scrollRect.iY + ccScrollBarY;

            boolean rectangleRendered = drawRect(x, y, scrollRect);
            if (!rectangleRendered)
            {
                done = false;
            }
            // The inflated rectangle packet appears to be the shared pooled instance, so it is
            // reset after use.
            MainPool.rectPacket.reset();

            drawThumb(thumbSize, scrollBar);
            return done;
        }
        catch (Exception e)
        {
            logMessage("drawScrollBar exception : " + e.getClass().getName());
            throw e;
        }
        finally
        {
            popClip();
            // The clip rectangle goes back to the pool in finally. It can be null if getRectangle
            // threw first.
            MainPool.returnRectangle(scrollBarClip);
        }
    }
    
	protected abstract void drawThumb(int thumbSize, ScrollBar scrollBar) throws Exception;

	/**
	 * Draw segment from it's raw packets
	 */
	private synchronized boolean drawSegment(int segX, int segY, SegmentBase segment, int segmentHeight[], Rectangle viewPort, boolean useSegmentClip) throws Exception, OutOfMemoryError
    {
	    try
		{
	        boolean done = true;

            // Determine if the segment is to be drawn
            boolean renderSegment = true;

            // renderSegment is always true here, so this branch never runs.
            if (!renderSegment)
			{
			    logMessage("Not rendering segment id " + segment.iId + " ");
			}
			else
			{
			    // Instance of a dictionary packet - if no dictionary is used or found then this will be null
			    PUPDictPacket dictionary = null;

	            // Segments which use a dictionary can only be drawn once that dictionary is available
	            if (segment.usesDictionary())
	            {
	                int dictionaryId;
	                dictionaryId = segment.getDictionaryId();
                    dictionary = impressionManager.getDictionary(dictionaryId);

	                // Without its dictionary the segment is skipped entirely and reported not
	                // done. segmentHeight is left unchanged, so any relative anchor taken from it
	                // reuses the previous value.
	                if (dictionary == null)
	                {
	                    done = false;
	                    logMessage("Segment id " + segment.iId + " needs missing dictionary id " + dictionaryId);
	                }
	            }

	            if (done)
	            {
		            // Variable to track the height of the segment after rendering - used for e.g. relative positioning and scroll area virtual height
		            segmentHeight[0] = segment.iHeight;
		            boolean usingSegmentClip;

		            // A zero-height segment is drawn without its own clip, because a zero-height
		            // clip would hide everything.
		            if ((segment.iHeight == 0) || (!useSegmentClip))
		            {
		                usingSegmentClip = false;
		            }
		            else
		            {
		                usingSegmentClip = true;
		            }

		            // Variables used in drawing
		            Rectangle segmentClip = null;

		            // Set the clip area to prevent drawing over parts of the impression that it is not supposed to
		            // A segment clip is only used if the segment has a height and the caller asked for it
		            try
		            {
			            if (usingSegmentClip)
			            {
			                segmentClip = MainPool.getRectangle();
			                // The clip spans the full canvas width from segX, bounding only the
			                // vertical extent of the segment.
			                segmentClip.initialise(segX, segY, mainCanvas.getWidth(), segment.iHeight);
			                pushAndSetClip(segmentClip);
			            }

			            PUPTxtSeqAttrsPacket txtSeqAttrs = null;
                        PUPRawPacket rawPacket;
			            PUPRawPacket[] packets = segment.getRawPackets();

			            // For each raw packet, inflate it and render it according to its sub type
			            for (int p=0; p<packets.length; p++)
			            {
			                rawPacket = packets[p];

			                switch (rawPacket.iSubType)
			                {
			                    case PUPPacket.ARTIFACT_IMAGE_SEQ:
			                        // image sequence
			                        // done stays false once any packet of the segment fails
			                        done = drawImageSequence(segX, segY, segment, rawPacket) && done;
                                    break;

			                    case PUPPacket.ARTIFACT_RECTANGLE:
			                        // rectangles
                                    done = drawRectangle(segX, segY, segment, rawPacket) && done;
                                    break;

			                    case PUPPacket.ARTIFACT_GLYPH_SEQ:
			                        // text sequence
                                    done = drawTextSequence(segX, segY, segment, rawPacket, txtSeqAttrs, dictionary) && done;
                                    break;

			                    // The attributes must come before the text sequences in the packet
			                    // array. A text sequence seen earlier gets null attributes and
			                    // reports not rendered.
			                    case PUPPacket.ARTIFACT_GLYPH_SEQ_ATTRS:
			                        // text sequence attributes, used by the following text sequences
			                        txtSeqAttrs = (PUPTxtSeqAttrsPacket)rawPacket.inflate();
                                    // An attributes packet draws nothing and leaves done as it is.
                                    break;

			                    case PUPPacket.ARTIFACT_RAW_TEXT_SEQ:
			                        // raw text sequence
			                        int[] renderedHeight = new int[1];
			                        PUPRawTextPacket textPacket = (PUPRawTextPacket)rawPacket.inflate();

			                        done = drawRawTextSequence(segX, segY, segment, renderedHeight, textPacket) && done;

			                        if (renderedHeight[0] != 0)
			                        {
			                            // The segment height becomes the packet's y offset plus
			                            // the height of the text actually drawn, overriding
			                            // segment.iHeight. For example, iY 20 with 45 rendered
			                            // gives 65. A rendered height of 0 leaves the declared
			                            // height in place.
			                            segmentHeight[0] = textPacket.iY + renderedHeight[0];
			                        }
			                        break;

			                    default:
			                        break;
			                }
			            }
		            }
		            catch (Exception e)
		            {
		                logMessage("drawSegment exception : " + e.getClass().getName());
		                throw e;
		            }
		            finally
		            {
		                if (usingSegmentClip)
		                {
		                    popClip();
		                    MainPool.returnRectangle(segmentClip);
		                }
		            }
	            }
			}

			return done;
		}
		catch (Exception e)
		{
		    // if an exception is caught, then it must be rethrown to be handled by the client render loop
		    logMessage("drawSegment exception : " + e.getClass().getName());
			throw e;
		}
    }

    /**
     * Draw a popup.
     */
    protected void drawPopup(SegmentBase segPopup, int[] metaData) throws Exception, OutOfMemoryError
    {
        int segmentHeight[] = null;
        int index;
        Rectangle rPopup = null;
        int ccSegmentX;
        int ccSegmentY;

        try
        {
            index = Utilities.findSegmentIndex(segPopup.iId, metaData);
            if (index != -1)
            {
                // The popup's x and y are read from offsets 2 and 3 after its id index, as laid
                // out by findSegmentIndex's record format.
                ccSegmentX = metaData[index+2];
                ccSegmentY = metaData[index+3];

                rPopup = MainPool.getRectangle();
                rPopup.initialise(ccSegmentX, ccSegmentY, segPopup.iWidth, segPopup.iHeight);

                // Ignore segmentHeight output
                segmentHeight = new int[1];

                // popUpSegment is drawn, but it is placed using segPopup's id and size.
                drawSegment(ccSegmentX, ccSegmentY, popUpSegment, segmentHeight, rPopup, true);

                if (popUpSegment.hasGeometryDefinition())
                {
                    InteractionModel interactionModel = controller.getCurrentInteractionModel();
                    drawGeometry(ccSegmentX, ccSegmentY, rPopup, interactionModel);
                }
            }
        }
        catch (OutOfMemoryError oom)
        {
            throw oom;
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            // Returned in finally. rPopup is still null when the id is not found.
            MainPool.returnRectangle(rPopup);
        }
    }

	/**
	 * Draw a text sequence.
	 */
	private synchronized boolean drawTextSequence(int segX, int segY, SegmentBase segment, PUPRawPacket rawPacket,
	                                              PUPTxtSeqAttrsPacket txtSeqAttrs, PUPDictPacket dictionary) throws Exception, OutOfMemoryError
    {
        boolean done = true;
        PUPTxtSeqPacket txtSeqPkt = null;
        byte[] glyphIndices;
        boolean glyphRendered;
        int glyphId;
        int glyphIndex;
        int x;
        int y;
        int glyphX;
        int kern;
        int i;
        int j;
        Glyph glyph;
        Glyph colouredGlyph;

	    try
		{
			if (dictionary == null)
			{
			    logMessage("WARNING : Text sequence dictionary is null");
			    return false;
			}

			if (txtSeqAttrs == null)
			{
			    logMessage("WARNING : Text sequence attributes is null");
			    return false;
			}

			// The inflated packet is pooled and returned once drawing is finished
			txtSeqPkt = (PUPTxtSeqPacket)rawPacket.inflate();

            // Retrieve the text attributes which are common between sequences
            // These relate the first character's position, and the colour to use
			x = txtSeqAttrs.iX + segX;
			y = txtSeqAttrs.iY + segY;

			// Depending upon whether the sequence is horizontal or vertical, the next text sequence position is set
			if (txtSeqAttrs.iIsHorizontal)
			{
			    // Advances the shared attributes packet, so the next text sequence in the same
			    // segment starts one increment further on. The packet's coordinates are changed in
			    // place, so later sequences depend on the order they are drawn in.
			    txtSeqAttrs.iY += txtSeqAttrs.iIncr;
			}
			else
			{
			    txtSeqAttrs.iX += txtSeqAttrs.iIncr;
			}

			glyphX = 0;

			// The method is:
			//   Retrieve the glyph id from the dictionary
			//   Get the glyph
			//   Modify to required colour
			//   Render
			glyphIndices = txtSeqPkt.iGlyphIndicesBuff.iBytes;

			j = 0;

			for (i = 0; i < txtSeqPkt.iNum; i++)
			{
			    glyphRendered = false;
			    glyph = null;
			    colouredGlyph = null;

			    try
			    {
			        // A glyph index of 255 is followed by a two byte glyph id, otherwise it is a dictionary reference
				    glyphIndex = glyphIndices[j++] & 255;

				    // After masking with 255 the index lies in 0..255, so the -1 test never
				    // matches; only 255 marks an inline id.
				    if ((glyphIndex == 255) || (glyphIndex == -1))
					{
					    // Reads a big-endian 16-bit id from the next two bytes, consuming 3 bytes
					    // in total for this glyph. For example, bytes 0x01 0x2C give id 300.
					    glyphId = glyphIndices[j++] << 8 & 65280;
					    glyphId |= glyphIndices[j++] & 255;
				    }
					else
				    {
                        if (glyphIndex < dictionary.iImgIds.length)
                        {
	                        glyphId = dictionary.iImgIds[glyphIndex];
                        }
					    else
					    {
					        // An index past the end of the dictionary falls back to glyph id 0,
					        // which is then looked up like any other id.
					        glyphId = 0;
					    }
				    }

			        glyph = MainCache.retrieveGlyph(glyphId);
			        if (glyph == null)
			        {
			            // A missing glyph is queued for fetching. Drawing carries on, and the
			            // sequence reports incomplete.
			            impressionManager.addMissingGlyphId(glyphId);
			        }

			        // A colour of 0 draws the glyph uncoloured, as stored.
			        if ( (txtSeqAttrs.iColor != 0) && (glyph != null) )
			        {
			            // retrieveColouredGlyph can internally use object pooling to improve performance
			            colouredGlyph = MainCache.retrieveColouredGlyph(glyph, txtSeqAttrs.iColor);
	                    glyph = colouredGlyph;
			        }

			        if (glyph != null)
					{
						// The kern offset is added before the glyph is drawn, and the glyph width
						// after it.
						kern = txtSeqPkt.calcKern(i);
						glyphX += kern;
						drawRGB(glyph.iData.getInternal(), 0, glyph.iInnerWidth,
						        glyph.iInnerX + (x + glyphX),
						        y + glyph.iInnerY,
						        glyph.iInnerWidth,
						        glyph.iInnerHeight,
						        true);
						glyphX += glyph.getWidth();
						glyphRendered = true;
					}
				}
			    catch(OutOfMemoryError oom)
			    {
			        throw oom;
			    }
			    catch(BiNuException be)
			    {
			        throw be;
			    }
			    finally
			    {
			        // A coloured glyph comes from a pool and is returned after each glyph, so it
			        // is never kept past drawing.
			        if (colouredGlyph != null)
			        {
			            MainPool.returnGlyph(colouredGlyph);
			        }
			    }

			    // Carry on rendering remaining glyphs even if there is a problem
			    if (!glyphRendered)
		        {
		            done = false;
		        }
			}
		}
		catch(Exception e)
		{
		    logMessage("drawTextSequence exception : " + e.getClass().getName());
		    throw e;
		}
	    finally
	    {
	        if (txtSeqPkt != null)
	        {
	            // The pooled text sequence packet is returned on every exit, including the early
	            // null returns, which leave it null.
	            MainPool.returnTxtSeqPacket(txtSeqPkt);
	        }
	    }
	    return done;
    }


	/**
	 * Draw a raw text packet.
	 */
	private synchronized boolean drawRawTextSequence(int segX, int segY, SegmentBase segment, int[] renderedHeight, PUPRawTextPacket textPacket) throws Exception
	{
        try
        {
            boolean done = true;
            int rawSeqSegmentHeight = 0;

            // Record the text box canvas origin
            int textX = textPacket.iX + segX + RAW_TEXT_HORIZONTAL_MARGIN;
            int textStartY = textPacket.iY + segY + RAW_TEXT_VERTICAL_MARGIN;
            int textY = textStartY;

            for (int i= 0; i < textPacket.iPayloadCount; i++)
            {
                int payloadId = textPacket.iPayloadIds[i];

                PUPPayloadPacket textPayload = controller.getPayloadFromModel(payloadId);
                boolean rawTextRendered = false;

                if (textPayload == null)
                {
                    rawTextRendered = false;
                    // A missing payload still reserves a fixed gap, so text below it keeps its
                    // relative position until the payload arrives.
                    textY += RAW_TEXT_MISSING_GAP;
                    rawSeqSegmentHeight += RAW_TEXT_MISSING_GAP;
                    logMessage("RawText payload missing - leaving gap of " + RAW_TEXT_MISSING_GAP + " pixels");
                }
                else
                {
                    int[] artifactRenderedHeight = new int[1];
                    rawTextRendered = drawRawText(textX, textY, segment, textPacket, textPayload, artifactRenderedHeight);

                    textY += artifactRenderedHeight[0];
                    rawSeqSegmentHeight += artifactRenderedHeight[0];
                }

                if (!rawTextRendered)
                {
                    done = false;
                }
            }

            // The bottom margin is added once after all payloads, matching the top margin added to
            // textStartY.
            rawSeqSegmentHeight += RAW_TEXT_VERTICAL_MARGIN;

            // set the segment height to been 'completed' iff all payloads have been rendered
            segment.iHeightFinalised = done;

            // set the packet height
            renderedHeight[0] = rawSeqSegmentHeight;

            return done;
        }
        catch(Exception e)
        {
            logMessage("drawRawTextSequence exception : " + e.getClass().getName());
            throw e;
        }
    }

    /**
     * Draw a sequence of images.
     */
    private synchronized boolean drawImageSequence(int segX, int segY, SegmentBase segment, PUPRawPacket rawPacket) throws Exception
    {
        try
		{
			boolean done = true;

			PUPImgSeqPacket packet = (PUPImgSeqPacket)rawPacket.inflate();

			int x = packet.iX + segX;
			int y = packet.iY + segY;

			int i = 0;
			int j = 0;

			while(i < packet.iNum)
			{
			    boolean packetRendered = false;
			    int indx = packet.iImageIndices[j] & 255;
                int i1;
			    int imageId;
			    Img bitmap;

				// Only an inline-id marker is expected here. A different marker is logged, but its
				// next two bytes are still read as an id.
				if (!(indx == -1 || indx == 255))
					logMessage("Error : image sequence should not use dictionary reference");

				// The two bytes after the marker byte hold the image id
				i1 = packet.iImageIndices[++j] << 8 & 65280;
				// For example, bytes 0x00 0x07 give image id 7.
				imageId = i1 | packet.iImageIndices[++j] & 255;

				bitmap = getImage(imageId);
				if (bitmap != null)
				{
					drawImage(bitmap, x, y);
					// An image still waiting for inflation is drawn as the broken-image placeholder
					// and does not count as rendered.
					packetRendered = bitmap.isInflated() || !bitmap.isBiNuEncoded();

					if (packet.iIsHorizontal)
					{
						x += bitmap.iWidth;
					}
					else
					{
						y += bitmap.iHeight;
					}
				}
				else
				{
				    // The placeholder takes up the broken-image size, so later images in the
				    // sequence still advance past it.
				    drawBrokenImage(x, y);

				    if (packet.iIsHorizontal)
					{
						x += brokenImageWidth;
					}
					else
					{
						y += brokenImageHeight;
					}

				    impressionManager.addMissingPayloadId(imageId);
				}

				// Carry on rendering remaining images even if there is a problem
			    if (!packetRendered)
		        {
		            done = false;
		        }

				i++;
				j++;
			}

			return done;
		}
		catch(Exception e)
		{
		    logMessage("drawImageSequence exception : " + e.getClass().getName());
			throw e;
		}
		finally
		{
		    // Reset in finally so the shared pooled image sequence packet is cleared even when
		    // drawing throws.
		    MainPool.imageSeqPacket.reset();
		}
     }

    /**
     * Draw a rectangle or rectangles to screen.
     */
    private synchronized boolean drawRectangle(int segX, int segY, SegmentBase segment, PUPRawPacket rawPacket) throws Exception
    {
        try
        {
            boolean done = true;

            try
            {
                PUPRectPacket rectPacket = (PUPRectPacket)rawPacket.inflate();
                int len = rectPacket.iRects.length;
                Rectangle r;

                for (int i = 0; i < len; i++)
                {
                    r = rectPacket.iRects[i];

                    boolean rectangleRendered = drawRect(r.iX + segX,
                            r.iY + segY,
                            r);

                    // Carry on rendering remaining rectangles even if there is a problem
                    if (!rectangleRendered)
                    {
                        done = false;
                    }
                }

                return done;
            }
            catch(Exception e)
            {
                logMessage("drawRectangle exception : " + e.getClass().getName());
                throw e;
            }
        }
        finally
        {
            // Reset in finally so the shared pooled rectangle packet is cleared even when drawing
            // throws.
            MainPool.rectPacket.reset();
        }
    }

    /**
     * Method to retrieve an image.
     */
    private synchronized Img getImage(int imageId)
    {
        boolean foundLocally = false;
        Img image = null;

        try
        {
	        image = findImage(imageId);
	        if (image != null)
	        {
	            foundLocally = true;
	        }

	        if (image == null)
	        {
	            image = controller.getImageFromModel(imageId);
	        }

	        if (image != null)
	        {
	            // An encoded image that is not yet inflated is returned as is, without pixels, and
	            // queued for inflation. It reaches the local cache later, through
	            // imageInflationCompleted.
	            if (image.isBiNuEncoded() && !(image.isInflated()))
	            {
	                // This image requires inflation - so get a scheduled inflation for it
	                controller.addInflationRequest(imageId, image);
	            }
	            else
	            {
	                // The image is available - add it to the local cache if it came from the model
	                if (!foundLocally)
	                {
	                    // Images already in the cache are not added again, which avoids moving the
	                    // insertion pointer.
	                    addImageToLocalCache(image);
	                }
	            }
	        }
        }
	    catch (BiNuException be)
        {
            logMessage("exception getting image " + imageId + " : " + be.getMessage());
        }

		return image;
    }

    /**
     * Inflation has been completed on the listed images.
     */
    public synchronized void imageInflationCompleted(Img[] images)
    {
        Img image;
        for (int i=0; i<images.length; i++)
        {
            image = images[i];
            // Images are cached even if inflation failed. The log shows the inflated flag for that
            // case.
            logMessage("Image " + image.iId + " inflation completed : inflated = " + image.isInflated());
            addImageToLocalCache(image);
        }
    }

    //
    // IMAGE CACHING
    //

    /**
     * Add an image to the local image cache.
     */
    private synchronized void addImageToLocalCache(Img image)
    {
        // Check that the image is not already in the local cache - if it isn't add it
        boolean added = false;
        // A duplicate id is not inserted, so each id holds at most one slot.
        if (indexOfImage(image.iId) == -1)
        {
            // Round-robin slot: the pointer starts at -1 so the first insert lands in slot 0, and
            // once every slot is filled the oldest entry is overwritten. For example, with a cache
            // length of 4, the fifth image goes into slot 0.
            imageCacheInsertionPointer = (++imageCacheInsertionPointer) % localImageCache2.length;
            localImageCache2[imageCacheInsertionPointer] = image;
            added = true;
        }

        if (!added)
        {
            logMessage("Failed to add image " + image.iId + " to local cache.");
        }
    }

    /**
     * Find the image with the given id in the local image cache.
     */
    private synchronized Img findImage(int imageId)
    {
        Img image = null;

        int index = indexOfImage(imageId);

        if (index != -1)
        {
            image = localImageCache2[index];
        }

        return image;
    }

    /**
     * Return the index within the local image cache of the image with the
     * given id, -1 if not found.
     */
    private synchronized int indexOfImage(int imageId)
    {
        int index = -1;
        Img img;

        // Linear scan. Empty slots are skipped, so a cleared cache returns -1.
        for (int i=0; i<localImageCache2.length; i++)
        {
            img = localImageCache2[i];

            if (img != null)
            {
                if (img.iId == imageId)
                {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    //
    // ABSTRACT METHODS TO BE IMPLEMENTED BY SUBCLASSES
    //

    /**
     * Draw a broken image.
     */
    protected abstract void drawBrokenImage(int x, int y);

    /**
     * Draw geometry.
     */
    protected abstract boolean drawGeometry(int originX, int originY, Rectangle viewPort, InteractionModel interactionModel);

    /**
     * Draw an image - implemented by sub-classes.
     */
    protected abstract void drawImage(Img imgArtifact, int x, int y) throws Exception;

    /**
     * Draw an RGB array at the defined location.
     */
    protected abstract void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);


    /**
     * Draws raw text, given the matching BiNu payload.
     *
     * @param x         horizontal coord to start text
     * @param y         vertical coord to start text
     * @param segment   the segment containing the text
     * @param packet    raw text packet
     * @param payload   the BiNu payload of the packet
     * @param dims      returns the rendered height of the text
     */
    protected abstract boolean drawRawText(int x, int y, SegmentBase segment, PUPRawTextPacket packet, PUPPayloadPacket payload, int[] dims) throws Exception;

    /**
     * Draws a rectangle.
     */
    protected abstract boolean drawRect(int x, int y, Rectangle rectangle);



    /**
     * Method called to pop the current clipping rectangle.
     */
    protected abstract void popClip();

    /**
     * Method called to push the current clipping rectangle and set the clip to
     * the new rectangle.
     */
    protected abstract void pushAndSetClip(Rectangle clip) throws BiNuException;

    /**
     * Logging.
     */
    protected abstract void logMessage(String message);
}
