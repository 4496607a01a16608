/*
 * Decodes a text entry field record: a 5-byte bit-packed header followed by a name and a value of
 * variable length. make peeks the two length bytes without consuming them, so it can return null
 * until the whole record has arrived. The private constructor then reads the header, name and
 * value in order and sets iLen to the full size.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtEntryFldPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * min reqd length in bytes
     *-----------------------------------------------------------------------
     * 40 bits
     * 40 / 8 = 5 bytes, followed by the variable length name and value
     *-----------------------------------------------------------------------*/


    public static PUPTxtEntryFldPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        int lNameLen;
        int lValueLen;

        if (aLen < 5)
        {
            return null;
        }

        // The name length sits after 4+3+1+1+1+8 = 18 header bits, and the value length comes 8
        // bits later at 26, which matches the constructor's read order.
        lNameLen = aBuf.peekBits(8, 18);
        lValueLen = aBuf.peekBits(8, 26);

        return (aLen < calcLen(lNameLen, lValueLen)) ? null : new PUPTxtEntryFldPacket(aBuf);
    }

    public static PUPTxtEntryFldPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPTxtEntryFldPacket(aBuf);
    }

    public static int calcLen (int aNameLen, int aValueLen)
    {
        // Example: a 4-byte name and a 10-byte value give 5 + 4 + 10 = 19 bytes. Each length is at
        // most 255.
        return 5 + aNameLen + aValueLen;
    }

    // Data
    public final boolean iIsHideValue;
    public final boolean iIsMandatory;
    public final boolean iIsFullScrn;
    public final int iMaxLen;
    public final String iName;
    public final String iValue;

    private PUPTxtEntryFldPacket (ByteBuf aBuf)
        throws BiNuException
    {
        int lNameLen;
        int lValueLen;

        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iSubType = aBuf.readBits(3);
            this.iIsHideValue = aBuf.readBits(1) == 1;
            this.iIsMandatory = aBuf.readBits(1) == 1;
            this.iIsFullScrn = aBuf.readBits(1) == 1;
            this.iMaxLen = aBuf.readBits(8);
            lNameLen = aBuf.readBits(8);
            lValueLen = aBuf.readBits(8);
            // Skips the 6 padding bits that bring the header from 34 to 40 bits, so the name
            // starts on a byte boundary.
            aBuf.readBits(6);

            if (lNameLen > 0)
            {
                byte[] nBytes = new byte[lNameLen];
                aBuf.readBytes(nBytes, lNameLen);
                this.iName = new String(nBytes);
            }
            else
            {
                // A zero length leaves the name null rather than empty, and the value follows the
                // same rule. Both strings are decoded with the platform default charset.
                this.iName = null;
            }

            if (lValueLen > 0)
            {
                byte[] vBytes = new byte[lValueLen];
                aBuf.readBytes(vBytes, lValueLen);
                this.iValue = new String(vBytes);
            }
            else
            {
                this.iValue = null;
            }

            this.iLen = calcLen(lNameLen, lValueLen);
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
