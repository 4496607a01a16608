package net.belralia.client.comms.protocol.pup;

import net.belralia.client.caching.ICacheable;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
* 
* The <code>DictPacket</code> class is responsible for decoding the PUP <code>DictPacket</code>.
*
* <p>
* The packet is laid out as follows:
* 
* 	Type  				:the PUP type (4 bits)
*	DictionaryId		:the id of the dictionary (12 bits)
*   StartIndex          :the start index of this dictionary partition (8 bits)
*   Length              :the number of image ids in this partition (8 bits)
*   ImageId             :Length image ids (16 bits each)
* 
*/

public class PUPDictPacket extends PUPPacket implements ICacheable {

	/** the index of the first image id held in this
	partition of the dictionary. Where all of the
	dictionary is held this index will be zero.
	*/
	public int    iStartIndx;

	public int[]   iImgIds;

	/**
	* Unmarshals the next <code>DictPacket</code> object from aBuf if the buffer is big 
	* enough to contain it.
	* 
	* @param aBuf  the <code>ByteBuf</code> buffer to read from
	* @param aLen  the number of bytes available in aBuf
	*
	* @return the <code>DictPacket</code> object decoded from aBuf, null if the buffer containing the
	*	  	 bits from the packet is not big enough
	*
	* @throws BiNuException if an error occurs within the ByteBuf to X level
	* 
	*/
	public static PUPDictPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
		PUPDictPacket dict = null;
		// Four bytes cover the fixed header: 4+12+8+8 bits.
		if (aLen >= 4) {
			// Peeks the 8-bit Length field at bit offset 24.
			int imgCount = aBuf.peekBits(8, 24);
            // Each image id is 2 bytes, so 5 ids need 14 bytes.
            if (aLen >= (4 + imgCount * 2)) {
                dict = new PUPDictPacket(aBuf);
            }
        }
		return dict;
	}
	
	public PUPDictPacket() {
	}

	public long totalSizeInBytes() {
		// Adds a fixed 8 plus the 4-byte header to 2 bytes per id, e.g. 10 ids give 32.
		long total = 8;
		total += 4;
		total += (iImgIds.length*2);
		return total;
	}

	/**
	 * @see ICacheable#getId()
	 */
	@Override
	public int getId() {
		return iId;
	}

	/**
	 * @see ICacheable#getCacheGroupType
	 */
	@Override
	public int getCacheGroupType() {
		return CACHE_GROUP_DICTIONARY;
	}

	/**
	 * @see ICacheable#getBytes()
	 */
	@Override
	public byte[] getBytes() throws BiNuException {
		// Dictionaries have no serialised form here; load() likewise ignores its input.
		return null;
	}

	/**
	 * @see ICacheable#load(byte[])
	 */
	@Override
	public void load(byte[] aData) throws BiNuException {
	}
	
	public boolean isAddendum() {
		// A partition with a non-zero start index continues an earlier dictionary rather than
		// starting one.
		return iStartIndx != 0;
	}
	
	/**
	 * Copies the addendum's ids into this dictionary at its start index, growing the array when
	 * needed; gaps are filled with zeros.
	 */
	public void addAddendum(PUPDictPacket aDictionary) throws BiNuException {
		int starts = aDictionary.iStartIndx;
		int len = aDictionary.iImgIds.length;
		try {
			// For example, start 200 with 56 ids needs a length of at least 256.
			int minDictLen = starts + len;  
			if (iImgIds.length < minDictLen) {
				int[] newLarge = new int[minDictLen];
				System.arraycopy(this.iImgIds,0,newLarge,0,iImgIds.length);
				System.arraycopy(aDictionary.iImgIds,0,newLarge,aDictionary.iStartIndx,aDictionary.iImgIds.length);
				iImgIds = newLarge;
			}
			else {			
				System.arraycopy(aDictionary.iImgIds,0,iImgIds,aDictionary.iStartIndx,aDictionary.iImgIds.length);
			}
		}
		catch (OutOfMemoryError oom) {
			throw oom;
		}
		
	}

	/**
	* Performs the actual unmashalling operation of a PUPDictPacket object
	*/
	private PUPDictPacket(ByteBuf aBuf) throws BiNuException {

		iTypeCode = aBuf.readBits(4);
		iId = aBuf.readBits(12);
		iStartIndx = aBuf.readBits(8);
		int count = aBuf.readBits(8);
		iImgIds = new int[count];
		for (int i = 0;i < count;i++) {
			iImgIds[i] = aBuf.readBits(16);
		}
		// Matches the size check in make: a 4-byte header plus 2 bytes per id.
		iLen = count * 2 + 4;

	}

}
