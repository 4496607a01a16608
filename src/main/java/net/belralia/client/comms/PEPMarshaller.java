package net.belralia.client.comms;

import java.io.UnsupportedEncodingException;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBufferWriter;
import net.belralia.shared.ErrorCodes;

/**
 * Provides marshalling capabilities to convert data to PEP packets.<br>
 * <br>
 * <b>Description</b><br>
 * <br>
 * Methodology is to obtain a ByteBufferWriter object which has the capability
 * of writing bytes in a byte or bit aligned fashion.<br>
 */
public class PEPMarshaller {
	/**
	 * Packet type codes fit in the 4 bits of TYPE_SIZE, so values stay within 0 to 15.
	 */
	private static final int STATUS = 0;
	
	private static final int NAV = 1;

	private static final int LOGIN = 2;

	private static final int LOGOUT = 3;
	
	private static final int RESET_NOTIFICATION = 4;

	private static final int RESOURCE_REQUEST = 5;

	private static final int SIZE_CHANGED = 6;

	private static final int PARAMETER_VALUE = 7;

	private static final int STATISTICS_SET = 8;

	private static final int TEXT_ENTRY_SUBMISSION = 9;

	private static final int PING_REPLY = 11;

	private static final int LOCATION_INFO = 12;

	// Number of bits allocated for packet type
	private static final int TYPE_SIZE = 4;

	/**
	 * Lower bound only, because the login packet ends with strings of varying length.
	 */
	private static final int PKT_MIN_LEN_LOGIN = 54;

	private static final int PKT_LEN_LOGOUT = 1;

	private static final int PKT_LEN_GET_PARAMETER = 4;

	private static final int PKT_MIN_LEN_STATS_SET = 2;

	private static final int PKT_LEN_SIZE_CHANGED = 3;

	private static final int PKT_MIN_LEN_RESOURCE_REQUEST = 2;

	private static final int PKT_MIN_LEN_TEXT_ENTRY_SUBMISSION = 3;

	private static final int PKT_LEN_PING_REPLY = 2;

	private static final int PKT_LEN_LOCATION_INFO = 17;

	private static final int ID_SIZE = 16;

	private static final int PKT_LEN_NAVIGATION_NOTIFICATION = 3;

	private static final int PKT_LEN_RESET_NOTIFICATION = 2;

	// ------------------------- P E P M A R S H A L L E R C  Begin --------

	// ---------------------------------------------------------------------

	/**
	 * Encodes and returns a LOGIN packet.
	 *
	 */
	public static byte[] marshalLogin(String aHost, int aProtocolVersion, long aDeviceId, long loadBalanceId, boolean sessionStoreDeleted, int displayWidth,  int displayHeight, short localGlyphCount, boolean supportsJPEG, boolean firstRenderPending, int aMajorVersion, int aMinorVersion, int aBuildVersion, String aTimeZoneId, int aTimeZoneOffset, long aLocalTime, String aPlatformId, String aHomePageUrl, String aStartPageUrl, boolean supportsLocation, boolean clientIsReconnecting, String aSupportedAudioTypes, long aLastLatitude, long aLastLongitude) throws BiNuException
	{
		ByteBufferWriter writer = ByteBufferWriter.getInstance();
		
		// Every packet starts with its 4-bit type, so the receiver can choose the decoder before
		// reading fields.
		PEPMarshaller.initialiseWriter(LOGIN, writer);
		
		writer.writeBits(aProtocolVersion, 4);
		
		writer.writeBits(aMajorVersion, 4);
		writer.writeBits(aMinorVersion, 4);
		writer.writeBits(aBuildVersion, 4);
		writer.writeBits(sessionStoreDeleted?1:0, 1);
		// Nine bits hold widths and heights from 0 to 511; larger values do not fit the field.
		writer.writeBits(displayWidth, 9);
		writer.writeBits(displayHeight, 9);
		writer.writeBits(supportsJPEG?1:0, 1);
		writer.writeLong(aDeviceId); 
		writer.writeBits(firstRenderPending?1:0, 1);
		
		// Fifteen bits hold up to 32767; the short parameter is wider than the field.
		writer.writeBits(localGlyphCount, 15);
		writer.writeBits(aTimeZoneOffset, 8);
		
		writer.writeLong(aLocalTime);
		
		int timeZoneIdLen = 0;
		if (aTimeZoneId!=null) timeZoneIdLen = aTimeZoneId.trim().length();
		writer.writeBits(timeZoneIdLen, 8);
		
		// The literal text "null", in any case, counts as no platform id and is sent with length
		// 0.
		if ((aPlatformId!=null)&&(aPlatformId.trim().equalsIgnoreCase("null"))) {
			aPlatformId = null;
		}
		
		int platformLen = 0;
		if (aPlatformId!=null) platformLen = aPlatformId.trim().length();
		writer.writeBits(platformLen, 8);
		
		int homePageLen = 0;
		if (aHomePageUrl!=null) homePageLen = aHomePageUrl.trim().length();
		
		int startPageLen = 0;
		if (aStartPageUrl!=null) startPageLen = aStartPageUrl.trim().length();
		
		// Both lengths are worked out before either is written, so the two length fields sit next
		// to each other.
		writer.writeBits(homePageLen, 8);
		writer.writeBits(startPageLen, 8);
		
		writer.writeBits(supportsLocation?1:0, 1);
		writer.writeBits(clientIsReconnecting?1:0, 1);
		
		// The bit fields so far add up to 106 bits, so padding is needed before the 64-bit values
		// start on a byte boundary.
		writer.byteAlign();
		
		writer.writeLong(aLastLatitude);
		writer.writeLong(aLastLongitude);
		writer.writeLong(loadBalanceId);
		
		int audioTypeLen = 0;
		if (aSupportedAudioTypes!=null) 
			audioTypeLen = aSupportedAudioTypes.trim().length();

		// All five length fields come before any string body, and the bodies follow in that same
		// order.
		writer.writeBits(audioTypeLen, 8);
		
		// *** Fill out strings last ***
		
		// String needs to be written to packet as is
		if(timeZoneIdLen != 0)
		{
			// Each string has its own error code, so a length mismatch shows which field failed.
			addStringBytes(aTimeZoneId.trim(), timeZoneIdLen, writer, ErrorCodes.ERROR_BAD_TIMEZONE_ENCODING);
		}
		
		if(platformLen != 0)
		{
			addStringBytes(aPlatformId.trim(), platformLen, writer, ErrorCodes.ERROR_BAD_PLATFORM_ENCODING);
		}
		
		if (homePageLen!=0) {
			addStringBytes(aHomePageUrl.trim(), homePageLen, writer, ErrorCodes.ERROR_BAD_HOMEPAGE_ENCODING);
		}
		
		if (startPageLen!=0) {
			addStringBytes(aStartPageUrl.trim(), startPageLen, writer, ErrorCodes.ERROR_BAD_STARTPAGE_ENCODING);
		}
		
		if (audioTypeLen!=0) {
			addStringBytes(aSupportedAudioTypes.trim(), audioTypeLen, writer, ErrorCodes.ERROR_BAD_AUDIOTYPES_ENCODING);
		}

		byte[] packet = writer.getBytes();

		// The five strings can be empty, so the check sets only a floor; any shorter result raises
		// -300.
		if(packet.length < PKT_MIN_LEN_LOGIN)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	/**
	 * General method for adding String byte[] form to the ByteBufferWriter
	 * object. Helper method for preparing packets.
	 *
	 */
	private static void addStringBytes(String aStringVal, int aByteLength,
			ByteBufferWriter aWriter,int errorCode) throws BiNuException 
			{
		// The caller's count is the trimmed string's character count, and the ASCII bytes must
		// match it; a mismatch or null raises errorCode.
		try
		{
			if(aStringVal != null)
			{
				// Decode to ASCII encoded byte
				byte[] data = aStringVal.getBytes("US-ASCII"); 
				if(data.length != aByteLength)
				{
					throw new BiNuException(errorCode);
				}

				aWriter.writeBytes(data, data.length);
			}
			else
			{
				throw new BiNuException(errorCode);
			}
		}
		catch(UnsupportedEncodingException uee)
		{
			throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
		}
	}

	
	public static byte[] marshalNavigationNotification(int anImpressionId, boolean aNavigatingBack) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(NAV, writer);

		// Layout is 4 type bits, 1 flag, 3 zero bits and 16 id bits, which makes exactly 3 bytes.
		writer.writeBits(aNavigatingBack ? 1 : 0, 1);

		writer.writeBits(0, 3);

		writer.writeBits(anImpressionId, ID_SIZE);

		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		if(packet.length != PKT_LEN_NAVIGATION_NOTIFICATION)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	public static byte[] marshalSizeChangedEvent(int aWidth, int aHeight) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(SIZE_CHANGED, writer);

		// Layout is 4 + 9 + 9 = 22 bits, which pads to 3 bytes.
		writer.writeBits(aWidth, 9);
		writer.writeBits(aHeight, 9);

		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();
		if(packet.length != PKT_LEN_SIZE_CHANGED)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	public static byte[] marshalResetCommand(int resetAction, int resetReason) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(RESET_NOTIFICATION, writer);

		// Using bits for smaller footprint
		writer.writeBits(resetAction, 3);
		// Layout is 4 + 3 + 4 = 11 bits, which pads to 2 bytes.
		writer.writeBits(resetReason, 4);

		// Resulting packet storage
		writer.byteAlign();

		byte[] packet = writer.getBytes();

		if(packet.length != PKT_LEN_RESET_NOTIFICATION)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}
		return(packet);
	}

	

	public static byte[] marshalLogoutEvent() throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		byte[] packet;
	
		// Encode the packet Id
		initialiseWriter(LOGOUT, writer);

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		packet = writer.getBytes();

		// Only the 4-bit type is written, padded to a single byte.
		if(packet.length != PKT_LEN_LOGOUT)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	/**
	 * <b>Purpose</b><br>
	 * <br>
	 * Encode, and return a prefixed STATUS packet. <br>
	 * <br>
	 * <b>Parameters</b> <br>
	 * <br>
	 * Status code to accompany the status changed event, and the storage
	 * entries to report.
	 */
	public static byte[] marshalStatus(int statusCode, long[] storage) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(STATUS, writer);

		// Using bits for smaller footprint
		writer.writeBits(statusCode, 3);

		// Byte boundary
		writer.byteAlign();

		// The first 8 storage entries are written
		writer.writeLong(storage[0]);
		// The storage array needs at least 8 entries; only the first 8 are written, and this
		// packet has no length check.
		writer.writeLong(storage[1]);
		writer.writeLong(storage[2]);
		writer.writeLong(storage[3]);
		writer.writeLong(storage[4]);
		writer.writeLong(storage[5]);
		writer.writeLong(storage[6]);
		writer.writeLong(storage[7]);

		// Resulting packet storage
		byte[] packet = writer.getBytes();
		return(packet);
	}

	/**
	 * <b>Purpose</b><br>
	 * <br>
	 * Encode, and return a prefixed STATS_SET packet. <br>
	 * <br>
	 * <b>Parameters</b> <br>
	 * <br>
	 * An array of [statistic id, value] pairs.
	 */
	public static byte[] marshalStatisticsSet(int[][] stats) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(STATISTICS_SET, writer);

		int numElements = stats.length;

		// Four zero bits
		writer.writeBits(0, 4);
		// Eight bits allow at most 255 pairs in the count field.
		writer.writeBits(numElements, 8);

		// Write length information
		if(numElements > 0)
		{
			// Element counter
			for(int i = 0; i < numElements; i++)
			{
				// Each pair takes 8 + 24 bits, so every element adds exactly 4 bytes.
				int[] statsElement = stats[i];

				// Statistic id
				writer.writeBits(statsElement[0], 8);
				// Value
				writer.writeBits(statsElement[1], 24);
			}
		}// end if the stat set contains event pairs

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		// Size is calculated by total number of elements
		if(packet.length != (PKT_MIN_LEN_STATS_SET + (numElements*4)))
		{
			// Example: 3 pairs give 4 + 4 + 8 bits for the header plus 3 * 4 bytes, so 2 + 12 = 14
			// bytes.
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return packet;
	}

	//
	// should pass a non-null resource ID array containing aResourceCount values.
	//
	public static byte[] marshalResourceRequest(int aType, int aResourceCount, short[] aResourceIds) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();
		int currentId;

		// Encode the packet Id
		initialiseWriter(RESOURCE_REQUEST, writer);

		// Resource type
		writer.writeBits(aType, 3);

		// Resource id count
		writer.writeBits(aResourceCount, 9);

		// Marshal resource ids to packet
		currentId = 0;
		// aResourceIds must hold at least aResourceCount entries; the count field is 9 bits, so at
		// most 511.
		for(int i = 0; i < aResourceCount; i++)
		{
			currentId = aResourceIds[i];
			writer.writeBits(currentId, ID_SIZE);
		}// end for the number of providable resource ids

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();
		// Header is 4 + 3 + 9 = 16 bits, or 2 bytes, plus 2 bytes for each id.
		if(packet.length != (PKT_MIN_LEN_RESOURCE_REQUEST + (aResourceCount*2)))
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	public static byte[] marshalTextEntrySubmission(int aImpressionId, boolean aActionKeyPressed, String[] aTextValues) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		byte[] data;

		// Encode the packet Id
		initialiseWriter(TEXT_ENTRY_SUBMISSION, writer);

		// Number of text values provided
		int textValueCount = 0;
		if(aTextValues != null)
		{
			textValueCount = aTextValues.length;
		}

		// Boolean specific
		writer.writeBits(aActionKeyPressed ? 1 : 0, 1);

		// Text value count (number of text values in the text values array)
		writer.writeBits(textValueCount, 3);

		// Widget id
		writer.writeBits(aImpressionId, ID_SIZE);

		// Mark length information for each String entry
		for(int i = 0; i < textValueCount; i++)
		{
			try
			{
				// Lengths are UTF-8 byte counts, not character counts. Each must fit the 8-bit
				// field, and the count field is 3 bits, so at most 7 values.
				data = aTextValues[i].getBytes("UTF-8");
				writer.writeBits(data.length, 8);
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
			}
		}

		// Now marshal values to packet
		int totalTextValueLength = 0;
		for(int i = 0; i < textValueCount; i++)
		{
			try
			{
				// Each value is encoded a second time here so that all lengths come before any
				// text bytes.
				data = aTextValues[i].getBytes("UTF-8");
				// Track total length of text values
				totalTextValueLength += data.length;
				// Write text to packet
				writer.writeBytes(data, data.length);
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new BiNuException(ErrorCodes.ERROR_ENCODING_NOT_SUPPORTED);
			}
		}

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		// Example: values "ab" and "c" give 3 header bytes, 2 length bytes and 3 text bytes, so 8.
		int expectedLength = PKT_MIN_LEN_TEXT_ENTRY_SUBMISSION + textValueCount + totalTextValueLength;

		if(packet.length != expectedLength) // Allow for Number of Text lengths written
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return(packet);
	}

	/**
	 * <b>Purpose</b><br>
	 * <br>
	 * Encode, and return aGET PARAM packet. <br>
	 * <br>
	 * <b>Parameters</b> <br>
	 * <br>
	 * The Id of the parameter, and its value.
	 */
	public static byte[] marshalGetParameter(int aParameterId, int aParameterValue) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(PARAMETER_VALUE, writer);

		// Parameter id
		writer.writeBits(aParameterId, 7);

		// Value count
		writer.writeBits(0, 1);

		// Amendment count
		writer.writeBits(aParameterValue, 17);

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		// Layout is 4 + 7 + 1 + 17 = 29 bits, which pads to 4 bytes.
		if(packet.length != PKT_LEN_GET_PARAMETER)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return packet;
	}

	/**
	 * <b>Purpose</b><br>
	 * <br>
	 * This field specifies the last sequence number of the PING request. The PING
	 * reply has to contain the same number as the PING request.<br>
	 * <br>
	 * <b>Parameters</b><br>
	 * <br>
	 * The sequence number for the ping request.<br>
	 * <br>
	 * <b>Description</b><br>
	 * <br>
	 * This marshaller is used to marshal the ping reply.
	 */
	public static byte[] marshalPingReply(int aSequence) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(PING_REPLY, writer);

		// Reserved
		writer.writeBits(0, 3);

		// Sequence (see corresponding PING packet)
		writer.writeBits(aSequence, 9);

		// Byte boundary
		writer.byteAlign();

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		// Nine bits keep sequence numbers from 0 to 511.
		if(packet.length != PKT_LEN_PING_REPLY)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return packet;
	}

	public static byte[] marshalLocationInfo(double latitude, double longitude) throws BiNuException
	{
		// ByteBufferWriter requires this
		ByteBufferWriter writer = ByteBufferWriter.getInstance();

		// Encode the packet Id
		initialiseWriter(LOCATION_INFO, writer);

		// Reserved
		writer.writeBits(0, 3);

		// Byte boundary
		writer.byteAlign();

		// Coordinates are written as the raw bits of their double values.
		writer.writeLong(Double.doubleToLongBits(latitude));
		// Layout is 1 header byte (4 type bits + 3 reserved bits, padded) plus 2 * 8 bytes, which
		// makes 17.
		writer.writeLong(Double.doubleToLongBits(longitude));

		// Resulting packet storage
		byte[] packet = writer.getBytes();

		if(packet.length != PKT_LEN_LOCATION_INFO)
		{
			throw new BiNuException(ErrorCodes.ERROR_PROTOCOL_MARSHALLED_BAD_PACKET);
		}

		return packet;
	}

	/**
	 * <b>Purpose</b><br>
	 * <br>
	 * All packet encoding methods rely on the use of this and will have different
	 * values for the integer specified. <br>
	 * <br>
	 * <b>Parameters</b> <br>
	 * <br>
	 * The packet type, and the ByteBufferWriter object which will be used. <br>
	 * The reason for using a ByteBufferWriter is because setting the bytes may
	 * not necessarily be aligned on the byte boundary.<br>
	 */
	protected static void initialiseWriter(int packetType, ByteBufferWriter writer)
	{
		// We need to write a fixed byte length type
		// identifier to the start of a packet so
		// different decoding can be performed.
		writer.writeBits(packetType, TYPE_SIZE);
	}
}
