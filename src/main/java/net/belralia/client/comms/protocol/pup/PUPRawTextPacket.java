/*
 * Parses a raw-text artifact: a position, a box size, font settings packed into bits, and a list
 * of 16-bit payload ids. make returns null when fewer than 11 bytes are available, makeNoPeek
 * parses at once, and the constructor sets iLen from calcLen.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPRawTextPacket extends PUPPacket {
    public int iX, iY;
    public int iWidth, iHeight;
    public int iFontSize;
    public int iFontColour;
    public int iFontEffects;
    public boolean iIsBold, iIsItalic, iIsUnderlined;
    public int iFontSpacing;
    public int iPayloadCount;
    /**
     * One 16-bit id per payload, at most 127 of them because the count field is 7 bits.
     */
    public int[] iPayloadIds;

    public static PUPRawTextPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        return (aLen < 11) ? null : new PUPRawTextPacket(aBuf);
    }

    public static PUPRawTextPacket makeNoPeek(ByteBuf aBuf) throws BiNuException {
        return new PUPRawTextPacket(aBuf);
    }

    public static int calcLen(int payloadCount) {
        // A 9 byte header followed by a 16 bit id per payload.
        return payloadCount * 2 + 9;
    }


    private PUPRawTextPacket(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iSubType = aBuf.readBits(3);
            iX = aBuf.readBits(-11);
            iY = aBuf.readBits(-11);
            iWidth = aBuf.readBits(9);
            iHeight = aBuf.readBits(9);
            iFontSize = aBuf.readBits(2);
            // 3 bits per colour channel, 0 to 7 each, combined by Utilities.makeColor.
            int red = aBuf.readBitsAsByte(3);
            int green = aBuf.readBitsAsByte(3);
            int blue = aBuf.readBitsAsByte(3);
            iFontColour = Utilities.makeColor(red, green, blue);
            iFontEffects = aBuf.readBits(3);
            // Bit 0 means bold, bit 1 italic and bit 2 underlined; for example, 5 gives bold and
            // underlined.
            iIsBold = (iFontEffects & 1) == 1;
            iIsItalic = (iFontEffects & 2) == 2;
            iIsUnderlined = (iFontEffects & 4) == 4 ;
            iFontSpacing = aBuf.readBits(2);
            iPayloadCount = aBuf.readBits(7);
    
            // Two bits of padding.
            aBuf.readBits(2);
            
            // The fixed fields take 70 bits, and the 2 padding bits make 72, the 9-byte header
            // that calcLen assumes.
            iPayloadIds = new int[iPayloadCount];
            for(int i = 0 ; i < iPayloadCount; i++) {
                iPayloadIds[i] = aBuf.readBits(16);
            }

            iLen = calcLen(iPayloadCount);
        } catch (BiNuException pe) {
            throw pe;
        } catch(OutOfMemoryError oom){
            throw oom;
        }
    }
}
