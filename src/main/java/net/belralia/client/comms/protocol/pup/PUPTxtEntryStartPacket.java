/*
 * Decodes a text entry start record: a 5-byte bit-packed header holding a field count, an id and
 * two lengths, followed by title and message bytes. make peeks both lengths through getTitleLength
 * and getMessageLength without consuming bits, and returns null until the whole record is present.
 * The private constructor then reads everything in order, decodes the text through
 * Utilities.stringFromUTF8 and sets iLen to the full size.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPTxtEntryStartPacket extends PUPPacket
{
    /*-----------------------------------------------------------------------
     * min reqd length in bytes
     *-----------------------------------------------------------------------
     * 40 bits
     * 40 / 8 = 5 bytes
     *-----------------------------------------------------------------------*/
    public static final int MIN_LENGTH = (4 + 3 + 3 + 12 + 8 + 8 + 2) / 8;


    public static int calcLen (int aTitleLen, int aMsgLen)
    {
        // The fixed 5 covers the 40 header bits. For example, a 12-byte title and a 30-byte
        // message need 5 + 12 + 30 = 47 bytes.
        return 5 + aTitleLen + aMsgLen;
    }

    public static PUPTxtEntryStartPacket make (ByteBuf aBuf, int aLen)
        throws BiNuException
    {
        PUPTxtEntryStartPacket lPkt;

        // Fewer than 5 bytes cannot hold the length fields, so nothing is peeked.
        if (aLen < 5)
        {
            lPkt = null;
        }
        else
        {
            int lTitleLen = PUPTxtEntryStartPacket.getTitleLength(aBuf);
            int lMsgLen = PUPTxtEntryStartPacket.getMessageLength(aBuf);
            lPkt = (aLen < calcLen(lTitleLen, lMsgLen)) ? null : new PUPTxtEntryStartPacket(aBuf);
        }

        return lPkt;
    }

    public static int getTitleLength (ByteBuf aBuf)
        throws BiNuException
    {
        // The title length follows 4+3+3+12 = 22 header bits, and the message length comes 8 bits
        // later at 30.
        return aBuf.peekBits(8, 22);
    }

    public static int getMessageLength (ByteBuf aBuf)
        throws BiNuException
    {
        return aBuf.peekBits(8, 30);
    }

    public static PUPTxtEntryStartPacket makeNoPeek (ByteBuf aBuf)
        throws BiNuException
    {
        return new PUPTxtEntryStartPacket(aBuf);
    }

    // Data
    public final int iNumFlds; 
    public final String iTitle; 
    public final String iMsg; 

    private PUPTxtEntryStartPacket (ByteBuf aBuf)
        throws BiNuException
    {
        int lTitleLen;
        int lMsgLen;

        try
        {
            this.iTypeCode = aBuf.readBits(4);
            this.iSubType = aBuf.readBits(3);
            this.iNumFlds = aBuf.readBits(3);
            this.iId = aBuf.readBits(12);
            lTitleLen = aBuf.readBits(8);
            lMsgLen = aBuf.readBits(8);
            // Two padding bits bring the header from 38 to 40 bits, so the title starts on a byte
            // boundary.
            aBuf.readBits(2);
            if (lTitleLen > 0)
            {
                byte[] tBytes = new byte[lTitleLen];
                aBuf.readBytes(tBytes, lTitleLen);
                this.iTitle = Utilities.stringFromUTF8(tBytes);
            }
            else
            {
                // An empty title or message is stored as null rather than as an empty string.
                this.iTitle = null;
            }
    
            if (lMsgLen > 0)
            {
                byte[] mBytes = new byte[lMsgLen];
                aBuf.readBytes(mBytes, lMsgLen);
                this.iMsg = Utilities.stringFromUTF8(mBytes);
            }
            else
            {
                this.iMsg = null;
            }

            this.iLen = calcLen(lTitleLen, lMsgLen);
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
