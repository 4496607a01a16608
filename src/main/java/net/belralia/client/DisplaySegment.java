/*
 * Builds a display segment from its raw start packet. It keeps the packet bytes, inflates the
 * packet to copy the id, dictionary id, size and sub-packet count, and treats a height of 0 as a
 * variable height awaiting layout.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSegStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class DisplaySegment extends SegmentBase
{
    public DisplaySegment(PUPRawPacket startPacketRaw) throws BiNuException
    {
		super(ClientEnumerations.COMPONENT_DISPLAY_SEG);
	
		rawPacketData = startPacketRaw.getBytes();
		// Throws ClassCastException if the inflated packet is not a segment start packet.
		PUPSegStartPacket startPacket = (PUPSegStartPacket) startPacketRaw.inflate();

		iId = startPacket.iId;
		dictionaryId = startPacket.iDictId;
		iWidth = startPacket.iWidth;
		iHeight = startPacket.iHeight;

		if (iHeight == 0)
		{
		    // 0 height indicates a variable height which is unknown pending layout
		    iHeightFinalised = false;
		    iVariableHeight = true;
		}

		setPacketCount(startPacket.iSubPkts);
    }
}
