/*
 * Scroll area component decoded from its start packet, recording scroll mode, step sizes, visible
 * and virtual size and the ids of the segments it shows. A virtual height of zero marks content
 * whose total height is not yet known, which sets the variable-height flags here and makes
 * requiresScrollBar return true.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPScrollAreaStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class ScrollArea extends SegmentBase
{
    public final static int SCROLL_PIXELS = 0;
    public final static int SCROLL_SEG_HIGHLIGHT = 1;
    public final static int SCROLL_SEG_NO_HIGHLIGHT = 2;

    public final int iMode;
    public final int iHStepSize;
    public int iVStepSize;
    public final int iVirtualWidth;
    public int iVirtualHeight;
    public boolean iHasVariableHeightChildren;
    public final int iNumSegs;
    public final int[] iSegs;
    
    public ScrollArea(PUPRawPacket startPacketRaw) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_SCROLL_AREA);
        
        rawPacketData = startPacketRaw.getBytes();
        PUPScrollAreaStartPacket startPacket = (PUPScrollAreaStartPacket) startPacketRaw.inflate();
        
        iId = startPacket.iId;
        dictionaryId = 0;
        iMode = startPacket.iMode;
        iHStepSize = startPacket.iHStepSize;
        iVStepSize = startPacket.iVStepSize;
        iWidth = startPacket.iWidth;
        iHeight = startPacket.iHeight;
        iVirtualWidth = startPacket.iVirtualWidth;
        iVirtualHeight = startPacket.iVirtualHeight;
        // With zero virtual height the area is marked as having variable-height children and its
        // height as not finalised; otherwise iHeightFinalised keeps its default of true.
        if (iVirtualHeight == 0)
        {
            iHasVariableHeightChildren = true;
            iHeightFinalised        = false;        
        }
        iNumSegs = startPacket.iNumSegs;
        iSegs = startPacket.iSegs;

        // The area expects no further packets, so its packet array is empty.
        setPacketCount(0);
    }

    public boolean usesSegment(int segmentId)
    {
        // True when findSegmentIndex locates segmentId in iSegs, meaning it does not return -1.
        return (Utilities.findSegmentIndex(segmentId,iSegs) != -1);
    }

    public boolean requiresScrollBar()
    {       
        // Unknown virtual height always asks for a bar; otherwise one is needed only when content
        // is taller than the view, so iHeight 100 with iVirtualHeight 250 gives true and equal
        // heights give false.
        return (iVirtualHeight == 0) ? true : (iHeight < iVirtualHeight);
    }
}
