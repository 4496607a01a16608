/*
 * Decodes a fixed 6-byte text sequence attribute record holding a position, an increment, an
 * orientation flag and a colour. make returns null until 6 bytes are available, and makeNoPeek
 * reads without that check. The private constructor reads the fields in wire order and sets iLen.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtSeqAttrsPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * reqd length in bytes
     *-----------------------------------------------------------------------
     * 45 bits
     * 48 / 8 = 6 bytes
     *-----------------------------------------------------------------------*/


    public static PUPTxtSeqAttrsPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        return (aLen < calcLen()) ? null : new PUPTxtSeqAttrsPacket(aBuf);
    }

    public static PUPTxtSeqAttrsPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPTxtSeqAttrsPacket(aBuf);
    }

    public static int calcLen ()
    {
        return 6;
    }

    // Data
    public int iX;
    public int iY;
    public int iIncr;
    public boolean iIsHorizontal;
    public int iColor;

    private PUPTxtSeqAttrsPacket (ByteBuf aBuf)
        throws BiNuException
    {
        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iSubType = aBuf.readBits(3);
            // Both coordinates use the shared COORD_SIZE width, so the position fields change size
            // with that constant.
            this.iX = aBuf.readBits(COORD_SIZE);
            this.iY = aBuf.readBits(COORD_SIZE);
            this.iIncr = aBuf.readBits(6);
            this.iIsHorizontal = aBuf.readBitsAsByte(1) != 0;
            {
                // Each channel is 3 bits, from 0 to 7, and Utilities.makeColor combines the three
                // into the single iColor value.
                int lRed = aBuf.readBitsAsByte(3);
                int lGreen = aBuf.readBitsAsByte(3);
                int lBlue = aBuf.readBitsAsByte(3);
                this.iColor = Utilities.makeColor(lRed, lGreen, lBlue);
            }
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
