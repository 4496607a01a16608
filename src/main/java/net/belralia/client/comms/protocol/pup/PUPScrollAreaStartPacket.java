/*
 * Parses the start of a scroll area: id, visible size, mode, step sizes, virtual size and a list
 * of segments. The fixed fields total 96 bits, which is MIN_LENGTH. make returns null below that
 * length, and calcLen adds the size of the segment list.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPScrollAreaStartPacket extends PUPPacket {
    public static final int MIN_LENGTH = 12;

    public final int iWidth;
    public final int iHeight;
    public final int iMode;
    public final int iHStepSize;
    public final int iVStepSize;
    public final int iNumSegs;

    public final int iVirtualWidth;
    public final int iVirtualHeight;
    public final int[] iSegs;

    public static PUPScrollAreaStartPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        return (aLen < MIN_LENGTH) ? null : new PUPScrollAreaStartPacket(aBuf);
    }

    public static PUPScrollAreaStartPacket makeNoPeek(ByteBuf aBuf) throws BiNuException {
        return new PUPScrollAreaStartPacket(aBuf);
    }

    public static int calcLen(int segCount) {
        // Adds 37 bits per segment, rounded up to bytes. For example, 3 segments give 12 + ((111 +
        // 7) >> 3) = 26.
        return MIN_LENGTH + ((segCount * 37 + 7) >> 3);
    }

    public static int getSegmentCount(ByteBuf aBuf) throws BiNuException {
        // 7-bit count at bit 57, the sum of the fields the constructor reads before it. This
        // offset must stay in step with that read order.
        return aBuf.peekBits(7, 4 + 3 + 12 + 9 + 9 + 2 + 9 + 9);
    }

    private PUPScrollAreaStartPacket(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iSubType = aBuf.readBits(3);
            iId = aBuf.readBits(12);

            iWidth = aBuf.readBits(9);
            iHeight = aBuf.readBits(9);

            iMode = aBuf.readBits(2);

            iHStepSize = aBuf.readBits(9);
            iVStepSize = aBuf.readBits(9);

            iNumSegs = aBuf.readBits(7);

            iVirtualWidth = aBuf.readBits(16);
            iVirtualHeight = aBuf.readBits(16);
            // Reads iNumSegs entries from the buffer, so the virtual size must be read before the
            // list.
            iSegs = Utilities.readSegmentList(iNumSegs, aBuf);

            iLen = calcLen(iNumSegs);
        } catch (BiNuException pe) {
            throw pe;
        } catch(OutOfMemoryError oom){
            throw oom;
        }
    }
}
