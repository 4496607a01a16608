/*
 * Reads values of up to 32 bits, most significant bit first, from a byte array. It tracks a
 * whole-byte read position plus a bit offset of 0 to 7 within the current byte. initialise or
 * reset must supply the array and its length before any read, and readBytes and readLong drop any
 * partly read byte first.
 */
package net.belralia.shared;

public class ByteBuf implements IPoolable 
{
	private byte[] iBuf;
	private int iLen;
	private int iBitPos;
	private int iGetPos;
    
	public ByteBuf()
    {
    }
    public ByteBuf(byte[] aBuf)
    {
        initialise(aBuf);
    }
    public void initialise(byte[] aBuf)
    {
        this.iBuf = aBuf;
        if (aBuf == null)
        {
            reset(0);
        }
        else
        {
            reset(aBuf.length);
        }
    }
    public void initialise(byte[] aBuf, int aLen)
    {
        this.iBuf = aBuf;
        reset(aLen);
    }
    public void reset()
    {
        reset(0);
    }
    public void reset(int aLen)
    {
        iBitPos = 0;
        iGetPos = 0;
        iLen = aLen;
    }
    public int bytes()
    {
        return iLen - iGetPos;
    }
    public int peekBits(int aBits, int aOffset) throws BiNuException
    {
        return peekBits(aBits, aOffset, true);
    }
    private int peekBits(int aBits, int aOffset, boolean aChkUnderFlow) throws BiNuException
    {
        long lResult = 0;
        int lLen, lOffset;
        if (aBits == 0)
            return 0;
        if (aBits > 32)
            throw new BiNuException(ErrorCodes.ERROR_MAX_PEEK_EXCEEDED);
		
		boolean isSigned = false;
		if (aBits < 0)
			isSigned = true;
		
		if (aBits < 0) //Special value to accomodate reading signed values
			aBits = -aBits; //Set to +ve
		
        // reject reads that would run past the remaining bits
        if (aChkUnderFlow && aBits + aOffset > ((bytes() - 1) << 3) + (8 - iBitPos))
            throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);
		
        // Counts the bytes the read spans: at iBitPos 5 a 6-bit read gives (5 + 6 + 7) >>> 3 = 2
        // bytes. After loading those 16 bits, the shift below is 8 - ((5 + 6) & 7) = 5, which
        // leaves the 6 wanted bits lowest.
        lLen = ((iBitPos + aOffset & 7) + aBits + 7) >>> 3;
        lOffset = (iBitPos + aOffset) >>> 3;
        while (lLen > 0)
        {
            lResult <<= 8;
            lResult |= (iBuf[(iGetPos + lOffset) % iBuf.length] & 0xFF);
            lOffset++;
            lLen--;
        }
        lOffset = ((iBitPos + aOffset + aBits) & 7);
        if (lOffset != 0)
        {
            lResult >>= (8 - lOffset);
        }
        // The mask is built as a long so a 32-bit read still works, since 1L << 32 does not wrap.
        int intResult =  (int)(lResult & ((1L << (aBits)) - 1));
        
		if (isSigned)
		{
			int signBit = (1 << (aBits - 1));
			// Sign extension: a 4-bit read of 14 with sign bit 8 gives (14 ^ 8) - 8 = -2.
			intResult = (intResult ^ signBit) - signBit;
		}
	
        return intResult;
    }
    public int readBits(int aBits) throws BiNuException
    {
        // No underflow check here, unlike the public peekBits.
        int result = peekBits(aBits, 0, false);

		if (aBits < 0) //Special value to accomodate reading signed values
			aBits = -aBits; //Set to +ve
		
        iGetPos += (((iBitPos + aBits) >>> 3));
        iBitPos = (iBitPos + aBits) & 7;
        
        return result;
    }
    public byte readBitsAsByte(int aBits) throws BiNuException
    {
        return (byte) readBits(aBits);
    }
    public void readBytes(byte[] aDestBuf, int aLen) throws BiNuException
    {
        skipPadBits();
        if (aLen > iBuf.length)
            throw new BiNuException(ErrorCodes.ERROR_BUFFER_TOO_SMALL);
        if (aLen > bytes())
            throw new BiNuException(ErrorCodes.ERROR_BUFFER_UNDERFLOW);
        System.arraycopy(iBuf,iGetPos, aDestBuf, 0, aLen);
        iGetPos += aLen;
    }

    public long readLong() throws BiNuException
    {
    	long value;
    	byte[] b = new byte[8];
    	
    	readBytes(b, 8);
    	
    	value = 0;
    	
    	for (int i = 0;i<8;i++)
    	{     
    		value <<= 8;     
    		value |= b[i] & 0xFF;
		}
    	
    	return value;
    }

    
    public void skipPadBits()
    {
        // A partly read byte counts as wholly consumed.
        if (iBitPos != 0)
        {
            iGetPos++;
            iBitPos = 0;
        }
    }
}
