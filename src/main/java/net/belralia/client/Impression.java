package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPageStartPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 *	The impression component, built from its raw page start, nav map and geometry packets.
 */

public class Impression extends Component
{
	/** impression sub type */
	public int iImpressionSubType = ClientEnumerations.IMPRESSION_TYPE_STANDARD;

	/** The Impression x offset */
	public int iX;
	/** The Impression y offset */
	public int iY;


	/**
	 * Inflated once and reused by prepare(). getSegmentInfo() needs it to be non-null, which means
	 * prepare() must have run first.
	 */
	private PUPPageStartPacket startPacket;

	/**
	 * Construct the Impression component.
	 * @param a_impression_id The Impression ID.
	 */
	public Impression(int a_impression_id)
	{
		super(0);
		iId = a_impression_id;
	}

	/**
	 * Construct the Impression component.
	 * @param startPacketRaw The start packet for this impression.
	 */
	public Impression(PUPRawPacket startPacketRaw) throws BiNuException
	{
		super(0);
		// set it as the raw packets
		iStartPacketRaw = startPacketRaw;

		// get the PUP packet, and hence id
		PUPPageStartPacket startPkt = (PUPPageStartPacket)iStartPacketRaw.inflate();
		// Only the id is kept here; startPacket stays null until prepare() is called.
		iId = startPkt.iId;
	}

	/**
	 * total size of this impression in bytes
	 * @return size in bytes - including the raw packet byte arrays plus overhead
	 */
	public long totalSizeInBytes()
	{
		// Eight bytes of fixed overhead, plus five for each optional packet, plus one at the end.
		// For example, with only a 100-byte start packet the size is 8 + 100 + 1 = 109.
		long size = 8;

		// The start packet must have been set by the raw-packet constructor or by setAndPrepare().
		// Otherwise this call fails on null.
		byte[] data = iStartPacketRaw.getBytes();
		size += data.length;

		if (hasKeyMap())
		{
			size += 5;
			data = iNavMapPacketRaw.getBytes();
			size += data.length;
		}

		if (hasGeometryDefinition())
		{
			size += 5;
			data = iGeometryPacketRaw.getBytes();
			size += data.length;
		}

		return size+1;
	}

	/**
	 * Set the raw packets and prepare the impression.
	 * @param startPacketRaw The page start packet.
	 * @param navMapPacketRaw The nav map packet.
	 * @param geometryPacketRaw The geometry packet.
	 */
	public void setAndPrepare(PUPRawPacket startPacketRaw, PUPRawPacket navMapPacketRaw, PUPRawPacket geometryPacketRaw) throws BiNuException
	{
		iStartPacketRaw = startPacketRaw;
		iNavMapPacketRaw = navMapPacketRaw;
		iGeometryPacketRaw = geometryPacketRaw;
		// a new raw start packet is inflated again
		startPacket = null;
		prepare();
	}

	public void prepare() throws BiNuException
	{
		// A start packet that was already inflated is kept; setAndPrepare() clears it first.
		if (startPacket == null) startPacket = (PUPPageStartPacket)iStartPacketRaw.inflate();
		iId = startPacket.iId;
	}

	/**
	 * return the cache group type.
	 */
	public int getCacheGroupType()
	{
		return(CACHE_GROUP_IMPRESSION);
	}

	/**
	 * return the segment information.
	 */
	public int[] getSegmentInfo()
	{
		return startPacket.iSegs;
	}

	/**
	 * @return the Impression page start packet
	 */
	public PUPPageStartPacket getStartPacket()
	{
		return startPacket;
	}


	/**
	 * not allowed for an impression - there is no single byte array for the impression
	 * @return null
	 */
	public byte[] getBytes() throws BiNuException
	{
		// Returns null, so callers must not rely on this for impressions.
		return(null);
	}

	/**
	 * should not be called for an impression
	 */
	public void load(byte[] data) throws BiNuException
	{
		// do nothing
	}

}
