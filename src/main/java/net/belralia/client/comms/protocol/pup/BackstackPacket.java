package net.belralia.client.comms.protocol.pup;

import net.belralia.client.ADTStack;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
* The <code>BackstackPacket</code> class is responsible for decoding the PUP <code>BackstackPacket</code>.
*
* <p>
* The packet is laid out as follows:
*
* 	Type  				:the PUP type (4 bits)
*	Stack Depth			:the number of back stack items in the packet (4 bits)
*	Impression Id		:the page id of the loaded page (12 bits)
*
* followed by Stack Depth items of:
*
*	Impression Id		:the id of the impression at this point in the stack (12 bits)
*/
public class BackstackPacket extends PUPPacket {

	// the size of stackDepth field of the packet
	// in bits
	private static final int STACK_SIZE_BITS =  4;

	/**
	 * Page id of the loaded page, taken from the 12-bit header field.
	 */
	public int iImpressionId;

	/**
	 * Holds at most 32 entries; deeper stacks sent by the server are trimmed on decode.
	 */
	public ADTStack iBackStack = new ADTStack(32);

    public boolean isValid;

	/**
	* Unmarshals the next <code>BackstackPacket</code> object from aBuf if the buffer is big
	* enough to contain it.
	*
	* @param aBuf  the <code>ByteBuf</code> buffer to read from
	* @param aLen  the number of bytes available in aBuf
	*
	* @return the <code>BackstackPacket</code> object decoded from aBuf, null if the buffer containing the
	*        bits from the packet is not big enough
	*
	* @throws BiNuException if an error occurs within the ByteBuf to X level
	*
	*/
	public static BackstackPacket make(ByteBuf aBuf, int aLen) throws BiNuException {
        BackstackPacket backStack = null;
		// The length check uses the full stack depth, even though decoding may read fewer items.
		if (aLen > 2) {
			// Peeks the depth field at bit offset 4 without consuming it.
			int stackDepth = aBuf.peekBits(STACK_SIZE_BITS, 4);
            int minLen = calcLen(stackDepth);
            if (aLen >= minLen) {
                // Decodes into one shared instance held by MainPool, so every call returns the
                // same object, overwritten in place.
                synchronized (MainPool.backStack) {
                    MainPool.backStack.initialise(aBuf);
                }
                backStack = MainPool.backStack;
            }
        }
		return backStack;
	}

    public void reset() {
        iBackStack.reset();
    }

	/**
     * Reads the packet contents from aBuf into this object.
     *
     * @param aBuf  the <code>ByteBuf</code> buffer to read from
     *
     * @throws BiNuException if an error occurs within the ByteBuf to X level
     */
	public void initialise(ByteBuf aBuf) throws BiNuException {
        iTypeCode  = aBuf.readBits(4);
		int stackDepth = aBuf.readBits(4);
		iImpressionId = aBuf.readBits(12);

        iBackStack.reset();

        // if the stack depth is greater than the available
        // stack capacity then we'll set the number
        // of items to read as the capacity for the stack
        // and continue unmarshalling as normal
        int numItems = stackDepth;
        // Only the first capacity items are read; any further items stay in the buffer.
        if (stackDepth > iBackStack.getCapacity() ) {
            numItems = iBackStack.getCapacity();
            System.out.println("*** Warning back stack trimmed : stack depth of " + stackDepth + " exceeds available capacity " + iBackStack.getCapacity());
        }

        for (int i=0;i < numItems;i++ ) {
			// for each item in the backstack
			int impressionId = aBuf.readBits(12);
            iBackStack.push(impressionId);
		}

		// Length of what was actually read, e.g. 2 items gives (20+24+7)>>3 = 6 bytes.
		iLen = calcLen(numItems);
	}

	// 20 header bits plus 12 bits per stack item, rounded up to whole bytes
	private static int calcLen(int aStackDepth) {
		// For example, depth 3 gives (20+36+7)>>3 = 7 bytes.
		return (20 + aStackDepth * (12) + 7) >> 3;
	}
}
