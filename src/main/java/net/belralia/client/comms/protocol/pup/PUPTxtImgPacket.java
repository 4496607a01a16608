/*
 * Decodes a text image record: a 6-byte header with an id, an outer width and the size and offset
 * of an inner area, followed by that area's pixels packed at 2 bits each. The class is poolable.
 * The constructor allocates the ByteArray once, initialise refills it from the buffer, and reset
 * clears the fields so the object can be reused. make peeks the inner size to confirm the whole
 * record is present before it builds a fresh packet.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

public class PUPTxtImgPacket extends PUPPacket implements IPoolable
{
    /*-----------------------------------------------------------------------
     * min reqd length in bytes
     *-----------------------------------------------------------------------
     * 48 bits
     * 48 / 8 = 6 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LEN_BYTES = (4 + 16 + 6 + 6 + 6 + 5 + 5) / 8;

    public int iOuterWidth;
    // Inner data 
    public int iInnerWidth;
    public int iInnerHeight;
    public int iInnerX;
    public int iInnerY;
    public ByteArray iData;

    public PUPTxtImgPacket ()
    {
        try
        {
            this.iData = new ByteArray(0x28);
        }
        catch (OutOfMemoryError oom)
        {
            throw oom;
        }
    }

    /*-----------------------------------------------------------------------
     * Peek the header to see if we have enough data to read the entire packet.
     *-----------------------------------------------------------------------*/
    public static PUPTxtImgPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        int lHeaderLen;
        PUPTxtImgPacket lPkt = null;

        // The header is 4+16+6+6+6+5+5 = 48 bits, or 6 bytes; with fewer bytes the inner size
        // cannot be peeked.
        lHeaderLen = MIN_LEN_BYTES;
        if (aLen >= lHeaderLen)
        {
            // Inner width and height follow the 4-bit type, the 16-bit id and the 6-bit outer
            // width, at bit offsets 26 and 32.
            int lInnerWidth = aBuf.peekBits(6, 26);
            int lInnerHeight = aBuf.peekBits(6, 32);
            if (aLen >= calcLen(lInnerWidth, lInnerHeight))
            {
                lPkt = new PUPTxtImgPacket();
                lPkt.initialise(aBuf);
            }
        }

        return lPkt;
    }

    public static int calcLen (int aWidth, int aHeight)
    {
        return MIN_LEN_BYTES + PUPTxtImgPacket.calcCompressedDataLen(aWidth, aHeight);
    }

    public void reset ()
    {
        this.iId = -1;
        this.iOuterWidth = 0;
        this.iInnerX = 0;
        this.iInnerY = 0;
        this.iInnerWidth = 0;
        this.iInnerHeight = 0;
        this.iData.reset();
    }

    public void initialise (ByteBuf aBuf)
        throws BiNuException
    {
        int lZipDataLen;

        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iId = aBuf.readBits(16);
            this.iOuterWidth = aBuf.readBits(6);
            this.iInnerWidth = aBuf.readBits(6);
            this.iInnerHeight = aBuf.readBits(6);
            this.iInnerX = aBuf.readBits(5);
            this.iInnerY = aBuf.readBits(5);
            lZipDataLen = PUPTxtImgPacket.calcCompressedDataLen(this.iInnerWidth, this.iInnerHeight);
            this.iData.initialise(lZipDataLen);
            aBuf.readBytes(this.iData.iBytes, lZipDataLen);
            // iLen covers the header and the pixel bytes, for example 6 + 4 = 10 for a 5 by 3
            // area.
            this.iLen = MIN_LEN_BYTES + lZipDataLen;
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

    /**
     * Example: a 5 by 3 area has 15 pixels, which is 30 bits, and (30 + 7) >> 3 = 4 bytes. The
     * 6-bit sizes cap the area at 63 by 63, which is 993 bytes.
     */
    private static int calcCompressedDataLen (int aWidth, int aHeight)
    {
        // 2 bits per pixel
        // 7 so we round up when dividing by 8
        return (aWidth * aHeight * 2 + 7) >> 3;
    }
}
