/*
 * Segment decoded from a replacement start packet, holding the id of the replacing segment plus a
 * duration type and duration value.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSegmentReplacementPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class ReplaceableSegment extends SegmentBase
{
	public int iReplacementSegId;
    public int iDurationType;
    public int iDuration;
    public boolean isValid;
	
	public ReplaceableSegment(PUPRawPacket startPacketRaw) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_REPLACEMENT);
        
        // Raw bytes are kept before inflating so totalSizeInBytes can count them later.
        rawPacketData = startPacketRaw.getBytes();
        PUPSegmentReplacementPacket startPacket = (PUPSegmentReplacementPacket) startPacketRaw.inflate();
        
        iId = startPacket.iId;
        iReplacementSegId = startPacket.iReplacementSegId;
        iDurationType = startPacket.iDurationType;
        iDuration = startPacket.iDuration; 
        isValid = true;
        
        // No packets follow this start packet, so the packet array has length zero and
        // addRawPacket stores nothing.
        setPacketCount(0);
    }	
}
