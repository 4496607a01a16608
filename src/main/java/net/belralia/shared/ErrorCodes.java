package net.belralia.shared;

/**
 * Class for holding all error codes
 */
public class ErrorCodes {
   
   /***** General Error Codes Section 
    * CAUTION: ADDITIONAL ERRORS MAY BE ADDED 
    * WITHIN ERROR ALLOCATION GROUPING */
   
   public static final int     ERROR_GENERAL               = -1;  // Generic failure
   public static final int     ERROR_MAX_PEEK_EXCEEDED     = -2;  // Attempted to peek ahead beyond max peek range in buffer
   public static final int     ERROR_BUFFER_UNDERFLOW      = -3;  // Attempted to access data passed the write index
   public static final int     ERROR_BUFFER_TOO_SMALL      = -4;  // Attempt to operate on buffer whose capacity is too small
   public static final int     ERROR_BUFFER_OVERFLOW       = -5;  // Attempted to store data beyond legal buffer limits
   public static final int     ERROR_LINEAR_BUFFER_TOO_SMALL= -6; // Linear buffer is too small
   public static final int     ERROR_OUT_OF_MEMORY         = -7;  // Attempted to allocation memory, but couldn't
   public static final int     ERROR_STARTUP_TIMEOUT       = -8;  // Client failed to connect in startup timeout period
   public static final int     ERROR_INITIALISATION_FAILURE= -9;  // Failure during Start-up phase
   public static final int     ERROR_APP_PARAMETER_LOAD_FAILURE = -10; // Failure to load or instantiate Application Parameter
   public static final int     ERROR_APP_PARAMETER_SAVE_FAILURE = -11; // Failure to save Application Parameter
   public static final int     ERROR_VERSION_MISMATCH      = -12; // Version mismatch
   public static final int     ERROR_INVALID_DEFINITION    = -13; // Invalid definition
   public static final int     ERROR_META_STORE_INITIALISATION_FAILURE = -14; // Failure to initialise meta store
   public static final int     ERROR_STORAGE_IMPL_NOT_FOUND= -15; // Unable to find storage implementation class
   public static final int     ERROR_STORAGE_IMPL_CREATION_FAILED = -16;  // Storage implementation creation failed 
   public static final int     ERROR_SOCKET_IMPL_NOT_FOUND= -17;  // Unable to find socket implementation class
   public static final int     ERROR_SOCKET_IMPL_CREATION_FAILED = -18;  // Socket implementation creation failed  
   public static final int     ERROR_ENCODING_NOT_SUPPORTED= -19;  // Encoding not supported
   public static final int     ERROR_BAD_TIMEZONE_ENCODING = -20;  // Timezone encoding is a bad value 
   public static final int     ERROR_BAD_PLATFORM_ENCODING = -21;  // Platform encoding is a bad value
   public static final int     ERROR_BAD_HOMEPAGE_ENCODING = -22;  // Home page encoding is a bad value
   public static final int     ERROR_BAD_STARTPAGE_ENCODING= -23;  // Start page encoding is a bad value
   public static final int     ERROR_BAD_GLYPH_PIXEL_BIT_VALUE= -24; // Bad Glyph pixel flag encountered
   public static final int     ERROR_POOLED_INSTANCE_CREATION_FAILED = -25; // Failed to create pooled instance
   public static final int     ERROR_UNZIP_FAILED          = -26;  // Failed to unzip received payload
   public static final int     ERROR_RESET_OOM_FAILED      = -27;  // Reset failed due to OOM
   public static final int     ERROR_RESET_FAILED          = -28;  // Reset has failed
   public static final int     ERROR_BAD_AUDIOTYPES_ENCODING= -29;  // Audio types encoding is a bad value
   
   /**
    * Exclusive lower bound for isGeneralError, so general codes must stay between -1 and -98
    * inclusive; a code of -99 or below is no longer reported as general.
    */
   private static final int    ERROR_GENERAL_MARKER        = -99;  // Error marker for last general error
   
   
   /***** Storage Error Codes Section 
    * CAUTION: ADDITIONAL ERRORS MAY BE ADDED 
    * WITHIN ERROR ALLOCATION GROUPING */

   public static final int     ERROR_INDEX_PERSIST_FAILED  = -100;  // Attempt to save index failed
   /**
    * The two index codes, -100 and -101, sit inside the storage range but outside the App, Session
    * and Payload sub-ranges. They match isStorageError only.
    */
   public static final int     ERROR_INDEX_LOAD_FAILED     = -101;  // Attempt to load index failed
   
   public static final int     ERROR_APP_STORE_GENERAL     = -102;  // General App Store failure
   public static final int     ERROR_APP_STORE_NOT_OPEN    = -103;  // Attempt to access without opening it first
   public static final int     ERROR_APP_STORE_INVALID_ID  = -104;  // Application Id is not in range
   public static final int     ERROR_APP_STORE_FULL        = -105;  // Application Store full, no more Apps can be stored
   public static final int     ERROR_APP_STORE_FULL_APP_LIMIT= -106;  // Application Store full (not enough free space within application reserve quota)
   public static final int     ERROR_APP_STORE_INDEX_PERSIST_FAILED= -107;  // App Store failed to persist Index
   public static final int     ERROR_APP_STORE_INDEX_LOAD_FAILED= -108;  // App Store failed to load Index
   public static final int     ERROR_APP_STORE_INFO_RESERVE_FAILED= -109;  // App Store failed to reserve space for Info Record
   public static final int     ERROR_APP_STORE_GLYPH_INDEX_RESERVE_FAILED= -110;  // App Store failed to reserve space for Glyph Index
   public static final int     ERROR_APP_STORE_GLYPHS_REC_RESERVE_FAILED= -111;  // App Store failed to reserve space for Glyph Record 

   /**
    * Exclusive lower bound for isMainStorageError. App Store codes may use -102 to -118; anything
    * added must stay above -119 to be classed as main storage.
    */
   private static final int    ERROR_APP_STORE_END_MARKER  = -119;  // Error marker for last App Store error
   
   public static final int     ERROR_SESSION_STORE_GENERAL = -120;  // General Session Store failure  
   public static final int     ERROR_SESSION_STORE_NOT_OPEN= -121;  // Attempt to access without opening it first
   public static final int     ERROR_SESSION_STORE_INVALID_ID= -122;  // Partition Id is not in range
   public static final int     ERROR_SESSION_STORE_FULL    = -123;  // Session storage is full
   public static final int     ERROR_SESSION_STORE_FULL_APP_LIMIT= -124;  // Not enough free space within Partition quota
   public static final int     ERROR_SESSION_STORE_INDEX_PERSIST_FAILED = -125;  // Failed to persist Index
   public static final int     ERROR_SESSION_STORE_INDEX_LOAD_FAILED = -126; // Failed to load Index   
   public static final int     ERROR_SESSION_STORE_DICTIONARY_INDEX_RESERVE_FAILED = -127; // Failed to reserve index for dictionary   
   public static final int     ERROR_SESSION_STORE_PAGE_INDEX_RESERVE_FAILED = -128; // Failed to reserve index for a page    
   public static final int     ERROR_SESSION_STORE_SEGMENT_INDEX_RESERVE_FAILED = -129; // Failed to reserve index for a segment
   
   public static final int     ERROR_SESSION_STORE_PAGE_LOAD_FAILED = -130; // Failure to load a Page   
   public static final int     ERROR_SESSION_STORE_PAGE_PERSIST_FAILED = -131; // Failure to persist a Page
   public static final int     ERROR_SESSION_STORE_SEGMENT_LOAD_FAILED = -132; // Failure to load a Segment   
   public static final int     ERROR_SESSION_STORE_SEGMENT_PERSIST_FAILED = -133; // Failure to persist a Segment
   public static final int     ERROR_SESSION_STORE_DICT_LOAD_FAILED = -134; // Failure to load a Dictionary   
   public static final int     ERROR_SESSION_STORE_DICT_PERSIST_FAILED = -135; // Failure to persist a Dictionary
   
   /**
    * Exclusive lower bound for isSessionStorageError. Session Store codes may use -120 to -138.
    */
   private static final int    ERROR_SESSION_STORE_END_MARKER= -139;  // Error marker for last Session Store error
   
   // Payload Store Errors
   public static final int     ERROR_PAYLOAD_STORE_GENERAL = -140;  // General Payload Store failure   
   public static final int     ERROR_PAYLOAD_STORE_NOT_OPEN= -141;  // Attempt to access without opening it first
   public static final int     ERROR_PAYLOAD_STORE_INVALID_ID= -142;  // Partition Id is not in range
   public static final int     ERROR_PAYLOAD_STORE_FULL    = -143;  // No more payloads can be stored
   public static final int     ERROR_PAYLOAD_STORE_FULL_APP_LIMIT= -144;  // Not enough free space within Partition quota
   public static final int     ERROR_PAYLOAD_STORE_INDEX_RESERVE_FAILED = -145;  // Unable to reserve space for Index
   public static final int     ERROR_PAYLOAD_STORE_INDEX_PERSIST_FAILED = -146;  // Failed to persist Index
   public static final int     ERROR_PAYLOAD_STORE_INDEX_LOAD_FAILED = -147; // Failed to load Index  
   public static final int     ERROR_PAYLOAD_STORE_PAYLOAD_LOAD_FAILED = -149; // Failed to load Payload  
   public static final int     ERROR_PAYLOAD_STORE_PAYLOAD_PERSIST_FAILED = -150; // Failed to persist Payload  
   
   
   /**
    * Exclusive lower bound for isPayloadStorageError. Payload Store codes may use -140 to -158.
    */
   private static final int    ERROR_PAYLOAD_STORE_END_MARKER= -159;  // Error marker for last Payload Store error   
   
   /**
    * Exclusive lower bound for isStorageError. It covers every storage sub-range (-100 to -198),
    * so each sub-range marker must stay above -199.
    */
   private static final int    ERROR_STORE_END_MARKER      = -199;  // Error marker for last Store error
   
   /**
    * Exclusive lower bound for isCommsError, giving the range -200 to -298. It is declared before
    * the comms codes, but static final int constants do not depend on declaration order.
    */
   private static final int    ERROR_COMMS_END_MARKER      = -299;  // Error marker for last Comms error
   
   /***** Connectivity Error Codes Section 
    * CAUTION: ADDITIONAL ERRORS MAY BE ADDED 
    * WITHIN ERROR ALLOCATION GROUPING */
   
   public static final int     ERROR_COMMS_GENERAL         = -200;  // Generic Comms connection failure
   public static final int     ERROR_SOCKET_CONNECT        = -201;  // Socket connection failed
   public static final int     ERROR_SOCKET_TX             = -202;  // Socket Tx failure
   public static final int     ERROR_SOCKET_RX             = -203;  // Socket Rx failure   
   public static final int     ERROR_SOCKET_END_OF_STREAM_DETECTED= -205;  // Socket end of stream detected   
   public static final int     ERROR_SOCKET_INTERRUPTED    = -206;  // Socket interrupted   
   public static final int     ERROR_REQUEST_TIMEOUT       = -207;  // Request Timeout   
   public static final int     ERROR_CONNECT_REQUIRED      = -208;  // Connect required to continue
   
   /***** Protocol Error Codes Section 
    * CAUTION: ADDITIONAL ERRORS MAY BE ADDED 
    * WITHIN ERROR ALLOCATION GROUPING */
   
   public static final int     ERROR_PROTOCOL_MARSHALLED_BAD_PACKET = -300;  // Bad packet marshalled
   
   public static final int   ERROR_INVALID_PACKET_TYPE   = -220;  // Invalid Packet Type
   public static final int   ERROR_INVALID_COMPONENT_START_SUB_TYPE= -221; // Invalid Component Start Sub-Type   
   public static final int   ERROR_INVALID_COMPONENT_END_SUB_TYPE= -222; // Invalid Component End Sub-Type
   public static final int   ERROR_INVALID_SEGMENT_SUB_TYPE = -223; // Invalid Segment Sub-Type 
   public static final int   ERROR_INVALID_CONTROL_COMMAND_TYPE= -224; // Invalid Control Command 
   public static final int   ERROR_INVALID_PARAMETER_COMMAND_TYPE= -225; // Invalid Parameter Command  
   public static final int   ERROR_INVALID_PAYLOAD_TYPE      = -226; // Invalid Segment Payload Type   
   public static final int   ERROR_UNSUPPORTED_PAYLOAD_TYPE  = -227; // Unsupported Segment Payload Type   
   public static final int   ERROR_INVALID_IMPRESSION_PUSH = -228; // Invalid impression push
   
   // Comms Queue Full errors
   public static final int ERROR_GLYPH_CACHE_FULL = -112; // A request failed because the no. of Glyphs requested caused the cache to exceed its allowed size  
   public static final int ERROR_INFLATION_REQUEST_QUEUE_FULL = -113; // The queue for inflaction requests is full   
   public static final int ERROR_PAYLOAD_REQUEST_QUEUE_FULL = -114; // Queue for payload requests is full  
   public static final int ERROR_SEGMENT_REQUEST_QUEUE_FULL = -115; // Queue for Segment requests is full
   public static final int ERROR_GLYPH_REQUEST_QUEUE_FULL = -116; // Queue for Glyph requests is full  
   public static final int ERROR_DICTIONARY_REQUEST_QUEUE_FULL = -117; // Queue for dictionary requests is full
   public static final int ERROR_INVALID_PARAMETER = -118; // Invalid parameter specified
   
   /***** Audio Error Codes SectionS */
   
   public static final int ERROR_AUDIO_GENERAL = -450; // Generic audio error
   
   /***** Location Services Error Codes SectionS */
   
   public static final int ERROR_LOCATION_GENERAL = -400; // Generic Location Services error
   public static final int  ERROR_LOCATION_RETRIEVAL_FAILED= -401; // Failed to retrieve Location Fix
   
   /**
    * Exclusive lower bound for isProtocolError, giving the range -300 to -398. Codes at -399 or
    * below match neither this check nor any other range check here.
    */
   private static final int    ERROR_PROTOCOL_END_MARKER   = -399;  // Error marker for last Protocol error
   
   /**
    * Private constructor as it provides a utility class only
    */
   
   private ErrorCodes () {
      
   }
   
   /**
    * Check if error is general error
    * 
    * @param error code to be checked
    * @return whether the code is in the range for general errors
    */
   
   public static boolean isGeneralError(int error){
      // Codes are negative and count downward, so the test reads "at or below the first code,
      // above the marker". For example, -29 gives true, while -99 and 0 give false. No method here
      // treats zero or a positive value as an error.
      return( error <= ERROR_GENERAL && error > ERROR_GENERAL_MARKER );
   }
   
   /**
    * Check if error is storage error
    * 
    * @param error code to be checked
    * @return whether the code is a storage error
    */
   
   public static boolean isStorageError(int error){
      // Spans -100 down to -198 inclusive. Any value accepted by isMainStorageError,
      // isSessionStorageError or isPayloadStorageError is also accepted here. For example, -123
      // gives true for both this method and the session check.
      return( error <= ERROR_INDEX_PERSIST_FAILED && error > ERROR_STORE_END_MARKER );
   }
   
   /**
    * Check if error is main storage error
    * 
    * @param error code to be checked
    * @return whether the code is an application storage error
    */
   
   public static boolean isMainStorageError(int error){
      // Spans -102 down to -118 inclusive. For example, -105 (App Store full) gives true, while
      // -101 (index load) and -119 (the marker) give false.
      return( error <= ERROR_APP_STORE_GENERAL && error > ERROR_APP_STORE_END_MARKER );
   }
   
   /**
    * Check if error is session storage error
    * 
    * @param error code to be checked
    * @return whether the error is a session storage error
    */
   
   public static boolean isSessionStorageError(int error){
      // Spans -120 down to -138 inclusive. For example, -135 (dictionary persist) gives true,
      // while -139 gives false.
      return( error <= ERROR_SESSION_STORE_GENERAL && error > ERROR_SESSION_STORE_END_MARKER );
   }
   
   /**
    * Check if error is payload storage error
    * 
    * @param error code to be checked
    * @return whether the error is a paylod storage error
    */
   
   public static boolean isPayloadStorageError(int error){
      // Spans -140 down to -158 inclusive. For example, -150 (payload persist) gives true, while
      // -159 gives false.
      return( error <= ERROR_PAYLOAD_STORE_GENERAL && error > ERROR_PAYLOAD_STORE_END_MARKER );
   }
   
   /**
    * Check if error is communications error
    * 
    * @param error code to be checked
    * @return whether the error is a communications error
    */
   
   public static boolean isCommsError(int error){
      // Spans -200 down to -298 inclusive. Any negative code in that band qualifies, including
      // values not declared as constants, such as -204, except the protocol codes -220 to -228.
      return( error <= ERROR_COMMS_GENERAL && error > ERROR_COMMS_END_MARKER && !isProtocolError(error) );
   }
   
   /**
    * Check if error is protocol error
    * 
    * @param error code to be checked
    * @return whether the error is a protocol error
    */
   
   public static boolean isProtocolError(int error){
      // Spans -300 down to -398 inclusive, plus the protocol section's codes that sit in the comms
      // band, -220 to -228. The first protocol code, -300, is the upper bound, so protocol codes
      // must be added at -301 or below.
      return( (error <= ERROR_PROTOCOL_MARSHALLED_BAD_PACKET && error > ERROR_PROTOCOL_END_MARKER)
            || (error <= ERROR_INVALID_PACKET_TYPE && error >= ERROR_INVALID_IMPRESSION_PUSH) );
   }
}
