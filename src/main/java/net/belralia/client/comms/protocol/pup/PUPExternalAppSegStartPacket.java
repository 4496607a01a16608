package net.belralia.client.comms.protocol.pup;

import net.belralia.client.Utilities;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

/**
* The <code>ExternalAppSegStartPacket</code> class is responsible for decoding the PUP <code>ExternalAppSegStartPacket</code>.<br>
* Inbound only.<br>
* The parameter length is set to zero if no arguments are included.<br>
* Only a maximum of 1023 bytes of UTF8 data i.e. could be bigger if multi-byte characters used.<br>
*<pre>
* <code>
* legend:
* 	Type  				:the PUP type (4 bits).
*	subtype				:the PUP subtype (3 bits).
*	Id					:the packet id (12 bits).
*   App Type			:the external application type (3 bits)
*   Param length		:the length of the parameter in bytes (10 bits)
*   Parameter			:the UTF8 encoded parameter
* </code>
*</pre>  
*/

public class PUPExternalAppSegStartPacket extends PUPPacket {

	/**
	 * The fixed header is 4+3+12+3+10 = 32 bits, i.e. 4 bytes.
	 */
	public final static int MIN_LENGTH = 4;

	/** the external application type. */
	public final int iApplicationType;

	/** length of the parameter field (may be a maximum of 1023 if all single byte UTF8 chars). */
	public final int iLength;
	
	/** the decoded parameter, or null if there is none. */
    public String iParameter;

	/**
	 * Returns the number of bytes which are required so that a <type>PUPExternalAppSegStartPacket</type> can be made
	 * @param iParamLength the length of the parameter in bytes
	 *
	 * @return the number of bytes in the PUPExternalAppSegStartPacket
	 */
	public static int calcLen(int iParamLength) {
	    // The header is a whole 4 bytes, so no rounding is needed; e.g. a 10-byte parameter gives
	    // 14.
	    return 4 + iParamLength;
	}

    /**
     * Unmarshals the next <code>ExternalAppSegStartPacket</code> object from aBuf if the buffer is big
     * enough to contain it.
     *
     * @param aBuf  the <code>ByteBuf</code> buffer to read from.
     * @param aLen  the number of bytes available in aBuf.
     *
     * @return the <code>ExternalAppSegStartPacket</code> object decoded from aBuf, null if the buffer containing the
     *        bits from the packet is not big enough
     *
     * @throws BiNuException if an error occurs within the ByteBuf to X level
     *
     */
    public static PUPExternalAppSegStartPacket make(ByteBuf aBuf,int aLen) throws BiNuException {
        PUPExternalAppSegStartPacket extAppSeg = null;

        // first peek at the parameter length
        if (aLen >= MIN_LENGTH) {
            int paramLen = getParamLength(aBuf);
            int packetLen = calcLen(paramLen);
            if (aLen >= packetLen) {// available len >= packet len
				extAppSeg = new PUPExternalAppSegStartPacket(aBuf);
            }
        }
        return extAppSeg;
    }

	/**
	 * Skips the length check; the caller must know the whole packet is already buffered.
	 */
	public static PUPExternalAppSegStartPacket makeNoPeek(ByteBuf aBuf) throws BiNuException {
		PUPExternalAppSegStartPacket extAppSeg = null;
		extAppSeg = new PUPExternalAppSegStartPacket(aBuf);
		return extAppSeg;
	}



	/**
	 * Gets the parameter length of the external app call
	 * @param aBuf - the element of <code>ByteBuf</code> to read the length from
	 *
	 * @return the length of the parameter argument of the external app call
	 * @exception BiNuException if there is an error making the call
	 */
	public static int getParamLength(ByteBuf aBuf) throws BiNuException {
		// The 10-bit length sits after 22 header bits, so it is at most 1023 bytes.
		return aBuf.peekBits(10,22);
	}

	/**
	* Performs the actual unmashalling operation of a PUPExternalAppSegStartPacket object
	*/
    private PUPExternalAppSegStartPacket(ByteBuf aBuf) throws BiNuException {

       iTypeCode = aBuf.readBits(4);
	   iSubType = aBuf.readBits(3);
       iId = aBuf.readBits(12);
	   iApplicationType = aBuf.readBits(3);
	   iLength = aBuf.readBits(10);
	   // A zero length leaves the parameter null, not an empty string.
	   if (iLength != 0) {
	   		byte[] param = new byte[iLength];
			aBuf.readBytes(param,iLength);
			iParameter = Utilities.stringFromUTF8(param);
	   }
	   else {
			iParameter = null;
	   }

        iLen = calcLen(iLength);
    }


}
