/*
 * Decodes a fixed-size scroll-bar start record from a bit stream. make checks that the caller's
 * byte count covers calcLen before the private constructor reads the fields in wire order, while
 * makeNoPeek skips that check. The constructor stores calcLen in iLen so the caller can advance
 * past exactly these bytes.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPScrollBarStartPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * reqd length in bytes
     *-----------------------------------------------------------------------
     * 57 bits
     * 64 / 8 = 8 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LENGTH = (4 + 3 + 12 + 1 + 9 + 3 + 9 + 9 + 7 + 7) / 8;


    public static PUPScrollBarStartPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        // Returns null rather than throwing when fewer than 8 bytes are available, so the caller
        // can wait for more data. The 57 field bits plus the trailing 7 in MIN_LENGTH make 64
        // bits, which is 8 bytes.
        return (aLen < calcLen()) ? null : new PUPScrollBarStartPacket(aBuf);
    }

    public static PUPScrollBarStartPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPScrollBarStartPacket(aBuf);
    }

    public static int calcLen ()
    {
        return MIN_LENGTH;
    }

    // Data
    public final boolean iIsHorizontal;
    public final int iWidth;
    public final int iHeight;
    public final int iThumbPos;
    public final int iThumbSize;
    public final int iChildPkts;

    private PUPScrollBarStartPacket (ByteBuf aBuf)
        throws BiNuException
    {
        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iSubType = aBuf.readBits(3);
            this.iId = aBuf.readBits(12);
            this.iIsHorizontal = aBuf.readBits(1) == 1;
            // The orientation bit decides which dimension gets 9 bits and which gets 3. A
            // horizontal bar reads width 9 then height 3, and a vertical bar the reverse, so both
            // cases consume 12 bits and the length stays fixed.
            if (iIsHorizontal)
            {
                this.iWidth = aBuf.readBits(9);
                this.iHeight = aBuf.readBits(3);
            }
            else
            {
                this.iWidth = aBuf.readBits(3);
                this.iHeight = aBuf.readBits(9);
            }
            this.iThumbPos = aBuf.readBits(9);
            this.iThumbSize = aBuf.readBits(9);
            this.iChildPkts = aBuf.readBits(7);
            this.iLen = calcLen();
        }
        catch (BiNuException pe)
        {
            throw pe;
        }
        catch (OutOfMemoryError oom)
        {
            throw oom;
        }
    }
}
