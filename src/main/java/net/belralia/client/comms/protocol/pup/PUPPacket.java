package net.belralia.client.comms.protocol.pup;

import net.belralia.client.comms.PUPUnMarshaller;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
* The <code>Packet</code> class is the base class for the PUP binary packets.
*
* <p>
* Every packet starts with a 4 bit type code which selects the packet class used to decode it.
*
*/
public abstract class PUPPacket {

	// the PUP Major version
	public static final int MAJOR_VER						= 0;

	// the PUP Minor version
	public static final int MINOR_VER						= 10;

	// the type code for packets containing payloads and placed into the payload cache
	public static final int PAYLOAD						= 0;

	// the type code for packets containing glyphsData and placed into the glyph cache
	public static final int GLYPH							= 1;

	// the type code for packets containing dictionary
	public static final int DICTIONARY						= 2;

	// the type code for packets containing artifacts
	public static final int ARTIFACT						= 3;

	// the type code for packets containing the back stack
	public static final int BACKSTACK						= 4;

	// the type code for the CONTROL packets
	public static final int CONTROL							= 5;

	// the type code for the GEOMETRY packets
	public static final int GEOMETRY						= 6;

	// the type code for the NAV MAP packets
	public static final int NAV_MAP							= 7;

	// the type code for the COMPONENT_START packets
	public static final int COMPONENT_START					= 8;

	// the type code for the login reply packet
	public static final int LOGIN_REPLY						= 9;

	// the type code for the reset command packet
	public static final int RESET_COMMAND					= 10;

	// the type code for impression push packet
 	public static final int IMPRESSION_PUSH				= 11;

	// the type code for the parameter command packet
	public static final int PARAMETER_CMD					= 12;

	// the type code for the statistics query packet
	public static final int STATISTIC_QUERY					= 14;

	// the type code for the component end packet
	public static final int COMPONENT_END					= 15;

	// sub typ code image sequence
	public static final int ARTIFACT_IMAGE_SEQ						= 0;

	// sub type code rectangle
	public static final int ARTIFACT_RECTANGLE						= 1;

	// sub type code glyph_seq
	public static final int ARTIFACT_GLYPH_SEQ						= 2;

	// sub type code glyph_seq_attributes
	public static final int ARTIFACT_GLYPH_SEQ_ATTRS				= 3;

	// sub type code text entry field
	public static final int ARTIFACT_TEXT_ENTRY_FIELD				= 4;

	// sub type code raw text sequence
	public static final int ARTIFACT_RAW_TEXT_SEQ					= 5;

    // the sub type code for the request location packet
    public static final int CTRL_SEND_LOCATION             			= 1;

    // the sub type code for the request status packet
    public static final int CTRL_SEND_STATUS                  		= 2;

    // the sub type code for the ping command set
    public static final int CTRL_SEND_PING                    		= 0;


	// the size of the 'x' or 'y' coordinate in PUP packet
	public static final int COORD_SIZE								= -11;

	/**
	 * Defaults of -1 mark fields that the decoded packet type does not set.
	 */
	public int iId							= -1;
	public int iTypeCode					= -1;
	public int iSubType						= -1;
	public int iLen							= 0;

	/**
	* Unmarshals the next <code>Packet</code> object from aBuf if the buffer is not empty and
	* holds a complete packet.
	*
	* @param aBuf  the <code>ByteBuf</code> buffer to read from
	*
	* @return the <code>Packet</code> object, or null if there are not enough bytes in the buffer
	*
	* @throws BiNuException if an error occurs within the ByteBuf to X level
	*  
	*/
	public static PUPPacket make(ByteBuf aBuf) throws BiNuException {
		PUPPacket packet = null;

		// With no bytes available nothing is peeked and null is returned.
		int bytes = aBuf.bytes();
		if (bytes != 0) {

			// Peeks the 4-bit type without consuming it, so the chosen decoder reads the packet
			// from its start.
			int type = aBuf.peekBits(4,0);

			packet = null;

            // Component end is tried first; if that returns null, the raw path below handles it,
            // since isPageArtifact includes it.
            if (type == COMPONENT_END) {
                packet = PUPUnMarshaller.unmarshalComponentEnd(aBuf);
            }

			if (packet == null) {
                // Page artifacts and glyphs are kept as raw bytes, and their length is taken from
                // those bytes.
                if (PUPPacket.isPageArtifact(type) || type == PUPPacket.GLYPH) {
                    PUPRawPacket raw = PUPRawPacket.make(aBuf,bytes);
                    packet = raw;
                    if (raw != null) {
                        packet.iLen = raw.getBytes().length;
                    }
                }
            }

			if (packet == null) {
                // Types with no case, such as 13, leave packet null, which callers cannot tell
                // apart from an incomplete packet.
                switch (type) {
                    case PAYLOAD:
                        packet = PUPPayloadPacket.make(aBuf, bytes);
                        break;
                    case BACKSTACK:
                        packet = BackstackPacket.make(aBuf, bytes);
                        break;
                    case DICTIONARY:
			            packet = PUPDictPacket.make(aBuf,bytes);
                        break;
                    case LOGIN_REPLY:
                        packet = PUPUnMarshaller.unmarshalLoginReply(aBuf);
                        break;
                    case CONTROL:
                        packet = PUPUnMarshaller.unmarshalControlInstruction(aBuf);
                        break;
                    case STATISTIC_QUERY:
                        packet = PUPUnMarshaller.unmarshalStatsQuery(aBuf);
                        break;
                    case RESET_COMMAND:
                        packet = PUPUnMarshaller.unmarshalResetCommand(aBuf);
                        break;
                    case IMPRESSION_PUSH:
                        packet = PUPUnMarshaller.unmarshalImpressionPush(aBuf);
                        break;
                    case PARAMETER_CMD:
                        packet = PUPUnMarshaller.unmarshalParameterCommand(aBuf);
                        break;
                }
			}

			// Pad bits are skipped only after a successful decode, so an incomplete packet leaves
			// the buffer as it was.
			if (packet != null) {
				// the unmarshalling was successful for this packet so skip any pad bits
				aBuf.skipPadBits();
			}

		}

		return packet;

	}

	/**
	 * Tests if a packet type is a page content artifact
	 *
	 * @param aType the packet type to test
	 *
	 * @return true if the packet type is a page artifact
	 */
	private static boolean isPageArtifact(int aType) {
		boolean result = false;

		switch (aType) {
			case ARTIFACT :
				result = true;
				break;
			case GEOMETRY :
				result = true;
				break;
			case NAV_MAP :
				result = true;
				break;
			case COMPONENT_START :
				result = true;
				break;
			case COMPONENT_END :
				result = true;
				break;
		}

		return result;
	}

	/**
	 * Gets the internal byte presentation of the portion of the PUP packet.
	 *
	 */
	public byte[] getBytes() throws BiNuException{
		// to be overridden by subclasses
		return null;
	}
}
