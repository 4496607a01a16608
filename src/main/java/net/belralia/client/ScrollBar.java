/*
 * Scroll bar component decoded from its start packet, holding orientation, thumb position and
 * thumb size alongside the inherited width and height.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPScrollBarStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class ScrollBar extends SegmentBase
{
	public final boolean iIsHorizontal;
    public int iThumbPos;
    public int iThumbSize;
    
    public ScrollBar(PUPRawPacket startPacketRaw) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_SCROLL_BAR);
        
        rawPacketData = startPacketRaw.getBytes();
        PUPScrollBarStartPacket startPacket = (PUPScrollBarStartPacket) startPacketRaw.inflate();
    
        iId = startPacket.iId;
        // usesDictionary accepts only display and selectable segments, so the dictionary id is
        // zeroed.
        dictionaryId = 0;
        iWidth = startPacket.iWidth;
        iHeight = startPacket.iHeight;
        iIsHorizontal = startPacket.iIsHorizontal;
        iThumbPos = startPacket.iThumbPos;
        iThumbSize = startPacket.iThumbSize;

        // Unlike a scroll area, a scroll bar expects iChildPkts further packets, which
        // addRawPacket stores in arrival order; any beyond that count are dropped.
        setPacketCount(startPacket.iChildPkts);
    }
	
}
