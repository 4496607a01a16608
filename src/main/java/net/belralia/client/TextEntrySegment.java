package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtEntryStartPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/*
 Instances of this class are used to represent a text entry segment.
 The segment type is fixed.
 */

public class TextEntrySegment extends SegmentBase {

	public final String iTitle;
	public final String iMsg;

	public TextEntrySegment(PUPRawPacket startPacketRaw) throws BiNuException {
		// Fixed segment type for text entry segments.
		super(ClientEnumerations.COMPONENT_TXTENTRY_SEG);

		rawPacketData = startPacketRaw.getBytes();

		// The cast assumes the raw packet is a text entry start packet; any other packet type
		// throws ClassCastException.
		PUPTxtEntryStartPacket startPacket = (PUPTxtEntryStartPacket) startPacketRaw
				.inflate();

		this.iId = startPacket.iId;
		this.dictionaryId = 0;
		this.iTitle = startPacket.iTitle;
		this.iMsg = startPacket.iMsg;

		// Setup the array to hold the payload.

		setPacketCount(startPacket.iNumFlds);

	}

}
