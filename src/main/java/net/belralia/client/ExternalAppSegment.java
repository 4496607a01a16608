/*
 * Builds an external-application segment from a raw start packet. It keeps the packet's raw bytes,
 * inflates the packet to copy its id, application type, length and parameter, and sets the packet
 * count to zero.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPExternalAppSegStartPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class ExternalAppSegment extends SegmentBase
{
	// public region

	public ExternalAppSegment(PUPRawPacket aStartPacketRaw) throws BiNuException
	{
		super(ClientEnumerations.COMPONENT_EXTERNAL);	// external application segment type

		rawPacketData = aStartPacketRaw.getBytes();

		PUPExternalAppSegStartPacket StartPacket = (PUPExternalAppSegStartPacket) aStartPacketRaw.inflate();

		iId = StartPacket.iId;
		iApplicationType = StartPacket.iApplicationType;
		iLength = StartPacket.iLength;
		iParameter = StartPacket.iParameter;

		setPacketCount(0);
	}

		// attributes

	public int					iApplicationType;
	public int					iLength;
	/**
	 * When the application type is the open-browser kind, EventMapper encodes this value with
	 * Utilities.encode and passes it to the platform as the URL.
	 */
	public String iParameter;

}
