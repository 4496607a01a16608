/*
 * Decodes a fixed 9-byte segment-select start record. make returns null until calcLen bytes are
 * available; otherwise the private constructor reads every field in wire order and stores calcLen
 * in iLen for the caller to consume. makeNoPeek reads without the length check, so the caller must
 * already know the bytes are there.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPSegSelectStartPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * reqd length in bytes
     *-----------------------------------------------------------------------
     * 68 bits
     * 72 / 8 = 9 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LENGTH = (4 + 3 + 12 + 12 + 12 + 9 + 9 + 7 + 7) / 8;


    public static PUPSegSelectStartPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        // The 68 field bits plus the 7 in MIN_LENGTH give 75, which integer division turns into 9
        // bytes, rounding the partial last byte up.
        return (aLen < calcLen()) ? null : new PUPSegSelectStartPacket(aBuf);
    }

    public static PUPSegSelectStartPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPSegSelectStartPacket(aBuf);
    }

    public static int calcLen ()
    {
        return MIN_LENGTH;
    }

    // Data
    public final int iTargetImpId;
    public final int iDictId;
    public final int iWidth;
    public final int iHeight;
    public final int iSubPkts;

    private PUPSegSelectStartPacket (ByteBuf aBuf)
        throws BiNuException
    {
        this.iTypeCode = aBuf.readBits(4);
        this.iSubType = aBuf.readBits(3);
        this.iId = aBuf.readBits(12);
        this.iTargetImpId = aBuf.readBits(12);
        this.iDictId = aBuf.readBits(12);
        this.iWidth = aBuf.readBits(9);
        this.iHeight = aBuf.readBits(9);
        this.iSubPkts = aBuf.readBits(7);
        this.iLen = calcLen();
    }
}
