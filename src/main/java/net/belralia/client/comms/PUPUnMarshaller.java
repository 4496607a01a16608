package net.belralia.client.comms;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;

public class PUPUnMarshaller
{


	private static final int PKT_LEN_LOCATION_REQUEST =	1;
	private static final int PKT_LEN_STATUS_REQUEST =	1;
	private static final int PKT_LEN_PING_REQUEST =	2;
	private static final int PKT_MIN_LEN_PARAMETER_CMD =	2;
	private static final int PKT_LEN_STATS_CMD =	2;
	private static final int PKT_LEN_RESET_CMD =	1;
	private static final int PKT_MIN_LEN_IMPRESSION_PUSH =	3;
	private static final int PKT_LEN_LOGIN_REPLY =	13;
	private static final int PKT_LEN_COMPONENT_END =	3;
	private static final int ID_SIZE = 	16;
	private static final int TYPE_SIZE = 4;
	private static final int PKT_MIN_LEN_SET_PARAMETER_CMD = 4;

	/**
	 * Gives a packet back to the pool it came from; a returned packet must not be used again,
	 * since a later getCommsPacket call may hand it out afresh.
	 */
	public static synchronized void returnPacket( PUPCommsPacket packetToReturn )
	{
		MainPool.returnCommsPacket(packetToReturn);	
	}

	/**
	 * Reads one byte as a 4-bit type, a 1-bit flag and a 3-bit value. Returns null and consumes
	 * nothing when the buffer is empty, so the caller can retry once more bytes arrive.
	 */
	public static synchronized PUPCommsPacket unmarshalResetCommand( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_RESET_CMD )
		{
			treturnedValue = MainPool.getCommsPacket();
			treturnedValue.iType = readFromBuffer.readBits(4);
			treturnedValue.iTypeCode = treturnedValue.iType;
			treturnedValue.iLen = 1;
            treturnedValue.iBool0 = readFromBuffer.readBits(1) == 0; // a 0 bit maps to true
            treturnedValue.iInt0 = readFromBuffer.readBits(3);
		}
		return treturnedValue;
	}
	
	public static synchronized PUPCommsPacket unmarshalControlInstruction( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
        // Peeks 3 bits at bit offset 4, just after the type nibble, without consuming them; this
        // selects the layout and the minimum length before any read commits.
        int firstNibble = readFromBuffer.peekBits(3, 4);
        
        switch(firstNibble)
        {
            case 0: // objects stack
                if ( ( packetSize = readFromBuffer.bytes() ) >= 2 )
                {
                    treturnedValue = MainPool.getCommsPacket();
                    treturnedValue.iType = readFromBuffer.readBits(4);
                    treturnedValue.iSubType = readFromBuffer.readBits(3);
                    treturnedValue.iTypeCode = treturnedValue.iType;
                    treturnedValue.iLen = 2;
                    // 4 + 3 + 9 bits fill exactly the two bytes checked above.
                    treturnedValue.iInt0 = readFromBuffer.readBits(9);
                }
                break;
                
            case 1: // browser style 
                if ( ( packetSize = readFromBuffer.bytes() ) >= 1 )
                {
                    treturnedValue = MainPool.getCommsPacket();
                    treturnedValue.iType = readFromBuffer.readBits(4);
        			treturnedValue.iSubType = readFromBuffer.readBits(3);
                    // Skips the padding bit so exactly one byte (4 + 3 + 1 bits) is consumed.
                    readFromBuffer.readBits(1);
        			treturnedValue.iTypeCode = treturnedValue.iType;
        			treturnedValue.iLen = 1;
                }
                break;
                
            case 2: // HW Buttons
                if ( ( packetSize = readFromBuffer.bytes() ) >= 1 )
                {
                    treturnedValue = MainPool.getCommsPacket();
                    treturnedValue.iType = readFromBuffer.readBits(4);
        			treturnedValue.iSubType = readFromBuffer.readBits(3);
                    readFromBuffer.readBits(1);
        			treturnedValue.iTypeCode = treturnedValue.iType;
        			treturnedValue.iLen = 1;
                }
                break;
                
            // An unknown selector returns null and leaves the buffer unread, the same result as
            // too few bytes.
            default:
                break;    
        }
		return treturnedValue;
	}
	
	/**
	 * Needs all 13 bytes before reading: 4 + 5 x 4 bits is 3 bytes, then 8 for the long and 2 for
	 * the 16-bit field, so 3 + 8 + 2 = 13.
	 */
	public static synchronized PUPCommsPacket unmarshalLoginReply( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_LOGIN_REPLY )
		{
			treturnedValue = MainPool.getCommsPacket();
			treturnedValue.iType = readFromBuffer.readBits(4);
			treturnedValue.iTypeCode = treturnedValue.iType;
			treturnedValue.iLen = PKT_LEN_LOGIN_REPLY;
			treturnedValue.iInt0 = readFromBuffer.readBits(4);
			treturnedValue.iInt1 = readFromBuffer.readBits(4);
			treturnedValue.iInt2 = readFromBuffer.readBits(4);
			treturnedValue.iInt3 = readFromBuffer.readBits(4);
			treturnedValue.iInt4 = readFromBuffer.readBits(4);
            treturnedValue.iLong0 = readFromBuffer.readLong(); //64bit registration id 
			treturnedValue.iInt5 = readFromBuffer.readBits(16); // 2 byte pup version
		}
		return treturnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalImpressionPush( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
		// Three bytes are the fixed header: 4-bit type, 12-bit value and an 8-bit string length.
		if ( ( packetSize = readFromBuffer.bytes() ) >= 3 )
		{
			// Peeks the length byte at bit offset 16 before consuming anything, so a short buffer
			// leaves the packet wholly unread; for example a length of 5 needs 5 + 3 = 8 bytes.
			int stringlen = readFromBuffer.peekBits(8, 16);
			int minpacketlen = stringlen+3;
			if (packetSize >= minpacketlen)
			{
				treturnedValue = MainPool.getCommsPacket();
				treturnedValue.iType = readFromBuffer.readBits(4);
				treturnedValue.iTypeCode = treturnedValue.iType;
				treturnedValue.iLen = minpacketlen;
				treturnedValue.iInt0 = readFromBuffer.readBits(12);
                int messagelen = readFromBuffer.readBits(8);
				treturnedValue.iInt1 = messagelen;
				// A zero length leaves iStrings as the pooled packet holds it, so readers must not
				// assume the string array is set.
				if (messagelen > 0)
                {
				    byte[] buf = new byte[messagelen];
                
                    readFromBuffer.readBytes(buf, messagelen);
                    String name = Utilities.stringFromUTF8(buf);
            
				    String[] names = new String[1];
				    names[0] = name;
				    treturnedValue.iStrings = names;
                }
			}
		}
		return treturnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalComponentEnd( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_COMPONENT_END )
		{
			treturnedValue = MainPool.getCommsPacket();
			treturnedValue.iType = readFromBuffer.readBits(4);
			treturnedValue.iTypeCode = treturnedValue.iType;
			treturnedValue.iLen = PKT_LEN_COMPONENT_END;
			// 4 + 3 + 12 + 5 bits make exactly the 3 bytes checked.
			treturnedValue.iInt0 = readFromBuffer.readBits(3);
			treturnedValue.iInt1 = readFromBuffer.readBits(12);
			treturnedValue.iInt2 = readFromBuffer.readBits(5);
		}
		return treturnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalStatsQuery( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_STATS_CMD )
		{
			treturnedValue = MainPool.getCommsPacket();
			treturnedValue.iType = readFromBuffer.readBits(4);
			treturnedValue.iTypeCode = treturnedValue.iType;
			treturnedValue.iLen = PKT_LEN_STATS_CMD;
			// 4 + 7 bits use 11 of the 2 bytes; the last 5 bits are not consumed here.
			treturnedValue.iInt0 = readFromBuffer.readBits(7);
		}
		return treturnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalParameterCommand( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket treturnedValue = null;
		int packetSize = 0,minlen = 2;
		if ( ( packetSize = readFromBuffer.bytes() ) >= 2 )
		{
			// The 3-bit subcommand at bit offset 4 decides the length: subcommand 0 carries 17
			// more bits, so it needs 4 bytes (4 + 3 + 7 + 1 + 17 = 32 bits), and any other
			// subcommand needs 2.
			int command_type = readFromBuffer.peekBits(3, 4);
			if (command_type == 0) 
				minlen = 4;
			if (packetSize >= minlen)
			{
				treturnedValue = MainPool.getCommsPacket();
				treturnedValue.iType = readFromBuffer.readBits(4);
				treturnedValue.iTypeCode = treturnedValue.iType;
				treturnedValue.iLen = minlen;
				treturnedValue.iInt0 = readFromBuffer.readBits(3);
				treturnedValue.iInt1 = readFromBuffer.readBits(7);
				treturnedValue.iInt2 = readFromBuffer.readBits(1);
				if (command_type == 0) 
					treturnedValue.iInt3 = readFromBuffer.readBits(17);
			}
		}
		return treturnedValue;
	}

}
