/*
 * Decodes the bit-packed bodies of incoming PUP protocol commands into pooled PUPCommsPacket
 * objects, one static method per command kind. Each method first checks that the ByteBuf holds at
 * least that command's byte length, then takes a packet from MainPool and reads the fields in wire
 * order: a 4-bit type first, then fixed-width fields. When the buffer is too short, the method
 * returns null and only bytes() or peekBits has touched the buffer, so the caller can retry once
 * more data arrives. Packets are handed back to the pool through returnPacket, and every method
 * locks on the class.
 */
package net.belralia.client.comms;

import net.belralia.client.Utilities;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

public class PUPUnMarshaller
{


	/**
	 * Byte lengths of each command body, matching the bit widths read below; for example, reset is
	 * 4+1+3 = 8 bits = 1 byte.
	 */
	private static final int PKT_LEN_LOCATION_REQUEST =	1;
	private static final int PKT_LEN_STATUS_REQUEST =	1;
	private static final int PKT_LEN_PING_REQUEST =	2;
	private static final int PKT_MIN_LEN_PARAMETER_CMD =	2;
	private static final int PKT_LEN_STATS_CMD =	2;
	private static final int PKT_LEN_RESET_CMD =	1;
	private static final int PKT_MIN_LEN_IMPRESSION_PUSH =	3;
	/**
	 * 4-bit type plus five 4-bit fields (24 bits = 3 bytes), an 8-byte long and a 16-bit field: 3
	 * + 8 + 2 = 13.
	 */
	private static final int PKT_LEN_LOGIN_REPLY =	13;
	private static final int PKT_LEN_COMPONENT_END =	3;
	private static final int ID_SIZE = 	16;
	private static final int TYPE_SIZE = 4;
	/**
	 * 4+3+7+1 bits plus a 17-bit value = 32 bits = 4 bytes, used only for the set sub-type.
	 */
	private static final int PKT_MIN_LEN_SET_PARAMETER_CMD = 4;

	public static synchronized void returnPacket( PUPCommsPacket packetToReturn )
	{
		// Gives a packet obtained from MainPool by any unmarshal method back to the pool; the
		// caller must not use it afterwards.
		MainPool.returnCommsPacket(packetToReturn);	
	}

	public static synchronized PUPCommsPacket unmarshalResetCommand( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
		// The length check happens before anything is read, so a short buffer yields null with no
		// bits consumed.
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_RESET_CMD )
		{
			returnedValue = MainPool.getCommsPacket();
			// iTypeCode mirrors iType in every method here.
			returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
			returnedValue.iTypeCode = returnedValue.iType;
			returnedValue.iLen = PKT_LEN_RESET_CMD;
            returnedValue.iBool0 = readFromBuffer.readBits(1) == 0; // a 0 bit maps to true
            returnedValue.iInt0 = readFromBuffer.readBits(3);
		}
		return returnedValue;
	}
	
	public static synchronized PUPCommsPacket unmarshalControlInstruction( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
        // Peeks the 3-bit sub-type that follows the 4-bit type, without consuming it, to pick the
        // layout; readBits(3) reads the same field again in each case.
        int firstNibble = readFromBuffer.peekBits(3, 4);
        
        switch(firstNibble)
        {
            case PUPPacket.CTRL_SEND_PING:
                if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_PING_REQUEST )
                {
                    returnedValue = MainPool.getCommsPacket();
                    returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
                    returnedValue.iSubType = readFromBuffer.readBits(3);
                    returnedValue.iTypeCode = returnedValue.iType;
                    returnedValue.iLen = PKT_LEN_PING_REQUEST;
                    // 4 type bits + 3 sub-type bits + 9 value bits fill the 2-byte ping body.
                    returnedValue.iInt0 = readFromBuffer.readBits(9);
                }
                break;
                
            case PUPPacket.CTRL_SEND_LOCATION:
                if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_LOCATION_REQUEST )
                {
                    returnedValue = MainPool.getCommsPacket();
                    returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
        			returnedValue.iSubType = readFromBuffer.readBits(3);
                    // Padding bit that completes the single byte (4+3+1).
                    readFromBuffer.readBits(1);
        			returnedValue.iTypeCode = returnedValue.iType;
        			returnedValue.iLen = PKT_LEN_LOCATION_REQUEST;
                }
                break;
                
            case PUPPacket.CTRL_SEND_STATUS:
                if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_STATUS_REQUEST )
                {
                    returnedValue = MainPool.getCommsPacket();
                    returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
        			returnedValue.iSubType = readFromBuffer.readBits(3);
                    readFromBuffer.readBits(1);
        			returnedValue.iTypeCode = returnedValue.iType;
        			returnedValue.iLen = PKT_LEN_STATUS_REQUEST;
                }
                break;
                
            // An unknown sub-type returns null and leaves the buffer unread.
            default:
                break;    
        }
		return returnedValue;
	}
	
	public static synchronized PUPCommsPacket unmarshalLoginReply( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_LOGIN_REPLY )
		{
			returnedValue = MainPool.getCommsPacket();
			returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
			returnedValue.iTypeCode = returnedValue.iType;
			returnedValue.iLen = PKT_LEN_LOGIN_REPLY;
			returnedValue.iInt0 = readFromBuffer.readBits(4);
			returnedValue.iInt1 = readFromBuffer.readBits(4);
			returnedValue.iInt2 = readFromBuffer.readBits(4);
			returnedValue.iInt3 = readFromBuffer.readBits(4);
			returnedValue.iInt4 = readFromBuffer.readBits(4);
            // readLong is counted as 8 bytes in the 13-byte length.
            returnedValue.iLong0 = readFromBuffer.readLong(); //64bit registration id 
			returnedValue.iInt5 = readFromBuffer.readBits(16); // 2 byte pup version
		}
		return returnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalImpressionPush( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_MIN_LEN_IMPRESSION_PUSH )
		{
			// Peeks the 8-bit string-length field that sits after the 4-bit type and 12-bit field,
			// so the full length can be checked before anything is consumed.
			int stringlen = readFromBuffer.peekBits(8, 16);
			// Example: a string length of 5 gives 5 + 3 = 8 bytes needed; with only 7 available
			// the method returns null.
			int minpacketlen = stringlen+PKT_MIN_LEN_IMPRESSION_PUSH;
			if (packetSize >= minpacketlen)
			{
				returnedValue = MainPool.getCommsPacket();
				returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
				returnedValue.iTypeCode = returnedValue.iType;
				returnedValue.iLen = minpacketlen;
				returnedValue.iInt0 = readFromBuffer.readBits(12);
                int messagelen = readFromBuffer.readBits(8);
				returnedValue.iInt1 = messagelen;
				// A zero length reads no string bytes and leaves iStrings unassigned here.
				if (messagelen > 0)
                {
				    byte[] buf = new byte[messagelen];
                
                    readFromBuffer.readBytes(buf, messagelen);
                    String name = Utilities.stringFromUTF8(buf);
            
				    String[] names = new String[1];
				    names[0] = name;
				    returnedValue.iStrings = names;
                }
			}
		}
		return returnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalComponentEnd( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_COMPONENT_END )
		{
			returnedValue = MainPool.getCommsPacket();
			returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
			returnedValue.iTypeCode = returnedValue.iType;
			returnedValue.iLen = PKT_LEN_COMPONENT_END;
			// 4+3+12+5 bits = 24 bits = the 3-byte body.
			returnedValue.iInt0 = readFromBuffer.readBits(3);
			returnedValue.iInt1 = readFromBuffer.readBits(12);
			returnedValue.iInt2 = readFromBuffer.readBits(5);
		}
		return returnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalStatsQuery( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_LEN_STATS_CMD )
		{
			returnedValue = MainPool.getCommsPacket();
			returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
			returnedValue.iTypeCode = returnedValue.iType;
			returnedValue.iLen = PKT_LEN_STATS_CMD;
			// Only 4+7 = 11 bits are read, while iLen reports 2 bytes.
			returnedValue.iInt0 = readFromBuffer.readBits(7);
		}
		return returnedValue;
	}

	public static synchronized PUPCommsPacket unmarshalParameterCommand( ByteBuf readFromBuffer )
		throws BiNuException
	{
		PUPCommsPacket returnedValue = null;
		int packetSize = 0,minlen = PKT_MIN_LEN_PARAMETER_CMD;
		if ( ( packetSize = readFromBuffer.bytes() ) >= PKT_MIN_LEN_PARAMETER_CMD )
		{
			// Same 3-bit sub-type peek as the control instructions; it decides whether the 17-bit
			// value is present.
			int command_type = readFromBuffer.peekBits(3, 4);
			if (command_type == ClientEnumerations.PARAM_SUB_TYPE_SET) 
				minlen = PKT_MIN_LEN_SET_PARAMETER_CMD;
			if (packetSize >= minlen)
			{
				returnedValue = MainPool.getCommsPacket();
				returnedValue.iType = readFromBuffer.readBits(TYPE_SIZE);
				returnedValue.iTypeCode = returnedValue.iType;
				// iLen is 2 for ordinary parameter commands and 4 for set commands, matching the
				// bits read below.
				returnedValue.iLen = minlen;
				returnedValue.iInt0 = readFromBuffer.readBits(3);
				returnedValue.iInt1 = readFromBuffer.readBits(7);
				returnedValue.iInt2 = readFromBuffer.readBits(1);
				if (command_type == ClientEnumerations.PARAM_SUB_TYPE_SET) 
					returnedValue.iInt3 = readFromBuffer.readBits(17);
			}
		}
		return returnedValue;
	}

}
