package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
 *
 * The <code>PageStartPacket</code> class is responsible for decoding the PUP <code>PageStartPacket</code>.
 *
 */

public class PUPPageStartPacket extends PUPPacket {

	// minimum packet length in bytes
	public static final int MIN_LENGTH = 6;

	public final int[] iSegs;

	public final int iTTL;

    /**
     * Returns the number of bytes which are required so that a <type>PageStartPacket</type> can be made
     * @param aSegCount the number of segments in the PageStartPacket
     *
     * @return the number of bytes in the PageStartPacket
     */
    public static int calcLen(int aSegCount) {
		// Holds 42 header bits plus 37 bits per segment, e.g. 2 segments gives (42+74+7)>>3 = 15
		// bytes.
		return (42 + (aSegCount * 37) + 7) >> 3;
    }


 	/**
 	 * Gets the number of segments in the page
 	 * @param aBuf - the buffer of bits to read from
	 *
	 * @return the number of segments in the page
	 * @exception BiNuException - if anything goes wrong
 	 */
 	public static int getSegmentCount(ByteBuf aBuf) throws BiNuException {
 		// The 7-bit count starts at bit 35, after the 4+3+12+16 header bits, so there are at most
 		// 127 segments.
 		return aBuf.peekBits(7,35);
 	}

   /**
    * Unmarshals the next <code>PageStartPacket</code> object from aBuf if the buffer is big
    * enough to contain it.
    *
    * @param aBuf  the <code>ByteBuf</code> buffer to read from.
    * @param aLen  the number of bytes available in aBuf.
    *
    * @return the <code>PageStartPacket</code> object decoded from aBuf, null if the buffer containing the
    *        bits from the packet is not big enough
    *
    * @throws BiNuException if an error occurs within the ByteBuf to X level
    *
    */
    public static PUPPageStartPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        PUPPageStartPacket pageStart = null;
        // first peek at the segment count
        if (aLen >= MIN_LENGTH) {
            int segCnt = getSegmentCount(aBuf);

            int packetLen = calcLen(segCnt);

            if (aLen >= packetLen) {
            	pageStart = new PUPPageStartPacket(aBuf);
            }
        }
        return pageStart;
	}

	/**
	 * No length check; the caller must already hold the full packet.
	 */
	public static PUPPageStartPacket makeNoPeek(ByteBuf byteBuffer) throws BiNuException {
		return new PUPPageStartPacket(byteBuffer);
	}

	/**
	* Performs the actual unmashalling operation of a PageStartPacket object
	*/
    private PUPPageStartPacket(ByteBuf aBuf) throws BiNuException {
		try {
			int segCnt = 0;
			iTypeCode = aBuf.readBits(4);
			iSubType = aBuf.readBits(3);
			iId = aBuf.readBits(12);
			iTTL = aBuf.readBits(16);

			segCnt = aBuf.readBits(7);

			// The segment list length follows from segCnt; calcLen assumes 37 bits per segment.
			iSegs = Utilities.readSegmentList(segCnt,aBuf);

			iLen = calcLen(segCnt);

		}
		catch (BiNuException pe) {

			throw pe;

		}

    }

}
