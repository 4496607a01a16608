/*
 * Decodes a fixed 7-byte segment start record. make returns null when fewer than calcLen bytes are
 * available, and makeNoPeek reads without that check. The private constructor reads the fields in
 * wire order and sets iLen so the caller can skip the record.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPSegStartPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * reqd length in bytes
     *-----------------------------------------------------------------------
     * 56 bits
     * 56 / 8 = 7 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LENGTH = (4 + 3 + 12 + 12 + 9 + 9 + 7) / 8;


    public static PUPSegStartPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        // The fields total exactly 56 bits, so MIN_LENGTH needs no rounding term: 56 / 8 = 7
        // bytes.
        return (aLen < calcLen()) ? null : new PUPSegStartPacket(aBuf);
    }

    public static PUPSegStartPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPSegStartPacket(aBuf);
    }

    public static int calcLen ()
    {
        return MIN_LENGTH;
    }

    // Data
    public final int iDictId;
    public final int iWidth;
    public final int iHeight;
    public final int iSubPkts;

    private PUPSegStartPacket (ByteBuf aBuf)
        throws BiNuException
    {
        this.iTypeCode = aBuf.readBits(4);
        this.iSubType = aBuf.readBits(3);
        this.iId = aBuf.readBits(12);
        this.iDictId = aBuf.readBits(12);
        this.iWidth = aBuf.readBits(9);
        this.iHeight = aBuf.readBits(9);
        this.iSubPkts = aBuf.readBits(7);
        // iLen is 7 for every record here, because every field has a fixed width.
        this.iLen = calcLen();
    }
}
