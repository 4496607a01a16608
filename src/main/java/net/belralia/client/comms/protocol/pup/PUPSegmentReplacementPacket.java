/*
 * Decodes a fixed 5-byte segment replacement record that carries a replacement segment id and a
 * duration with its type. make returns null while fewer than 5 bytes are available; otherwise the
 * private constructor reads the fields in wire order and records the length in iLen. makeNoPeek
 * reads without checking.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPSegmentReplacementPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * reqd length in bytes
     *-----------------------------------------------------------------------
     * 40 bits
     * 40 / 8 = 5 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LENGTH = (4 + 3 + 12 + 12 + 3 + 6) / 8;


    public static PUPSegmentReplacementPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        // This test and the calcLen test reject the same short input, because the fields add up to
        // 40 bits, exactly 5 bytes.
        if (aLen < 5)
        {
            return null;
        }

        return (aLen < calcLen()) ? null : new PUPSegmentReplacementPacket(aBuf);
    }

    public static PUPSegmentReplacementPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPSegmentReplacementPacket(aBuf);
    }

    public static int calcLen ()
    {
        return MIN_LENGTH;
    }

    // Data
    public final int iReplacementSegId;
    public final int iDurationType;
    public final int iDuration;

    private PUPSegmentReplacementPacket (ByteBuf aBuf)
        throws BiNuException
    {
        this.iTypeCode = aBuf.readBits(4);
        this.iSubType = aBuf.readBits(3);
        this.iId = aBuf.readBits(12);
        this.iReplacementSegId = aBuf.readBits(12);
        // The 3-bit type allows values 0 to 7, and the 6-bit duration allows 0 to 63.
        this.iDurationType = aBuf.readBits(3);
        this.iDuration = aBuf.readBits(6);
        this.iLen = calcLen();
    }
}
