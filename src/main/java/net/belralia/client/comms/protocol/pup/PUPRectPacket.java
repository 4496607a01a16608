/*
 * Parses a rectangle artifact into an array of Rectangle objects, one per entry in a 4-bit count.
 * An instance is meant for reuse: reset clears iLen and iRects, and initialise fills them again
 * from the buffer, creating new Rectangle objects on each call.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Rectangle;
import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
 * A (pooled) PUP Rectangle Packet.
 *
 */
public class PUPRectPacket extends PUPPacket {
    public Rectangle[] iRects;

    public static int calcLen(int rectsCount) {
        // 11 header bits (4 type, 3 subtype, 4 count) plus 59 bits per rectangle, rounded up to
        // bytes. For example, 2 rectangles give (118 + 18) >> 3 = 17, and 0 give 2.
        return (rectsCount * 59 + 7 + 11) >> 3;
    }

    public void reset() {
        iLen = 0;
        iRects = null;
    }

    public void initialise(ByteBuf aBuf) throws BiNuException {
        try {
            iTypeCode = aBuf.readBits(4);
            iSubType = aBuf.readBits(3);

            // 4 bits, so 0 to 15 rectangles.
            int n = aBuf.readBits(4);

            iRects = new Rectangle[n];
            int index = 0;
            while (n-- > 0) {
                int x = aBuf.readBits(COORD_SIZE);
                int y = aBuf.readBits(COORD_SIZE);
                int width = aBuf.readBits(9);
                int height = aBuf.readBits(9);

                // 4-bit corner radius, 0 to 15, followed by one flag for each corner.
                int cornerRadius = aBuf.readBitsAsByte(4);
                boolean isTopLeft = (aBuf.readBitsAsByte(1) != 0);
                boolean isTopRight = (aBuf.readBitsAsByte(1) != 0);
                boolean isBottomLeft = (aBuf.readBitsAsByte(1) != 0);
                boolean isBottomRight = (aBuf.readBitsAsByte(1) != 0);

                int red = aBuf.readBitsAsByte(3);
                int green = aBuf.readBitsAsByte(3);
                int blue = aBuf.readBitsAsByte(3);
                
                // Reserved
                aBuf.readBitsAsByte(2);
                
                int colour = Utilities.makeColor(red, green, blue);

                Rectangle rect = new Rectangle();
                rect.initialise(x, y, width, height, isTopLeft, isTopRight, isBottomLeft,
                        isBottomRight, cornerRadius, colour);
                this.iRects[index++] = rect;
            }

            iLen = calcLen(iRects.length);
        } catch (BiNuException pe) {
            throw pe;
        } catch(OutOfMemoryError oom){
            throw oom;
        }
    }
}
