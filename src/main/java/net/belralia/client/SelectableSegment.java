/*
 * Selectable segment decoded from its start packet, carrying a dictionary id, size, a target id
 * and the count of sub-packets that follow it.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPSegSelectStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class SelectableSegment extends SegmentBase
{
    public final int iTargetImpId;
    public SelectableSegment(PUPRawPacket startPacketRaw) throws BiNuException
    {
        super(ClientEnumerations.COMPONENT_SELECTABLE_SEG);
        
        rawPacketData = startPacketRaw.getBytes();
        PUPSegSelectStartPacket startPacket = (PUPSegSelectStartPacket) startPacketRaw.inflate();
        
        iId = startPacket.iId;
        // Kept because usesDictionary returns true for this component type.
        dictionaryId = startPacket.iDictId;
        iWidth = startPacket.iWidth;
        iHeight = startPacket.iHeight;
        // Zero height means the height is fixed later, so the segment is marked variable-height
        // and not finalised.
        if (iHeight == 0)
        {
            iHeightFinalised = false;
            iVariableHeight  = true;
        }
        iTargetImpId = startPacket.iTargetImpId;
    
        // Reserves room for iSubPkts packets, which addRawPacket fills in order.
        setPacketCount(startPacket.iSubPkts);
    }
	
	
}
