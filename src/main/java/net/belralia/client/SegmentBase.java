package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Base for segments built from a start packet plus a fixed number of child packets.
 */
public abstract class SegmentBase extends Component
{ 
    public int iContextType; 
    public boolean iHeightFinalised=true;
    public boolean iVariableHeight=false;

    protected byte[] rawPacketData;     // Component data payload
    private PUPRawPacket[] rawPackets;  // Component packets
    protected int dictionaryId;         // Component dictionary resource id (if req)

    private int insertionPointer;
	
    public SegmentBase(int aType)
    {
        super(aType);
    }	
    
    // returns total size of Component object in bytes
    public long totalSizeInBytes()
    {
        // Each byte block is counted with a 4-byte length; for example 10 payload bytes and two
        // 6-byte packets give 14 + 4 + 10 + 10 = 38, plus 5 and the key map bytes if there is one.
        long size = rawPacketData.length + 4;
    
        if (hasKeyMap())
        {          
            size += 5 + iNavMapPacketRaw.getBytes().length;
        }

        size += 4;  // all packets
        // setPacketCount must have been called first, or rawPackets is null.
        for (int i = 0 ; i < rawPackets.length;i++)
        {
            PUPRawPacket pkt = rawPackets[i];

            size += 4; // packet header
            size += pkt.getBytes().length;
        }
        
        return(size);  
    }      
	
	/**
	* Used to identify the cache group of the component 
	*/
    public int getCacheGroupType()
    {
        return CACHE_GROUP_SEGMENT;     
    }
	
    public int getDictionaryId()
    {
        return dictionaryId;
    }
	
    /**
	* True if component uses a dictionary.
	*/
    public boolean usesDictionary()
    {
        // Only display and selectable segments use a dictionary.
        return (iType == ClientEnumerations.COMPONENT_DISPLAY_SEG || iType == ClientEnumerations.COMPONENT_SELECTABLE_SEG);
    }
	
    public byte[] getRawPacketData()
    {
        return rawPacketData;
    }
	
    /**
	* Sets the number of packets the component holds.
	*/
    public void setPacketCount(int packetCount)
    {
        // Replaces any earlier packets and restarts insertion at the beginning.
        rawPackets = new PUPRawPacket[packetCount];
        insertionPointer = 0;
    }
    
    /**
	* Adds a packet to the component.
	*/
    public void addRawPacket(PUPRawPacket rawPacket)
    {
        // Packets beyond the declared count are silently dropped.
        if (insertionPointer < rawPackets.length)
        {
            rawPackets[insertionPointer++] = rawPacket;
        }
    }
	
    public PUPRawPacket[] getRawPackets()
    {
        return rawPackets;
    }

    public byte[] getBytes() throws BiNuException
    {
        return null;
    }

    public void load(byte[] record) throws BiNuException
    {
        ;
    } 
}
