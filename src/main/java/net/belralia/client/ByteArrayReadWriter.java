/*
 * Reads and writes primitive values and strings in big-endian order over a byte array supplied by
 * the caller, with separate write and read cursors that each advance by the number of bytes
 * handled. Values must be read back in the order they were written. Neither cursor is checked
 * against the array length or against the other, so running past the end throws
 * ArrayIndexOutOfBoundsException. writeUTF and readUTF use a two-byte length prefix followed by
 * modified UTF-8.
 */
package net.belralia.client;

public class ByteArrayReadWriter
{
	private byte[] buf;
	private int writePos;
	private int readPos;

    public ByteArrayReadWriter(byte[] buf)
    {
		this.buf = buf;
		writePos = 0;
		readPos = 0;
    }

    /**
     * Rewinds both cursors but leaves the array contents in place.
     */
    public void reset()
    {
    	writePos = 0;
    	readPos = 0;
    }

    /**
     * Bytes written since construction or reset, independent of how many have been read.
     */
    public int count()
    {
		return writePos;
    }

    public void printBuffer()
    {
		System.out.print("[");
		for (int i = 0; i < writePos; i++) 
		{
			// A negative byte is sign-extended first, so 0x80 prints as ffffff80.
			System.out.print(Integer.toHexString(buf[i]));
			if (i != writePos - 1) 
				System.out.print(", ");
		}
		System.out.println("]");
    }
    
    public void writeByte(byte aByte)
    {
		buf[writePos++] = (byte)aByte;
    }

    public byte readByte()
    {
		return buf[readPos++];
    }

    public void write(byte[] b, int off, int len)
    {
		System.arraycopy(b, off, buf, writePos, len);
		writePos += len;
    }

    public int read(byte[] b, int off, int len)
    {
		System.arraycopy(buf, readPos, b, off, len);
		readPos += len;
		return len;
    }

    public void writeBoolean(boolean v)
    {
		buf[writePos++] = (byte)(v ? 1 : 0);
    }

    public boolean readBoolean()
    {
		int val = buf[readPos++];
		return (val != 0);
    }

    public void writeInt(int v)
    {
		buf[writePos++] = (byte)((v >>> 24) & 0xFF);
		buf[writePos++] = (byte)((v >>> 16) & 0xFF);
		buf[writePos++] = (byte)((v >>>  8) & 0xFF);
		buf[writePos++] = (byte)((v >>>  0) & 0xFF);
    }

    public int readInt()
    {
		// Masking with 0xFF stops sign extension; bytes 00 00 01 02 give 258.
		int v1 = buf[readPos++] & 0xFF;
		int v2 = buf[readPos++] & 0xFF;
		int v3 = buf[readPos++] & 0xFF;
		int v4 = buf[readPos++] & 0xFF;
		return ((v1 << 24) + (v2 << 16) + (v3 << 8) + (v4 << 0));
    }

    public void writeLong(long v)
    {
		buf[writePos++] = (byte)((int)(v >>> 56) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>> 48) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>> 40) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>> 32) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>> 24) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>> 16) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>>  8) & 0xFF);
		buf[writePos++] = (byte)((int)(v >>>  0) & 0xFF);
    }

    public long readLong()
    {
		// The first byte is left signed because shifting it by 56 puts its sign in the top bit.
		// The 48-to-24 shifts cast to long first so that bit 31 does not make the value negative,
		// while the last three shifts fit in a positive int.
		return (((long)buf[readPos++] << 56) +
			((long)(buf[readPos++] & 255) << 48) +
			((long)(buf[readPos++] & 255) << 40) +
			((long)(buf[readPos++] & 255) << 32) +
			((long)(buf[readPos++] & 255) << 24) +
			((buf[readPos++] & 255) << 16) +
			((buf[readPos++] & 255) <<  8) +
			((buf[readPos++] & 255) <<  0));
    }

    public void writeShort(int v)
    {
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
    }

    public short readShort()
    {
		int v1 = buf[readPos++] & 0xFF;
		int v2 = buf[readPos++] & 0xFF;
		return (short)((v1 << 8) + (v2 << 0));
    }

    public void writeChar(int v)
    {
		buf[writePos++] = (byte)((v >>> 8) & 0xFF);
		buf[writePos++] = (byte)((v >>> 0) & 0xFF);
    }

    public char readChar()
    {
		int v1 = buf[readPos++] & 0xFF;
		int v2 = buf[readPos++] & 0xFF;
		return (char)((v1 << 8) + (v2 << 0));
    }

    public void writeUTF(String s)
    {
		// The first pass counts encoded bytes for the length prefix: 1 for U+0001 to U+007F, 2 up
		// to U+07FF including U+0000, and 3 above that.
		int strlen = s.length();
		int utflen = 0;
		int i;
	
		for (i = 0; i < strlen; i++)
		{
	    	int c = s.charAt(i);
	    	if ((c >= 0x0001) && (c <= 0x007F))
	    	{
				utflen++;
	    	}
	    	else if (c > 0x07FF)
	    	{
				utflen += 3;
	    	}
	    	else
	    	{
				utflen += 2;
	    	}
		}
	
		buf[writePos++] = (byte)((utflen >>> 8) & 0xFF);
		buf[writePos++] = (byte)((utflen >>> 0) & 0xFF);
	
		// Copies the leading run of plain ASCII byte for byte, then the second loop carries on
		// from the first char that needs more bytes.
		for (i = 0; i < strlen; i++)
		{
	    	int c = s.charAt(i);
	    	if (!((c >= 0x0001) && (c <= 0x007F))) 
	    		break;
	    
	    	buf[writePos++] = (byte)c;
		}
	
		for (; i < strlen; i++)
		{
		    int c = s.charAt(i);
	    	if ((c >= 0x0001) && (c <= 0x007F))
	    	{
				buf[writePos++] = (byte)c;
	    	}
	    	else if (c > 0x07FF)
	    	{
				buf[writePos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
				buf[writePos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
				buf[writePos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    	}
	    	else
	    	{
				// Two-byte form, e.g. é (U+00E9) becomes C3 A9 and U+0000 becomes C0 80, so no
				// zero byte is ever written.
				buf[writePos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
				buf[writePos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    	}
		}
    }

    public String readUTF()
    {
    	// length is written as an unsigned 16-bit value
    	int utflen = readShort() & 0xFFFF;
    	byte[] bytearr = new byte[utflen];
    	// Each byte yields at most one char, so utflen chars is always enough room.
    	char[]chararr = new char[utflen];
    
    	int c, char2, char3;
    	int count = 0;
    	int chararr_count=0;
    
    	read(bytearr, 0, utflen);
    
    	// Copies leading ASCII bytes directly, stopping at the first byte with its top bit set.
    	while (count < utflen)
    	{
			c = (int) bytearr[count] & 0xff;
			if (c > 127) break;
			count++;
			chararr[chararr_count++]=(char)c;
    	}
    
    	while (count < utflen)
    	{
    		c = (int) bytearr[count] & 0xff;
			// The top four bits of the lead byte pick the one-, two- or three-byte form.
			switch (c >> 4)
			{
    			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
	    			/* 0xxxxxxx*/
	    			count++;
	    			chararr[chararr_count++]=(char)c;
	    			break;
    			case 12: case 13:
	    			/* 110x xxxx   10xx xxxx*/
	    			count += 2;
	    			char2 = (int) bytearr[count-1];
	    			chararr[chararr_count++]=(char)(((c & 0x1F) << 6) |
										(char2 & 0x3F));
	    			break;
    			case 14:
	    			/* 1110 xxxx  10xx xxxx  10xx xxxx */
	    			count += 3;
	    			char2 = (int) bytearr[count-2];
	    			char3 = (int) bytearr[count-1];
	    			chararr[chararr_count++]=(char)(((c & 0x0F) << 12) |
										((char2 & 0x3F) << 6) |
										((char3 & 0x3F) << 0));
	    		break;
	    		default:
	    			/* 10xx xxxx,  1111 xxxx: skip the invalid byte */
	    			count++;
	    			break;
			}
		}
	
		/* The number of chars produced may be less than utflen */
		return new String(chararr, 0, chararr_count);
    }
}
