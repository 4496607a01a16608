/*
 * Collects the client's configuration as static fields. The final constants fix the connection,
 * thread, timing and buffer settings. The non-final fields are pool, store, cache and queue sizes
 * that can change while the program runs. getParameter and setParameter expose a subset of the
 * mutable fields by identifiers from ClientEnumerations. Each identifier must appear in both
 * switches so that reads and writes reach the same field. Everything is static and the constructor
 * is private, so all callers share one set of values.
 */
package net.belralia.client;

import net.belralia.shared.ClientEnumerations;

/**
 * Stores and manages all user and non user defined configurable parameters.
 * 
 *
 */
public class AppParameters
{
   // Content Server parameters
	public static final String SERVER_ADDRESS = "content.example";
	/**
	 * The main port and a second one that is kept separately as a fallback.
	 */
	public static final int SERVER_PORT = 80;
	public static final int FALLBACK_PORT = 2096;

	// Client web page must end identity parameter 
	public static final String CLIENT_WEB_PAGE = "http://client.example/?bid=";


	public static final String COMMS_THREAD_NAME = "CommsThread";

	public static final String WORKER_THREAD_NAME = "WorkerThread";

	public static final int APPLICATION_TIMEOUT = 30000;

	public static final int STATUS_SEND_PERIOD = 120000;

	public static final int INACTIVE_TIMEOUT_PERIOD = 120000;

	public static final int STATUS_SEND_INITIAL_DELAY = 20000;

	public static final int APPLICATION_GAUGE_UPDATE_RATE = 250;
	
	//	 Parameters used to determine when various classes are pooled

	public static int OOM_THRESHOLD = 5 * 1024;
	public static int MAX_GLYPH_STORE_SIZE = 200 * 1024;
	public static int MAX_PAYLOAD_STORE_SIZE = 200 * 1024;
	public static int MAX_PAYLOAD_WRITE_COUNT = 5;
	public static int MAX_PAYLOAD_WRITE_SIZE = 12 * 1024;
	public static int MAX_SESSION_STORE_SIZE = 200 * 1024;
	public static int MIN_SESSION_WRITE_COUNT = 5;
	public static int MAX_SESSION_WRITE_COUNT = 10;

	/**
	 * Fields in this block are plain statics that are not reachable through setParameter, so any
	 * change must assign them directly.
	 */
	public static int GLYPH_POOL_SIZE = 2;
	public static int UBER_INT_ARRAY_POOL_SIZE = 2;
	public static int BYTE_BUF_POOL_SIZE = 2;
	public static int BYTE_ARRAY_POOL_SIZE = 2;
	public static int BYTE_ARRAY_DEFAULT_SIZE = 100;
	public static int INT_ARRAY_POOL_SIZE = 2;
	public static int INT_ARRAY_DEFAULT_SIZE = 100;
	public static int TXT_IMG_PKT_POOL_SIZE = 1;
	public static int TXT_SEQ_PKT_POOL_SIZE = 1;
	public static int INT_ARRAY2_POOL_SIZE = 10;
	public static int ACTIVE_SEGMENT_COLOUR = 126;
	

	public static final int GLYPH_BUFF_REALLOC_SIZE = 256;

	// Parameters used by file cache and image cache
	

	public static final int STAT_PERSIST_MIN_WAIT_TIME = 30000;

	public static final int LAST_SESSION_STAT_UPLOAD_MIN_WAIT_TIME = 10000;

	public static final int MIN_GLYPHS_FOR_PERSIST = 25;

	public static final int MIN_SESSION_ITEMS_FOR_PERSIST  = 1;

	/**
	 * These two are final, unlike the cache sizes below, so they cannot be tuned at run time.
	 */
	public static final int PAGE_CONSTRUCTION_STACK_MAX_SIZE = 2;
	public static final int SEGMENT_CONSTRUCTION_STACK_MAX_SIZE = 2;

	public static int SPLASH_BACKGROUND = 0x00000000;
	public static int SPLASH_TEXT = 0x00FFFFFF;

	/**
	 * The fields from here through LOW_MEMORY_WARNING_THRESHOLD are the values that getParameter
	 * and setParameter reach, except RAW_GLYPH_SUB_CACHE_SIZE, which is final.
	 */
	public static int GLYPH_CACHE_MAX_SIZE = 100;

	public static int MAX_RAW_GLYPH_SUB_CACHES = 10;
	
	public static final int RAW_GLYPH_SUB_CACHE_SIZE = 100;
	
	public static int DICTIONARY_MAX_CACHE_SIZE = 5;
	public static int PAGE_MAX_CACHE_SIZE = 5;
	public static int SEGMENT_MAX_CACHE_SIZE = 10;
	public static int IMAGE_MAX_CACHE_SIZE = 4;
	
	public static int LOCAL_IMAGE_CACHE_SIZE = 10;
	public static int MAX_L2_IMAGE_QUEUE_SIZE = 10;
	public static int MAX_L2_SESSION_QUEUE_SIZE = 60;

	public static int MIN_RESOURCE_WAIT_TIME = 1500;

	public static int PAYLOAD_REQUESTS_QUEUE_SIZE = 10;
	public static int SEGMENT_REQUESTS_QUEUE_SIZE = 20;
	public static int GLYPH_REQUESTS_QUEUE_SIZE = 50;
	public static int DICTIONARY_REQUESTS_QUEUE_SIZE = 10;

	public static int LOW_MEMORY_WARNING_THRESHOLD = 75;
		
	/**
	 * Keeps the class from being instantiated, since every member is static.
	 */
	private AppParameters()
	{}
	
	/**
	 * Maps an identifier to the current value of its field. There is no default case, so an
	 * unknown identifier returns -1, which a caller cannot tell apart from a field that was set to
	 * -1.
	 */
	public static int getParameter(int paramIdentifier)
	{
		int paramValue = -1;

		switch(paramIdentifier)
		{
			case ClientEnumerations.PARAM_TYPE_LOW_MEMORY_THRESHOLD:
			{	
				paramValue = LOW_MEMORY_WARNING_THRESHOLD;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_MIN_RESOURCE_QUEUE_WAIT:
			{	
				paramValue = MIN_RESOURCE_WAIT_TIME;
			}
			break;
			
			case ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE:
			{	
				paramValue = GLYPH_CACHE_MAX_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES:
			{	
				paramValue = MAX_RAW_GLYPH_SUB_CACHES;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE:
			{	
				paramValue = DICTIONARY_MAX_CACHE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE:
			{	
				paramValue = PAGE_MAX_CACHE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE:
			{	
				paramValue = SEGMENT_MAX_CACHE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE:
			{	
				paramValue = IMAGE_MAX_CACHE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE:
			{	
				paramValue = LOCAL_IMAGE_CACHE_SIZE;
			}
			break;
			
			case ClientEnumerations.PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE:
			{	
				paramValue = MAX_L2_IMAGE_QUEUE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE:
			{	
				paramValue = MAX_L2_SESSION_QUEUE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS:
			{	
				paramValue = PAYLOAD_REQUESTS_QUEUE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS:
			{	
				paramValue = SEGMENT_REQUESTS_QUEUE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS:
			{	
				paramValue = GLYPH_REQUESTS_QUEUE_SIZE;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS:
			{	
				paramValue = DICTIONARY_REQUESTS_QUEUE_SIZE;
			}
			break;
		}
		return paramValue;
	}	
	
	/**
	 * Assigns the value without any range check, so zero or a negative size is stored as given.
	 * Returns true for a known identifier and false from the default case, leaving all fields
	 * unchanged.
	 */
	public static boolean setParameter(int paramIdentifier, int paramValue)
	{
		boolean done = true;

		switch(paramIdentifier)
		{
			case ClientEnumerations.PARAM_TYPE_LOW_MEMORY_THRESHOLD:
			{	
				LOW_MEMORY_WARNING_THRESHOLD = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_MIN_RESOURCE_QUEUE_WAIT:
			{	
				MIN_RESOURCE_WAIT_TIME = paramValue;
			}
			break;
			
			case ClientEnumerations.PARAM_TYPE_GLYPH_CACHE_MAX_SIZE:
			{	
				GLYPH_CACHE_MAX_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RAW_GLYPH_MAX_SUBCACHES:
			{	
				MAX_RAW_GLYPH_SUB_CACHES = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_DICTIONARY_CACHE_MAX_SIZE:
			{	
				DICTIONARY_MAX_CACHE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_PAGE_CACHE_MAX_SIZE:
			{	
				PAGE_MAX_CACHE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_SEGMENT_CACHE_MAX_SIZE:
			{	
				SEGMENT_MAX_CACHE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_IMAGE_CACHE_MAX_SIZE:
			{	
				IMAGE_MAX_CACHE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_LOCAL_IMAGE_CACHE_MAX_SIZE:
			{	
				LOCAL_IMAGE_CACHE_SIZE = paramValue;
			}
			break;
			
			case ClientEnumerations.PARAM_TYPE_L2_IMAGE_QUEUE_MAX_SIZE:
			{	
				MAX_L2_IMAGE_QUEUE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_L2_SESSION_QUEUE_MAX_SIZE:
			{	
				MAX_L2_SESSION_QUEUE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_PAYLOAD_REQUESTS:
			{	
				PAYLOAD_REQUESTS_QUEUE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_SEGMENT_REQUESTS:
			{	
				SEGMENT_REQUESTS_QUEUE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_GLYPH_REQUESTS:
			{	
				GLYPH_REQUESTS_QUEUE_SIZE = paramValue;
			}
			break;

			case ClientEnumerations.PARAM_TYPE_RESOURCE_QUEUE_MAX_DICTIONARY_REQUESTS:
			{	
				DICTIONARY_REQUESTS_QUEUE_SIZE = paramValue;
			}
			break;

			default:
			{
				done = false;
			}
			break;
		}		
		return done;
	}	
}
