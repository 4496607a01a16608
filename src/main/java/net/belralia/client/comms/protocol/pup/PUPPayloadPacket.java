/*
 * Parses a payload packet from the input ByteBuf and holds it in the client cache. make only peeks
 * at the header and returns null until the whole packet, header plus payload bytes, is available;
 * only then does the private constructor read it through initialise. Both paths share one header
 * layout through calculateHeaderSize and requiresPayloadDetails: a 4-bit type code, a 12-bit
 * payload length, a 16-bit id and a partitioned flag, followed by either the payload type or a
 * part index. Image payloads carry extra width, height and colour flags, so their header is
 * longer.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * Client-side holder for parsed PUP payload data.
 *
 */
public class PUPPayloadPacket extends PUPPacket implements ICacheable {
    /**
     * Byte count of iPayloadData, taken from the 12-bit header field, so it ranges from 0 to 4095.
     */
    public int iPayloadLength;
    public boolean iIsPartitioned;
    /**
     * 7-bit part index. iNumParts is read only when the index is 0, so it stays 0 for every later
     * part.
     */
    public int iPartIndx;
    public int iNumParts;
    /**
     * Later parts of a partitioned payload carry no type, so for them this stays 0 and every is*
     * check returns false.
     */
    public int iPayloadType;
    /**
     * Set only for the three image payload types, 9 bits each, so 0 to 511; other types leave them
     * at 0.
     */
    public int iWidth, iHeight;
    public boolean iIsHighColor, iUsesAlpha;
    public byte[] iPayloadData;

    public int getId() {
        return iId;
    }

    public int getCacheGroupType() {
        return CACHE_GROUP_PAYLOAD;
    }

    /**
     * Returns the payload byte count plus a fixed 40, so 100 payload bytes report 140. It needs
     * iPayloadData, which only the ByteBuf constructor allocates.
     */
    public long totalSizeInBytes() {
        return iPayloadData.length +
                (8 * 5);
    }

    /**
     * Create a new payload packet taking raw data from the input byte buffer.
     *
     * @param aBuf The input byte buffer
     * @param aLen The absolute length of the byte buffer from the start.
     * @return A newly allocated PUPPayloadPacket, or null if not enough data is available.
     * @throws BiNuException Bad data, etc.
     */
    public static PUPPayloadPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        // 5 bytes is the smallest header of any layout (see calculateHeaderSize), and it covers
        // every bit peeked before the partitioned branch, which ends at bit 40.
        if (aLen < 5) return null;

        // Peeks the payload length at bit offset 4, just after the 4-bit type code.
        int newLen = aBuf.peekBits(12, 4);

        boolean isPartitioned;
        // The partitioned flag sits at bit 32, after the type code, length and id.
        int t = aBuf.peekBits(1, 4 + 12 + 16);
        if (t != 0) {
            isPartitioned = true;
        } else {
            isPartitioned = false;
        }

        // Check that the fixed header and the payload are both present.
        if (!isPartitioned) {
            int payloadType = aBuf.peekBits(4, 4 + 12 + 16 + 1);

            // For example, a PNG payload gives an 8-byte header, so with newLen 100 the method
            // needs aLen of at least 108.
            int calculatedLen = calculateHeaderSize(isPartitioned, payloadType, 0);
            if (requiresPayloadDetails(payloadType)) {
                if (aLen < calculatedLen) return null;
                if (aLen < calculatedLen + newLen) return null;
            } else {
                if (aLen < calculatedLen + newLen) return null;
            }
        } else {
            // 7-bit part index at bit 33. Only part 0 also carries the part count and the payload
            // type.
            int partIndx = aBuf.peekBits(7, 4 + 12 + 16 + 1);
            if (partIndx == 0) {
                // Part 0's type field ends at bit 51, which needs 7 bytes to be present before it
                // can be peeked.
                if (aLen < 7) return null;
                int payloadType = aBuf.peekBits(4, 4 + 12 + 16 + 1 + 7 + 7);

                int calculatedLen = calculateHeaderSize(isPartitioned, payloadType, partIndx);
                if (requiresPayloadDetails(payloadType)) {
                    if (aLen < calculatedLen) return null;
                    if (aLen < calculatedLen + newLen) return null;
                } else {
                    if (aLen < calculatedLen + newLen) return null;
                }
            } else {
                // Not the first segment - just calculate the simple length.
                int calculatedLen = calculateHeaderSize(isPartitioned, 0, partIndx);
                // Later parts have a fixed 5-byte header whatever the payload type, so aLen must
                // reach 5 + newLen.
                if (aLen < calculatedLen + newLen) return null;
            }
        }

        // All length checks have passed, so the constructor can consume the header and the payload
        // from aBuf.
        return new PUPPayloadPacket(aBuf);
    }

    /**
     * Quick dont-care-if-it's-really-a-payload method.
     */
    public static PUPPayloadPacket makeNoPeek(ByteBuf aBuf) throws BiNuException {
        // Skips every length check, so the caller must already know that the whole packet is in
        // aBuf.
        return new PUPPayloadPacket(aBuf);
    }

    /**
     * Decides whether the header carries the 20 bits of width, height and colour flags read by
     * readPayloadDetails. It lists the same three types as isImage.
     */
    public static boolean requiresPayloadDetails(int payloadType) {
        switch (payloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                return true;
            default:
                return false;
        }
    }

    public boolean isImage() {
        switch (iPayloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                return true;
            default:
                return false;
        }
    }

    public boolean isText() {
        switch (iPayloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_PLAIN:
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED:
                return true;
            default:
                return false;
        }
    }

    public boolean isCompressedText() {
        switch (iPayloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_TEXT_COMPRESSED:
                return true;
            default:
                return false;
        }
    }

    public boolean isCompressedPackets() {
        switch (iPayloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_COMPRESSED_PACKETS:
                return true;
            default:
                return false;
        }
    }

    public boolean isAudio() {
        switch (iPayloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MIDI:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_WAV:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_MP3:
            case ClientEnumerations.PAYLOAD_TYPE_AUDIO_TONE_SEQ:
                return true;
            default:
                return false;
        }
    }

    /* (non-Javadoc)
     * @see net.belralia.client.comms.protocol.pup.PUPPacket#getBytes()
     */
    public byte[] getBytes() throws BiNuException {
        // Don't send raw cached data back to server!!
        return null;
    }

    public void load(byte[] data) throws BiNuException {
        // Don't need to load this, but still implement ICachable.
    }

    /**
     * Sets only the id. Every other field keeps its default, and iPayloadData stays null.
     */
    public PUPPayloadPacket(int aId) throws BiNuException {
        iId = aId;
    }

    public PUPPayloadPacket() {
    }

    private PUPPayloadPacket(ByteBuf aBuf) throws BiNuException {
        initialise(aBuf);
    }

    private void initialise(ByteBuf aBuf) throws BiNuException {
        try {
            int calculatedLen;

            // The read order here must match the bit offsets that make peeks at.
            iTypeCode = aBuf.readBits(4);
            iPayloadLength = aBuf.readBits(12);
            // Allocated from the length field before the id is read, so the readBytes call at the
            // end can fill it.
            iPayloadData = new byte[iPayloadLength];
            iId = aBuf.readBits(16);

            iIsPartitioned = (aBuf.readBits(1) != 0);
            if (!iIsPartitioned) {
                iPayloadType = aBuf.readBits(4);

                calculatedLen = calculateHeaderSize(iIsPartitioned, iPayloadType, 0);

                if (requiresPayloadDetails(iPayloadType)) {
                    readPayloadDetails(iPayloadType, aBuf);
                    // 37 bits of fixed header plus 20 detail bits plus these 7 padding bits make
                    // 64 bits, the 8 bytes that calculateHeaderSize gives.
                    aBuf.readBits(7);
                } else {
                    // 37 bits plus 3 padding bits make 40, the 5-byte header.
                    aBuf.readBits(3);
                }
            } else {
                // Partitioned
                iPartIndx = aBuf.readBits(7);
                // For later parts the header ends with the part index at bit 40, so no padding is
                // read.
                if (iPartIndx == 0) {
                    iNumParts = aBuf.readBits(7);
                    iPayloadType = aBuf.readBits(4);

                    calculatedLen = calculateHeaderSize(iIsPartitioned, iPayloadType, iPartIndx);

                    if (requiresPayloadDetails(iPayloadType)) {
                        readPayloadDetails(iPayloadType, aBuf);
                        // 51 bits plus 20 detail bits plus 1 padding bit make 72 bits, or 9 bytes.
                        aBuf.readBits(1);
                    } else {
                        // 51 bits plus 5 padding bits make 56 bits, or 7 bytes.
                        aBuf.readBits(5);
                    }
                } else {
                    // Not the beginning of the partitioning stuff.
                    calculatedLen = calculateHeaderSize(iIsPartitioned, 0, iPartIndx);
                }
            }

            // Remember to include the header in the length, not just the payload.
            iLen = iPayloadLength + calculatedLen;

            // Fills iPayloadData with the payload bytes that follow the header.
            aBuf.readBytes(iPayloadData, iPayloadLength);
        } catch (BiNuException pe) {
            throw pe;
        }
    }

    /**
     * Non-image types read nothing here, so the image fields keep their defaults.
     */
    private void readPayloadDetails(int payloadType, ByteBuf aBuf) throws BiNuException {
        switch (payloadType) {
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
                iWidth = aBuf.readBits(9);
                iHeight = aBuf.readBits(9);
                iIsHighColor = (aBuf.readBits(1) != 0);
                iUsesAlpha = (aBuf.readBits(1) != 0);
                break;
            default:
                break;
        }
    }

    /**
     * Header size in bytes for each layout. Image types add 20 detail bits, which moves the padded
     * size from 5 to 8 when unpartitioned and from 7 to 9 for part 0. Later parts ignore
     * payloadType.
     */
    private static int calculateHeaderSize(boolean isPartitioned, int payloadType, int partIndex) {
        int calculatedLen;
        if (!isPartitioned) {
            if (requiresPayloadDetails(payloadType)) {
                calculatedLen = 8;
            } else {
                calculatedLen = 5;
            }
        } else {
            if (partIndex == 0) {
                if (requiresPayloadDetails(payloadType)) {
                    calculatedLen = 9;
                } else {
                    calculatedLen = 7;
                }
            } else {
                calculatedLen = 5;
            }
        }

        return calculatedLen;
    }
}
