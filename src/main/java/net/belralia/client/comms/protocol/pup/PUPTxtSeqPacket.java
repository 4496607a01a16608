/*
 * Decodes a text sequence record: a 24-bit header, a run of glyph index bytes in which a 0xFF
 * index carries two extra bytes, and optional signed kerning values, one per glyph. The class is
 * poolable. initialise borrows the glyph buffer from MainPool and fills it, and reset hands it
 * back, so each initialise should be paired with a later reset. calcKern gives the kern for a
 * glyph, or 0 when the record has none.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ByteArray;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.IPoolable;

public class PUPTxtSeqPacket extends PUPPacket implements IPoolable
{
    /*-----------------------------------------------------------------------
     * Length in bytes: 24 header bits, 8 bits per glyph index, 16 extra bits
     * per inline space and, when kerned, a sign bit plus aKernBits per glyph.
     *-----------------------------------------------------------------------*/
    public static int calcLen (int aNumDelimitedFonts, int aNumInlineSpaces, int aKernBits)
    {
        // Example: 10 glyphs, 1 inline space and 3 kern bits give 24 + 10 + 30 + 80 + 16 = 160
        // bits, and (160 + 7) >> 3 = 20 bytes. Without kerning, the same record needs (120 + 7) >>
        // 3 = 15 bytes.
        return (aKernBits > 0)
            ? (24 +
               aNumDelimitedFonts +
               (aNumDelimitedFonts * aKernBits) +
               (aNumDelimitedFonts * 8) +
               (aNumInlineSpaces * 16)
              + 7) >> 3
            : (24 +
               (aNumDelimitedFonts * 8) +
               (aNumInlineSpaces * 16)
              + 7) >> 3;
    }

    // Data
    public int iNum; 
    public int iKernBits; 
    public ByteArray iGlyphIndicesBuff;
    private byte[] iKerns; 

    public void reset ()
    {
        this.iNum = 0;
        this.iKernBits = 0;
        this.iKerns = null;
        // After this call the buffer belongs to the pool again, so iGlyphIndicesBuff must not be
        // read until initialise takes a new one.
        MainPool.returnByteArray(this.iGlyphIndicesBuff);
    }

    public void initialise (ByteBuf aBuf)
        throws BiNuException
    {
        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iSubType = aBuf.readBits(3);
            this.iNum = aBuf.readBits(6);
            int lNumInlineSpaces = aBuf.readBits(6);
            this.iKernBits = aBuf.readBitsAsByte(5);
            {
                // Each inline space allows one 0xFF escape and its two extra bytes, so 10 glyphs
                // with 1 space need at most 12 bytes.
                int lMaxLen = this.iNum + lNumInlineSpaces * 2;
                this.iGlyphIndicesBuff = MainPool.getByteArray();
                this.iGlyphIndicesBuff.initialise(lMaxLen);
                byte[] lBuf = this.iGlyphIndicesBuff.iBytes;
                int lPos = 0;
                for (int i = 0; i < this.iNum; i++)
                {
                    byte lIndx = (byte)aBuf.readBits(8);
                    lBuf[lPos++] = lIndx;
                    // An index of 0xFF is followed by two more bytes.
                    if (lIndx == -1)
                    {
                        // Throws when the escapes outnumber the inline space count, because the
                        // extra bytes would not fit in the buffer.
                        if (lPos + 2 > lMaxLen)
                        {
                            throw new BiNuException(ErrorCodes.ERROR_LINEAR_BUFFER_TOO_SMALL);
                        }
                        lBuf[lPos++] = (byte)aBuf.readBits(8);
                        lBuf[lPos++] = (byte)aBuf.readBits(8);
                    }
                }
            }

            // Kerns
            if (this.iKernBits > 0)
            {
                this.iKerns = new byte[this.iNum];
                for (int i = 0; i < this.iNum; i++)
                {
                    // Each kern is a sign bit followed by an iKernBits-bit magnitude; the value is
                    // negated when the sign bit is set and then stored as a byte.
                    boolean lIsNeg = aBuf.readBits(1) == 1;
                    byte lKern = (byte)aBuf.readBits(this.iKernBits);
                    if (lIsNeg)
                    {
                        lKern = (byte)-lKern;
                    }                   
                    this.iKerns[i] = lKern;
                }
            }
            this.iLen = calcLen(this.iNum, lNumInlineSpaces, this.iKernBits);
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

    public int calcKern (int aIndx)
    {
        return (this.iKerns == null) ? 0 : this.iKerns[aIndx];
    }
}
