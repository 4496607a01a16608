/*
 * Packs bit fields, most significant bit first, into a growing byte stream, holding a partial byte
 * until later bits fill it. writeLong and byteAlign flush that byte so whole-byte data starts on a
 * boundary. getInstance hands out one shared writer and clears it on each call, so the bytes from
 * getBytes must be taken before the next call.
 */
package net.belralia.shared;

import java.io.ByteArrayOutputStream;

public class ByteBufferWriter 
{
	private ByteArrayOutputStream iBuf = new ByteArrayOutputStream();
	private byte iIncomplteByte;
	private int iBitOffs;
	private static ByteBufferWriter instance;
	
    public static ByteBufferWriter getInstance()
    {
    	if (instance == null)
    	{
    		instance = new ByteBufferWriter();
    	}
        instance.reset();
        return instance;
    }

    private void reset()
    {
        iBitOffs = 0;
        iIncomplteByte = 0;
        iBuf.reset();
    }

    /**
     * A pending partial byte is left out until byteAlign writes it.
     */
    public byte[] getBytes()
    {
    	return iBuf.toByteArray();
    }

    public void writeBits(int aIntBits, int aLen) 
    {
        int lLen = aLen;

        long lVal;
        byte[] data;
        
        // Puts the pending bits in front of the new ones. With pending bits 011 (stored as 0x60)
        // and a 6-bit value 42, lVal is 3 << 6 | 42 = 234 over 9 bits, so one byte, 117, is
        // written and one bit stays pending.
        lVal = (iIncomplteByte >> (8 - iBitOffs)) << lLen;
        // aIntBits must fit in aLen bits, or its higher bits land on top of the pending ones.
        lVal |= aIntBits;
        lLen += iBitOffs;
        iBitOffs = lLen % 8;
        if (iBitOffs > 0)
        {
            iIncomplteByte = (byte)(lVal & ((1 << iBitOffs) - 1));
            iIncomplteByte <<= (8 - iBitOffs);
            lVal >>= iBitOffs;
            lLen -= iBitOffs;
        }

        lLen >>= 3;
        if (lLen > 0)
        {
            data = new byte[lLen];
        	for (int i = lLen - 1; i >= 0; i--)
            {
                data[i] = (byte) (lVal & 0xFF);
                lVal >>= 8;
            }
        	
        	iBuf.write(data, 0, data.length);
        }
    }

    public void writeBytes(byte[] aBytes, int aLen)
    {
        if (iBitOffs == 0)
        {
            iBuf.write(aBytes, 0, aLen);
        }
        else
        {
        	for (int i = 0; i < aLen; i++)
            {
                // masked, as writeBits wants no bits set above the 8 it writes
                writeBits(aBytes[i] & 0xFF, 8);
            }
        }
    }
    
    public void writeLong(long aLVal)
    {
    	byte[] lBytes = new byte[8];
    	
    	byteAlign();
    	
        for (int i = 7; i >= 0; i--)
        {
            lBytes[i] = (byte)(aLVal & 0xFF);
            aLVal >>= 8;
        }

    	iBuf.write(lBytes, 0, lBytes.length);    	
    }
    
    public void writeLong(long aLVal, int aLen)
    {
        long lVal = aLVal;
        byte[] data; 

        byteAlign();
        
        data = new byte[aLen];
        	for (int i = aLen - 1; i >= 0; i--)
            {
                data[i] = (byte) (lVal & 0xFF);
                lVal >>= 8;
            }
        	
        	iBuf.write(data, 0, data.length);
    }

    public void byteAlign() 
    {
        if (iBitOffs != 0)
        {
        	iBuf.write(iIncomplteByte);
            iIncomplteByte = 0;
            iBitOffs = 0;
        }
    }
	
}
