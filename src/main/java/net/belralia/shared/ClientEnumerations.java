/*
 * Holds the shared integer codes the client uses for components, requests, parameters, statistics,
 * payloads, keys, login results and status messages, each group marked by its name prefix. Most
 * groups count up from zero, so the same number recurs across groups, and only the group the
 * reader expects gives a number its meaning. As static final ints they are compile-time constants
 * that can serve as switch labels.
 */
package net.belralia.shared;

public class ClientEnumerations 
{	
	/**
	 * Eight component kinds numbered 0 to 7 with no gaps, so a range check of 0 to 7 covers them
	 * all.
	 */
	public static final int COMPONENT_IMPRESSION 	= 0;
	public static final int COMPONENT_DISPLAY_SEG	= 1;
	public static final int COMPONENT_SELECTABLE_SEG= 2;
	public static final int COMPONENT_TXTENTRY_SEG	= 3;
	public static final int COMPONENT_SCROLL_AREA	= 4;
	public static final int COMPONENT_SCROLL_BAR	= 5;
	public static final int COMPONENT_EXTERNAL		= 6;
	public static final int COMPONENT_REPLACEMENT	= 7;
	
	/**
	 * Segment kinds run 0 to 3; segment value 3 is not component value 3, since the two groups
	 * reuse the same numbers.
	 */
	public static final int SEGMENT_DISPLAY			= 0;
	public static final int SEGMENT_DISPLAY_POPUP	= 1;
	public static final int SEGMENT_REPLACEABLE		= 2;
	public static final int SEGMENT_APPLICATION_DEFFERRED = 3;
	
	public static final int DURATION_TYPE_IMPRESSION = 0;
	public static final int DURATION_TYPE_TTL = 1;
	public static final int DURATION_TYPE_SESSION = 2;
	
	/**
	 * Request kinds run 0 to 5 with no gaps.
	 */
	public static final int REQUEST_PAYLOAD		= 0;
	public static final int REQUEST_GLYPH		= 1;
	public static final int REQUEST_DICTIONARY	= 2;
	public static final int REQUEST_IMPRESSION	= 3;
	public static final int REQUEST_SEGMENT		= 4;
	public static final int REQUEST_BACKSTACK	= 5;
	
	public static final int KEYMAP_TARGET_IMPRESSION	= 0;
	public static final int KEYMAP_TARGET_SEGMENT		= 1;
	public static final int KEYMAP_TARGET_ACTION		= 2;
	
	/**
	 * ACTION_TARGET_CLOSE_POPUP is 0 here but APP_EXT_CLOSE_POPUP is 2, while both EXIT_BINU
	 * constants are 1, so codes from these two groups cannot be swapped for one another.
	 */
	public static final int ACTION_TARGET_CLOSE_POPUP = 0;
	public static final int ACTION_TARGET_EXIT_BINU = 1;
	public static final int ACTION_TARGET_BACK = 2;
	
	/**
	 * Status reasons run 0 to 4, with START_OF_SESSION as 0.
	 */
	public static final int STATUS_RSN_START_OF_SESSION = 0;
	public static final int STATUS_RSN_PRE_RESET		= 1;
	public static final int STATUS_RSN_POST_RESET		= 2;
	public static final int STATUS_RSN_UPDATE			= 3;
	public static final int STATUS_RSN_SERVER_COMMAND	= 4;
	
	/**
	 * Parameter types skip 4, 5, 10 and 12 and end at 18. Code that indexes by them needs 19
	 * slots, and a check for a contiguous range would accept numbers that no constant names.
	 */
	public static final int PARAM_TYPE_LOW_MEMORY_THRESHOLD = 0;
	public static final int PARAM_TYPE_MIN_RESOURCE_QUEUE_WAIT = 1;
	public static final int PARAM_TYPE_GLYPH_CACHE_MAX_SIZE = 2;
	public static final int PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES = 3;
	public static final int PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE = 6;
	public static final int PARAM_TYPE_PAGE_CACHE_MAX_SIZE = 7;
	public static final int PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE = 8;
	public static final int PARAM_TYPE_IMAGE_CACHE_MAX_SIZE = 9;
	public static final int PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE = 11;
	public static final int PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE = 13;
	public static final int PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE = 14;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS = 15;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS = 16;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS = 17;
	public static final int PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS = 18;
	
	/**
	 * The sub type group and the value type group each hold just 0 and 1.
	 */
	public static final int PARAM_SUB_TYPE_SET = 0;
	public static final int PARAM_SUB_TYPE_GET = 1;
	
	public static final int PARAM_VALUE_TYPE_INTEGER = 0;
	public static final int PARAM_VALUE_TYPE_FLOAT = 1;
	
	/**
	 * The three image formats carry the same numbers, 0 to 2, as the image payload types below, so
	 * an image payload type equals its format code.
	 */
	public static final int IMAGE_FORMAT_BINU = 0;
	public static final int IMAGE_FORMAT_JPEG = 1;
	public static final int IMAGE_FORMAT_PNG = 2;
	
	/**
	 * Statistic codes come in blocks starting at 0, 20, 40, 60, 80 and 100. No constant takes the
	 * numbers between the end of one block and the start of the next, such as 8 to 19.
	 */
	public static final int STAT_NUM_PACKETS_RECEIVED 		= 0;
	public static final int STAT_NUM_BYTES_RECEIVED 		= 1;
	public static final int STAT_NUM_PACKETS_SENT 			= 2;
	public static final int STAT_NUM_BYTES_SENT		 		= 3;
	public static final int STAT_NUM_COMMS_WRITES 			= 4;
	public static final int STAT_TOTAL_TIME_COMMS_WRITES 	= 5;
	public static final int STAT_NUM_COMMS_READS 			= 6;
	public static final int STAT_TOTAL_TIME_COMMS_READS 	= 7;
	
	public static final int STAT_SESSION_DURATION = 20;
	public static final int STAT_NUM_SERVER_RESETS = 21;
	public static final int STAT_NUM_CLIENT_RESETS = 22;
	public static final int STAT_LAST_SHUTDOWN_STATE = 23;
	public static final int STAT_NUM_GLYPHS_RECEIVED = 24;
	public static final int STAT_NUM_GLYPHS_FROM_FLASH = 25;
	public static final int STAT_NUM_GLYPHS_INFLATED = 26;
	public static final int STAT_NUM_GLYPHS_RAW = 27;
	public static final int STAT_NUM_PAGES_RECEIVED = 28;
	public static final int STAT_NUM_IMAGES_RECEIVED = 29;
	
	public static final int STAT_MAIN_STORE_SIZE = 40;
	public static final int STAT_MAIN_STORE_FREE = 41;
	public static final int STAT_SESSION_STORE_SIZE = 42;
	public static final int STAT_SESSION_STORE_FREE = 43;
	public static final int STAT_NUM_GLYPH_PERSIST_TASKS = 44;
	public static final int STAT_TOTAL_TIME_GLYPH_PERSIST_TASKS = 45;
	public static final int STAT_NUM_PAYLOAD_PERSIST_TASKS = 46;
	public static final int STAT_TOTAL_TIME_PAYLOAD_PERSIST_TASKS = 47;
	public static final int STAT_NUM_SESSION_PERSIST_TASKS = 48;
	public static final int STAT_TOTAL_TIME_SESSION_PERSIST_TASKS = 49;
	
	public static final int STAT_TOTAL_MEMORY = 60;
	public static final int STAT_AVAILABLE_MEMORY = 61;
	public static final int STAT_MIN_MEMORY = 62;
	public static final int STAT_MAX_MEMORY = 63;
	public static final int STAT_NUM_OUT_OF_MEMORY_ERRORS = 64;
	public static final int STAT_NUM_GLYPH_CACHE_RESIZES = 65;
	public static final int STAT_TOTAL_SIZE_MAIN_IMAGE_CACHE = 66;
	public static final int STAT_TOTAL_SIZE_LOCAL_LARGE_IMAGE_CACHE = 67;
	public static final int STAT_TOTAL_SIZE_LOCAL_SMALL_IMAGE_CACHE = 68;
	
	public static final int STAT_NUM_PAGE_RENDERS = 80;
	public static final int STAT_TOTAL_TIME_PAGE_RENDERS = 81;
	public static final int STAT_NUM_PAGES_NAVIGATED = 82;
	public static final int STAT_NUM_PAGES_REQUESTED = 83;
	public static final int STAT_NUM_RESOURCE_REQUESTS = 84;
	public static final int STAT_NUM_IMAGE_INFLATIONS = 85;
	public static final int STAT_TOTAL_TIME_IMAGE_INFLATIONS = 86;
	public static final int STAT_NUM_IMAGE_INFLATIONS_FAILED = 87;
	
	public static final int STAT_PAGES_FROM_KEYSTROKES			= 100;
	public static final int STAT_TOTAL_TIME_PAGES_FROM_KEYSTROKES = 101;
	public static final int STAT_MIN_PAGE_KEYSTROKE_RESPONSE_TIME = 102;
	public static final int STAT_MAX_PAGE_KEYSTROKE_RESPONSE_TIME = 103;
	
	/**
	 * Payload types run 0 to 9 with no gaps, so all ten fit in four bits.
	 */
	public static final int PAYLOAD_TYPE_IMAGE_BINU		= 0;	
	public static final int PAYLOAD_TYPE_IMAGE_JPEG		= 1;
	public static final int PAYLOAD_TYPE_IMAGE_PNG		= 2;
	public static final int PAYLOAD_TYPE_TEXT_PLAIN		= 3;
	public static final int PAYLOAD_TYPE_TEXT_COMPRESSED = 4;
	public static final int PAYLOAD_TYPE_AUDIO_MIDI = 5;
	public static final int PAYLOAD_TYPE_AUDIO_WAV = 6;
	public static final int PAYLOAD_TYPE_AUDIO_MP3 = 7;
	public static final int PAYLOAD_TYPE_AUDIO_TONE_SEQ = 8;
	public static final int PAYLOAD_TYPE_COMPRESSED_PACKETS = 9;
	
	public static final int RESET_ACTION_CLEAR_ALL_STORES = 0;
	public static final int RESET_ACTION_CLEAR_PAYLOAD_STORE = 1;
	public static final int RESET_ACTION_CLEAR_SESSION_STORE = 2;
	public static final int RESET_ACTION_CLEAR_PAY_AND_SESS_STORES = 3;
	
	/**
	 * Reset reasons run 0 to 8; from 3 on, each STORE_FULL code is followed by its APP_LIMIT code
	 * one higher.
	 */
	public static final int RESET_RSN_SERVER_COMMAND = 0;
	public static final int RESET_RSN_GLYPH_CACHE_FULL = 1;
	public static final int RESET_RSN_OUT_OF_MEMORY = 2;
	public static final int RESET_RSN_GLYPH_STORE_FULL = 3;
	public static final int RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT = 4;
	public static final int RESET_RSN_SESSION_STORE_FULL = 5;
	public static final int RESET_RSN_SESSION_STORE_FULL_APP_LIMIT = 6;
	public static final int RESET_RSN_PAYLOAD_STORE_FULL = 7;
	public static final int RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT = 8;
	
	public static final int IMPRESSION_TYPE_STANDARD = 0;
	public static final int IMPRESSION_TYPE_TEXT_ENTRY = 1;
	
	/**
	 * Font sizes are not in size order: MEDIUM is 0, below SMALL at 1, so comparing the numbers
	 * does not compare the sizes.
	 */
	public static final int FONT_SIZE_MEDIUM = 0;
	public static final int FONT_SIZE_SMALL = 1;
	public static final int FONT_SIZE_LARGE = 2;
	
	public static final int FONT_SPACING_SYSTEM = 0;
	public static final int FONT_SPACING_MONOSPACED = 1;
	public static final int FONT_SPACING_PROPORTIONAL = 2;
	
	/**
	 * KEY_INVALID, 99, lies outside the 0x0A to 0x12 span that the key codes below fill.
	 */
	public static final int KEY_INVALID					= 99;
		
	/**
	 * Key codes are listed out of numeric order, but together they cover 0x0A to 0x12 with no gap,
	 * with STAR at 0x0A as the lowest.
	 */
	public static final int KEY_LEFT                    = 0x000e;
	public static final int KEY_RIGHT                   = 0x000F;
	public static final int KEY_UP                      = 0x0010;
	public static final int KEY_DOWN                    = 0x0011;
	public static final int KEY_SELECT                  = 0x0012;
	public static final int KEY_STAR                    = 0x000A;
	public static final int KEY_POUND                   = 0x000B;
	/**
	 * KEY_ACTION and KEY_LEFT_SOFT_KEY share 0x000C, and KEY_NAVIGATE and KEY_RIGHT_SOFT_KEY share
	 * 0x000D. A key value therefore cannot say which name of a pair was meant, and one switch
	 * cannot list both names as case labels.
	 */
	public static final int KEY_ACTION                  = 0x000C;
	public static final int KEY_LEFT_SOFT_KEY			= 0x000C;
	public static final int KEY_NAVIGATE                = 0x000D;
	public static final int KEY_RIGHT_SOFT_KEY			= 0x000D;
	
	public static final int APP_EXT_OPEN_BROWSER = 0;
	public static final int APP_EXT_EXIT_BINU = 1;
	public static final int APP_EXT_CLOSE_POPUP = 2;
	public static final int APP_EXT_PHONE_CALL = 3;
	public static final int APP_EXT_SEND_SMS = 4;
	public static final int APP_EXT_PLAY_AUDIO = 5;
	
	/**
	 * Font effects are numbered 0 to 2 as separate codes, not bit flags, so one of these values
	 * cannot hold bold and italic together.
	 */
	public static final int FONT_EFFECT_BOLD = 0;
	public static final int FONT_EFFECT_ITALIC = 1;
	public static final int FONT_EFFECT_UNDERLINED = 2;
	
	/**
	 * Success is 1, not 0: a zero, such as an int field never set, reads as a protocol mismatch.
	 */
	public static final int LOGIN_RESPONSE_PROTOCOL_MISMATCH		= 0;
	public static final int LOGIN_RESPONSE_SUCCESS					= 1;
	public static final int LOGIN_RESPONSE_CLEAR_MAIN_STORE			= 2;
	public static final int LOGIN_RESPONSE_CLEAR_SESSION_STORE		= 3;
	public static final int LOGIN_RESPONSE_CLEAR_PAYLOAD_STORE		= 4;
	
	/**
	 * Message codes run 0x0000 to 0x0011 in hexadecimal with no gaps, eighteen in all.
	 */
	public static final int MESSAGE_CONNECTING 						= 0x0000;
	public static final int MESSAGE_CONNECTED 						= 0x0001;
	public static final int MESSAGE_LOGGING_IN 						= 0x0002;
	public static final int MESSAGE_LOGGED_IN 						= 0x0003;
	public static final int MESSAGE_INITIALISING_STORAGE			= 0x0004;
	public static final int MESSAGE_INITIALISING_STORAGE_1_3		= 0x0005;
	public static final int MESSAGE_INITIALISING_STORAGE_2_3		= 0x0006;
	public static final int MESSAGE_INITIALISING_STORAGE_3_3		= 0x0007;
	public static final int MESSAGE_STORAGE_INITIALISED				= 0x0008;
	public static final int MESSAGE_INITIAL_CONNECTION_FAILED		= 0x0009;
	public static final int MESSAGE_BAD_PROTOCOL					= 0x000a;
	public static final int MESSAGE_NEW_VERSION						= 0x000b;
	public static final int MESSAGE_REQUEST_TIMED_OUT				= 0x000c;
	public static final int MESSAGE_COMMUNICATIONS_FAILURE			= 0x000d;
	public static final int MESSAGE_GENERAL_ERROR					= 0x000e;
	public static final int MESSAGE_BROWSER_OPEN_DELAYED			= 0x000f;
	public static final int MESSAGE_ROTATION_UNSUPPORTED			= 0x0010;
	public static final int MESSAGE_CONNECTION_REQUIRED				= 0x0011;
	
	/**
	 * Private and empty, so no instance can be made from outside the class.
	 */
	private ClientEnumerations()
	{
	}
}
