package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
* The <code>ImgSeqPacket</code> class is responsible for decoding the PUP <code>ImgSeqPacket</code>.
*
* <p>
* The packet is laid out as follows:
*
* 	Type  				:the PUP type (4 bits)
*	subtype				:the PUP subtype (3 bits)
*	x 					:the x coordinate of the top left hand corner of the image (11 bits, signed)
*	y 					:the y coordinate of the top left hand corner of the image (11 bits, signed)
*	num 				:the number of images in the sequence (7 bits)
*	inline				:the number of images followed by two extra bytes (7 bits)
*	horizontal			:flag indicating whether the sequence runs horizontally (1 bit)
*	i,i+N 				:the image indices (8 bits each); an index of 0xFF is followed by two more bytes
*
*/

public class PUPImgSeqPacket extends PUPPacket {

	public int iX;
	public int iY;
	public int iNum;
	public byte[] iImageIndices;

	public boolean iIsHorizontal;

	// 44 header bits plus 8 bits per image and 16 bits per inline image, rounded up to whole bytes
	public static int calcLen(int aImageCount,int variableSizeImages) {
		// For example, 5 images with 1 inline gives (44+40+16+7)>>3 = 13 bytes.
		return ((44 + aImageCount * 8 + variableSizeImages * (2 * 8) + 7) >> 3);
	}


	public void reset() {
		iImageIndices = null;
	}


	/**
	* Reads the next <code>ImgSeqPacket</code> from aBuf into this object.
	*
	* @param aBuf  the <code>ByteBuf</code> buffer to read from
	*
	*/
	public void initialise(ByteBuf aBuf) throws BiNuException {

		try {

			iTypeCode = aBuf.readBits(4);
			iSubType = aBuf.readBits(3);
			// COORD_SIZE is negative, which here marks an 11-bit signed read.
			iX = aBuf.readBits(COORD_SIZE);
			iY = aBuf.readBits(COORD_SIZE);
			iNum = aBuf.readBits(7);
			int variableSizeImages = aBuf.readBits(7);
			iIsHorizontal = aBuf.readBits(1) != 0;
			// Sized for all indices plus 2 extra bytes for each declared inline image.
			iImageIndices = new byte[iNum+(variableSizeImages*2)];
			int index = 0;
			for (int i = 0; i < iNum; i++) {
				iImageIndices[index++] = aBuf.readBitsAsByte(8);
				// An index of 0xFF takes this branch.
				if (iImageIndices[index-1] == (byte) 0xFF) {
					// Grows the array when more 0xFF indices appear than were declared inline,
					// keeping room for the remaining single-byte indices.
					if (index + 2 + (iNum - 1 - i) > iImageIndices.length) {
						byte[] larger = new byte[index + 2 + (iNum - 1 - i)];
						System.arraycopy(iImageIndices, 0, larger, 0, index);
						iImageIndices = larger;
					}
					iImageIndices[index++] = aBuf.readBitsAsByte(8);
					iImageIndices[index++] = aBuf.readBitsAsByte(8);
				}
		   	}

			// Uses the declared inline count, so extra 0xFF entries beyond it are not counted in
			// iLen.
			iLen = calcLen(iNum,variableSizeImages);

		}
		catch (BiNuException pe) {
			throw pe;
		}

	}

}
