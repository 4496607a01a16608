/*
 * Captures one PUP packet as its exact raw bytes so that it can be stored and parsed later. make
 * peeks at the type code, at a 3-bit subtype for artifacts and component starts, and at the count
 * or length fields of that kind. It computes the packet's byte length with that kind's calcLen and
 * reads those bytes from aBuf only if aLen reaches that length; otherwise it returns null. inflate
 * later loads rawBytes into a pooled ByteBuf and dispatches on the stored type code and subtype to
 * the matching parser. The stored id, type code and subtype identify a packet without inflating
 * it.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.IPoolable;

/**
 * Holder for a PUP Packet which can be recreated as an actual PUP Packet
 * on demand.
 *
 */
public class PUPRawPacket extends PUPPacket implements IPoolable {
    /** The raw bytes of the packet. */
    private byte[] rawBytes;
    public boolean persisted;

    /**
     * A no-arg constructor.
     */
    public PUPRawPacket() {
    }

    /* (non-Javadoc)
     * @see net.belralia.shared.IPoolable#reset()
     */
    public void reset() {
        // -1 matches the id that make assigns to kinds that carry none, and dropping rawBytes
        // keeps a pooled instance from holding the previous packet's bytes.
        iId = -1;
        iTypeCode = -1;
        iSubType = -1;
        rawBytes = null;
    }

    /**
     * Keeps the given array itself, not a copy, and getBytes returns that same array.
     */
    public void initialise(int id, int typeCode, int subType, byte[] rawBytes) {
        this.iId = id;
        this.iTypeCode = typeCode;
        this.iSubType = subType;
        this.rawBytes = rawBytes;
    }

    /* (non-Javadoc)
     * @see net.belralia.client.comms.protocol.pup.PUPPacket#getBytes()
     */
    public byte[] getBytes() {
        return rawBytes;
    }

    /**
     * Peek enough bytes into the input byte buffer to find out how long
     * the most likely packet is and whether the data is really in the
     * buffer. If it isn't, return null rather than a real packet.<br>
     * <br>
     * It _looks_ at an individual packet type to determine if enough data
     * is present. It does not actually parse by position, so it can be
     * wrong - assuming that enough data is available. In this situation,
     * an exception is likely to follow.
     *
     * @param aBuf The input byte buffer
     * @param aLen The length of the byte buffer (reference from point
     *             of reference).
     * @return The raw packet.
     * @throws BiNuException
     */
    public static PUPRawPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        // Stays -1 except for glyphs and component starts, whose ids are peeked below.
        int id = -1;

        PUPRawPacket rawPacket = null;
        try {
            int typeCode = aBuf.peekBits(4, 0);
            // See if there are enough bits. Don't call peekBits if there aren't.
            int subType = 0;
            int length = 0;
            boolean construct = false;
            switch (typeCode) {
                case GLYPH:
                    if (aLen >= 6) {
                        // Two 6-bit fields at bits 26 and 32 give the length, and the id is the 16
                        // bits that follow the type code.
                        length = PUPTxtImgPacket.calcLen(aBuf.peekBits(6, 16 + 10),
                                aBuf.peekBits(6, 16 + 10 + 6));
                        construct = aLen >= length;
                        id = aBuf.peekBits(16, 4);
                    }
                    break;
                case ARTIFACT:
                    // Artifacts and component starts keep their subtype in bits 4 to 6.
                    subType = aBuf.peekBits(3, 4);
                    switch (subType) {
                        case ARTIFACT_RECTANGLE:
                            if (aLen >= 2) {
                                // Peeks the 4-bit rectangle count at bit 7. For example, 2
                                // rectangles give PUPRectPacket.calcLen = 17 bytes.
                                length = PUPRectPacket.calcLen(aBuf.peekBits(4, 7));
                                construct = aLen >= length;
                            }
                            break;
                        case ARTIFACT_GLYPH_SEQ:
                            if (aLen > 3) {
                                // Three counts, at bits 7, 13 and 19, are passed to
                                // PUPTxtSeqPacket.calcLen.
                                length = PUPTxtSeqPacket.calcLen(aBuf.peekBits(6, 7),
                                        aBuf.peekBits(6, 7 + 6),
                                        aBuf.peekBits(5, 7 + 6 + 6));
                                construct = aLen >= length;
                            }
                            break;
                        case ARTIFACT_IMAGE_SEQ:
                            if (aLen >= 6) {
                                // Two 7-bit fields at bits 29 and 36 give the length.
                                length = PUPImgSeqPacket.calcLen(aBuf.peekBits(7, 16 + 5 + 8),
                                        aBuf.peekBits(7, 16 + 5 + 8 + 7));
                                construct = aLen >= length;
                            }
                            break;
                        case ARTIFACT_RAW_TEXT_SEQ:
                            if (aLen >= 11) {
                                // The 7-bit payload count at bit 63 is the field PUPRawTextPacket
                                // reads after its fixed fields. For example, 3 ids give 3 * 2 + 9
                                // = 15 bytes.
                                length = PUPRawTextPacket.calcLen(aBuf.peekBits(7, 7 + 7 * 8));
                                construct = aLen >= length;
                            }
                            break;
                        case ARTIFACT_GLYPH_SEQ_ATTRS:
                            if (aLen >= 6) {
                                length = PUPTxtSeqAttrsPacket.calcLen();
                                construct = aLen >= length;
                            }
                            break;
                        case ARTIFACT_TEXT_ENTRY_FIELD:
                            if (aLen >= 5) {
                                // Two 8-bit fields at bits 18 and 26 give the length.
                                length = PUPTxtEntryFldPacket.calcLen(
                                        aBuf.peekBits(8, 8 + 2 + 8),
                                        aBuf.peekBits(8, 8 + 2 + 8 + 8));
                                construct = aLen >= length;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case COMPONENT_START:
                    subType = aBuf.peekBits(3, 4);

                    switch (subType) {
                        case ClientEnumerations.COMPONENT_IMPRESSION:
                            if (aLen >= 6) {
                                // For component starts the id is the 12 bits after the type code
                                // and subtype, at bit 7; COMPONENT_TXTENTRY_SEG alone peeks it at
                                // bit 10.
                                id = aBuf.peekBits(12, 7);
                                length = PUPPageStartPacket.calcLen(
                                        PUPPageStartPacket.getSegmentCount(aBuf));
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_EXTERNAL:
                            if (aLen >= 4) {
                                id = aBuf.peekBits(12, 7);
                                length = PUPExternalAppSegStartPacket.calcLen(
                                        PUPExternalAppSegStartPacket.getParamLength(aBuf));
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
                            if (aLen >= 5) {
                                id = aBuf.peekBits(12, 10);
                                length = PUPTxtEntryStartPacket.calcLen(
                                        PUPTxtEntryStartPacket.getTitleLength(aBuf),
                                        PUPTxtEntryStartPacket.getMessageLength(aBuf));
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_SCROLL_AREA:
                            if (aLen >= 12) {
                                id = aBuf.peekBits(12, 7);
                                // For example, 3 segments give PUPScrollAreaStartPacket.calcLen =
                                // 26 bytes.
                                length = PUPScrollAreaStartPacket.calcLen(
                                        PUPScrollAreaStartPacket.getSegmentCount(aBuf));
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_SCROLL_BAR:
                            if (aLen >= 8) {
                                id = aBuf.peekBits(12, 7);
                                length = PUPScrollBarStartPacket.calcLen();
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_DISPLAY_SEG:
                            if (aLen >= 7) {
                                id = aBuf.peekBits(12, 7);
                                length = PUPSegStartPacket.calcLen();
                                construct = true;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
                            if (aLen >= 9) {
                                id = aBuf.peekBits(12, 7);
                                length = PUPSegSelectStartPacket.calcLen();
                                construct = aLen >= length;
                            }
                            break;
                        case ClientEnumerations.COMPONENT_REPLACEMENT:
                            if (aLen >= 5) {
                                id = aBuf.peekBits(12, 7);
                                length = PUPSegmentReplacementPacket.calcLen();
                                construct = aLen >= length;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case GEOMETRY:
                    if (aLen >= 6) {
                        // Peeks the 4-bit area count at bit 23 and the 8-bit total move count at
                        // bit 27.
                        length = calcRequiredGeometryLen(aBuf.peekBits(4, 16 + 7),
                                aBuf.peekBits(8, 16 + 11));
                        construct = aLen >= length;
                    }
                    break;
                case NAV_MAP:
                    if (aLen >= 7) {
                        // The page-state count is derived from the 24-bit field at bit 21 through
                        // Utilities.bitsInNavigationMap.
                        int numPageStates = Utilities.bitsInNavigationMap(
                                aBuf.peekBits(24, 21));
                        // 4-bit field at bit 45 plus 4, so each entry is 4 to 19 bits wide.
                        int fieldSize = aBuf.peekBits(4, 4 + 17 + 24) + 4;

                        length = calcRequiredNavigationMapLen(numPageStates, fieldSize);
                        construct = aLen >= length;
                    }
                    break;
                default:
                    break;
            }

            // An unknown type code or subtype, or too little data, leaves construct false, so
            // nothing is read and the method returns null.
            if (construct) {
                // Holds exactly length bytes, the whole packet including its header, so inflate
                // can parse it from the start.
                byte[] rawBytes = new byte[length];
                // A zero length skips the read and stores an empty array.
                if (length != 0) {
                    aBuf.readBytes(rawBytes, length);
                }

                rawPacket = new PUPRawPacket();
                rawPacket.initialise(id, typeCode, subType, rawBytes);
            }

            return rawPacket;
        } catch (BiNuException pe) {
            throw pe;
        } catch (OutOfMemoryError oom) {
            throw oom;
        }
    }

    /* (non-Javadoc)
     * @see PUPRawPacket#inflate()
     */
    public PUPPacket inflate() throws BiNuException {
        // Stays null for any type code or subtype without a case. GEOMETRY and NAV_MAP have no
        // case here, so inflate returns null for them.
        PUPPacket packet = null;

        // Borrowed from the pool and handed back in the finally block, which runs even when
        // parsing throws.
        ByteBuf bbMain = MainPool.getByteBuffer();

        try {
            bbMain.initialise(rawBytes);

            switch (iTypeCode) {
                case COMPONENT_START:
                    switch (iSubType) {
                        case ClientEnumerations.COMPONENT_DISPLAY_SEG:
                            packet = PUPSegStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
                            packet = PUPSegSelectStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_REPLACEMENT:
                            packet = PUPSegmentReplacementPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_EXTERNAL:
                            packet = PUPExternalAppSegStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
                            packet = PUPTxtEntryStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_IMPRESSION:
                            packet = PUPPageStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_SCROLL_AREA:
                            packet = PUPScrollAreaStartPacket.makeNoPeek(bbMain);
                            break;
                        case ClientEnumerations.COMPONENT_SCROLL_BAR:
                            packet = PUPScrollBarStartPacket.makeNoPeek(bbMain);
                            break;
                        default:
                            break;
                    }
                    break;
                case GLYPH:
                    // The glyph packet comes from MainPool and is filled by initialise rather than
                    // constructed.
                    PUPTxtImgPacket ti = MainPool.getTxtImgPacket();
                    ti.initialise(bbMain);
                    packet = ti;
                    break;
                case ARTIFACT:
                    switch (iSubType) {
                        case ARTIFACT_TEXT_ENTRY_FIELD:
                            packet = PUPTxtEntryFldPacket.makeNoPeek(bbMain);
                            break;
                        case ARTIFACT_GLYPH_SEQ_ATTRS:
                            packet = PUPTxtSeqAttrsPacket.makeNoPeek(bbMain);
                            break;
                        case ARTIFACT_RAW_TEXT_SEQ:
                            packet = PUPRawTextPacket.makeNoPeek(bbMain);
                            break;
                        case ARTIFACT_GLYPH_SEQ:
                            PUPTxtSeqPacket tsp = MainPool.getTxtSeqPacket();
                            tsp.initialise(bbMain);
                            packet = tsp;
                            break;
                        case ARTIFACT_IMAGE_SEQ:
                            // Reuses the one instance held in MainPool.imageSeqPacket and
                            // re-initialises it in place, so each inflate of this subtype
                            // overwrites what an earlier call returned. The rectangle case below
                            // behaves the same way.
                            MainPool.imageSeqPacket.initialise(bbMain);
                            packet = MainPool.imageSeqPacket;
                            break;
                        case ARTIFACT_RECTANGLE:
                            MainPool.rectPacket.initialise(bbMain);
                            packet = MainPool.rectPacket;
                            break;
                    }
                    break;
            }
        } catch (BiNuException pe) {
            throw pe;
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            MainPool.returnByteBuffer(bbMain);
        }

        return packet;
    }

    /**
     * Converts bits to bytes, rounding up: 35 bits per area, 11 per move and 44 fixed, plus 7
     * before the shift. For example, 2 areas and 3 moves give (70 + 33 + 7 + 44) >> 3 = 19.
     */
    private static int calcRequiredGeometryLen(int cntAreas, int cntTotalMoves) {
        return ( //
                cntAreas * 35 + cntTotalMoves * 11 + 7 + 44 //
        ) >> 3;
    }

    /**
     * 49 fixed bits plus (2 + fieldSize) bits per page state, rounded up to bytes. For example, 3
     * states with fieldSize 4 give (49 + 18 + 7) >> 3 = 9.
     */
    private static int calcRequiredNavigationMapLen(int numPageStates, int fieldSize) {
        return (49 + numPageStates * (2 + fieldSize) + 7) >> 3;
    }
}
