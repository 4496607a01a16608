/*
 * Holds client-wide counters and timings in public static fields that other client code updates
 * directly, and turns them into a two-column int table or a console report. initialise() must run
 * before getStatisticsSnapshot(), because the snapshot writes into the table that
 * initStatisticsArray() builds. Each row of that table pairs a ClientEnumerations id in column 0
 * with its value in column 1. sampleMemory() tracks the lowest and highest free memory seen, and
 * reset() clears only the image cache sizes. dumpStats() reads the fields directly and never
 * touches the table.
 */
package net.belralia.client;

import net.belralia.shared.ClientEnumerations;

public class Statistics {

	// Number of statistics in the snapshot.

	public static final int NUMBER_OF_STATISTICS = 49;

	// Array that contains the value payloads and ids-tags payload.
	// Constructed via the initStatisticsArray() method.

	private static int[][] statisticsSet;

	// General.
	// Session time is calculated from class load time as
	// reset/shutdown won't clear any of these.

	public static int numberServerResets = 0;
	public static int numberClientResets = 0;
	/**
	 * Nothing in this class sets this value; it is copied into snapshot row 11 and printed by
	 * dumpStats as it stands.
	 */
	public static int lastShutdownState = 0;
	public static int lastErrorCode = 0;

	// Memory & performance related

	public static int numberOOMErrors = 0;
	public static int numberInflatedGlyphs = 0;
	public static int numberRawGlyphCacheResizes = 0;
	/**
	 * These three cache sizes are the only fields that reset() sets back to zero; as longs they
	 * are cast to int when written into the snapshot.
	 */
	public static long totalSizeMainImageCache = 0;
	public static long totalSizePageLocalSmallImageCache = 0;
	public static long totalSizePageLocalLargeImageCache = 0;

	// How long did it take to navigate to each page since the last request?

	public static long lastActivityTime = -1;
	public static int totalKeyStrokesForPages = 0;
	public static long totalKeyStrokeResponseTimePages = 0;
	/**
	 * Min and max start at -1 and stay -1 in the snapshot (rows 47 and 48) and in the dump until
	 * other code assigns them.
	 */
	public static long minKeyStrokeResponseTimePages = -1;
	public static long maxKeyStrokeResponseTimePages = -1;
	public static int numberPageRenders = 0;
	public static long totalTimePageRenders = 0;

	// Persistence related

	public static int numberGlyphPersistTasks = 0;
	public static long totalTimeGlyphPersistTasks = 0;
	public static int numberPayloadPersistTasks = 0;
	public static long totalTimePayloadPersistTasks = 0;
	public static int numberSessionPersistTasks = 0;
	public static long totalTimeSessionPersistTasks = 0;

	// General memory related

	public static long minMemory = -1;
	/**
	 * -1 means sampleMemory has not run yet; the first sample sets both min and max to the same
	 * reading.
	 */
	public static long maxMemory = -1;

	// Comms related

	public static int numberPacketsReceived = 0;
	/**
	 * Byte counts are int, so they wrap to negative values once they pass Integer.MAX_VALUE.
	 */
	public static int numberBytesReceived = 0;
	public static int numberPacketsSent = 0;
	public static int numberBytesSent = 0;
	public static int numberCommsReads = 0;
	public static long totalTimeCommsReads = 0;
	public static int numberCommsWrites = 0;
	public static long totalTimeCommsWrites = 0;

	// Content/formatting related

	public static int numberGlyphsReceived = 0;
	public static int numberGlyphsLoadedFromFlash = 0;
	public static int numberPagesReceived = 0;
	public static int numberImagesReceived = 0;

	// Navigation related

	public static int numberPagesNavigatedTo = 0;
	public static int numberPagesRequested = 0;
	public static int numberResourceRequests = 0;

	// Image inflation related

	public static int numberImageInflations = 0;
	public static long totalTimeImageInflations = 0;
	public static int numberImageInflationsFailed = 0;

	// Used to calculate session duration.

	private static long sessionStart;

	static {
		// Runs once, when the class is initialised, so sessionDuration counts from first use of
		// Statistics; neither reset() nor initialise() moves this start point.
		sessionStart = System.currentTimeMillis();
	}

	/*
	 * Private constructor as all are static methods anyway.
	 */

	private Statistics() {
	}

	/*
	 * Initialise.
	 */

	public static void initialise() {

		// Each call builds a fresh table whose value column is all zero until the next snapshot;
		// any array returned by an earlier snapshot is no longer the one being written to.
		statisticsSet = initStatisticsArray();

	}

	/*
	 * Reset the image cache size statistics.
	 */

	public static void reset() {

		// Counters, timings and min/max marks are kept; only the image cache sizes restart from
		// zero.
		totalSizeMainImageCache = 0;
		totalSizePageLocalSmallImageCache = 0;
		totalSizePageLocalLargeImageCache = 0;

	}

	/*
	 * Used to calculate how long it took, in milliseconds, to load a page.
	 */

	public static void resetActivityTime() {

		// Stores the current time in milliseconds as the reference point in lastActivityTime;
		// before the first call that field is -1.
		lastActivityTime = System.currentTimeMillis();

	}

	/*
	 * Access to the session length in millseconds.
	 */

	public static int sessionDuration() {

		// The int cast wraps once the session passes Integer.MAX_VALUE milliseconds, about 24.8
		// days, and the value then turns negative.
		return (int) (System.currentTimeMillis() - sessionStart);

	}

	/*
	 * Access to the total memory available to the current
	 * MIDP application size.
	 */

	public static int totalMemory() {

		// The long from Runtime is cast to int, so any size above Integer.MAX_VALUE bytes wraps.
		return (int) Runtime.getRuntime().totalMemory();

	}

	/*
	 * Access to the memory in bytes remaining for the current
	 * MIDP application.
	 */

	public static int availableMemory() {

		// Same int cast as totalMemory(); this reports free heap, not used heap.
		return (int) Runtime.getRuntime().freeMemory();

	}

	/*
	 * If available memory is uncertain then this provides a check
	 * point. If no explicit OOME occurs, try to catch extreme memory
	 * usage spikes. Records a minimum/maximum memory statistic and
	 * returns the current available memory if needed.
	 */

	public static long sampleMemory() {

		// Despite its name, total holds the free memory reading, so minMemory and maxMemory are
		// the lowest and highest free memory seen.
		long total = Runtime.getRuntime().freeMemory();

		// -1 marks 'no sample yet'. For example, readings of 500, 300 and 800 leave minMemory at
		// 300 and maxMemory at 800.
		if (minMemory == -1) {

			minMemory = total;

		} else {

			if (total < minMemory)
				minMemory = total;

		}

		if (maxMemory == -1) {

			maxMemory = total;

		} else {

			if (total > maxMemory)
				maxMemory = total;

		}

		// Returns the same reading that was just compared, so callers get the current free memory
		// without a second Runtime call.
		return total;

	}

	/*
	 * The persistence statistics are supplied by the caller.
	 */

	public static int[][] getStatisticsSnapshot(int mainStoreSize,
			int mainStoreAvailable,
			int sessionStoreSize,
			int sessionStoreAvailable,
			int numberRawGlyphs) {

		// Row indexes here must match those in initStatisticsArray; adding a statistic needs a row
		// there, an assignment here and a larger NUMBER_OF_STATISTICS. If initialise() was never
		// called, statisticsSet is null, and the first write throws a NullPointerException that
		// the catch prints before returning null.
		try {

			// Comms (0-7)

			statisticsSet[0][1] = numberPacketsReceived;
			statisticsSet[1][1] = numberBytesReceived;
			statisticsSet[2][1] = numberPacketsSent;
			statisticsSet[3][1] = numberBytesSent;
			statisticsSet[4][1] = numberCommsWrites;
			// Long totals are cast to int, keeping only the low 32 bits, so a total above
			// Integer.MAX_VALUE arrives as a wrapped number.
			statisticsSet[5][1] = (int) totalTimeCommsWrites;
			statisticsSet[6][1] = numberCommsReads;
			statisticsSet[7][1] = (int) totalTimeCommsReads;

			// General (20-23)

			statisticsSet[8][1] = sessionDuration();
			statisticsSet[9][1] = numberServerResets;
			statisticsSet[10][1] = numberClientResets;
			statisticsSet[11][1] = lastShutdownState;

			// Content (24-29)

			statisticsSet[12][1] = numberGlyphsReceived;
			statisticsSet[13][1] = numberGlyphsLoadedFromFlash;
			statisticsSet[14][1] = numberInflatedGlyphs;
			statisticsSet[15][1] = numberRawGlyphs;
			statisticsSet[16][1] = numberPagesReceived;
			statisticsSet[17][1] = numberImagesReceived;

			// Persistence (40-49)

			statisticsSet[18][1] = mainStoreSize;
			statisticsSet[19][1] = mainStoreAvailable;
			statisticsSet[20][1] = sessionStoreSize;
			statisticsSet[21][1] = sessionStoreAvailable;

			statisticsSet[22][1] = numberGlyphPersistTasks;
			statisticsSet[23][1] = (int) totalTimeGlyphPersistTasks;
			statisticsSet[24][1] = numberPayloadPersistTasks;
			statisticsSet[25][1] = (int) totalTimePayloadPersistTasks;
			statisticsSet[26][1] = numberSessionPersistTasks;
			statisticsSet[27][1] = (int) totalTimeSessionPersistTasks;

			// Memory (60-63)

			statisticsSet[28][1] = totalMemory();
			statisticsSet[29][1] = availableMemory();
			statisticsSet[30][1] = (int) minMemory;
			statisticsSet[31][1] = (int) maxMemory;

			// Memory and performance

			statisticsSet[32][1] = numberOOMErrors;
			statisticsSet[33][1] = numberRawGlyphCacheResizes;
			// Zero after a reset() until other code adds to them again.
			statisticsSet[34][1] = (int) totalSizeMainImageCache;
			statisticsSet[35][1] = (int) totalSizePageLocalLargeImageCache;
			statisticsSet[36][1] = (int) totalSizePageLocalSmallImageCache;

			// Page rendering/navigation/image inflation (80-87)

			statisticsSet[37][1] = numberPageRenders;
			statisticsSet[38][1] = (int) totalTimePageRenders;
			statisticsSet[39][1] = numberPagesNavigatedTo;
			statisticsSet[40][1] = numberPagesRequested;
			statisticsSet[41][1] = numberResourceRequests;
			statisticsSet[42][1] = numberImageInflations;
			statisticsSet[43][1] = (int) totalTimeImageInflations;
			statisticsSet[44][1] = numberImageInflationsFailed;

			// Calculated

			statisticsSet[45][1] = totalKeyStrokesForPages;
			statisticsSet[46][1] = (int) totalKeyStrokeResponseTimePages;
			statisticsSet[47][1] = (int) minKeyStrokeResponseTimePages;
			statisticsSet[48][1] = (int) maxKeyStrokeResponseTimePages;

		} catch (Exception e) {

			e.printStackTrace();
			// When an exception is caught, the rows written before the failure hold new values and
			// the later rows keep those from the previous snapshot.
			return statisticsSet;

		}

		// The same shared array is returned on every call and overwritten by the next one, so a
		// caller that needs to keep a snapshot must copy it.
		return statisticsSet;

	}

	/*
	 * Constructs the initial array for stats.
	 */

	private static int[][] initStatisticsArray() {

		// The allocation already creates every 2-int row with zeros; column 0 then gets an id and
		// column 1 is filled by getStatisticsSnapshot.
		int[][] array = new int[NUMBER_OF_STATISTICS][2];

		// Comms

		array[0] = new int[2];
		array[1] = new int[2];
		array[2] = new int[2];
		array[3] = new int[2];
		array[4] = new int[2];
		array[5] = new int[2];
		array[6] = new int[2];
		array[7] = new int[2];

		// Each id must stay on the same row as the value that getStatisticsSnapshot writes for it,
		// because the row is the only link between them.
		array[1][0] = ClientEnumerations.STAT_NUM_BYTES_RECEIVED; // Bytes Received
		array[2][0] = ClientEnumerations.STAT_NUM_PACKETS_SENT; // Packets Sent
		array[3][0] = ClientEnumerations.STAT_NUM_BYTES_SENT; // Bytes Sent
		array[4][0] = ClientEnumerations.STAT_NUM_COMMS_WRITES; // Comms Writes
		array[5][0] = ClientEnumerations.STAT_TOTAL_TIME_COMMS_WRITES; // Total time Writes
		array[6][0] = ClientEnumerations.STAT_NUM_COMMS_READS; // Comms Reads
		array[7][0] = ClientEnumerations.STAT_TOTAL_TIME_COMMS_READS; // Total time Reads

		// General and content

		array[8] = new int[2];
		array[9] = new int[2];
		array[10] = new int[2];
		array[11] = new int[2];
		array[12] = new int[2];
		array[13] = new int[2];
		array[14] = new int[2];
		array[15] = new int[2];
		array[16] = new int[2];
		array[17] = new int[2];

		// Row 8 carries the session length in milliseconds from sessionDuration().
		array[8][0] = ClientEnumerations.STAT_SESSION_DURATION; // Session Time
		array[9][0] = ClientEnumerations.STAT_NUM_SERVER_RESETS; // #Server Resets
		array[10][0] = ClientEnumerations.STAT_NUM_CLIENT_RESETS; // #Client Resets
		array[11][0] = ClientEnumerations.STAT_LAST_SHUTDOWN_STATE; // Last shutdown state
		array[12][0] = ClientEnumerations.STAT_NUM_GLYPHS_RECEIVED; // #Glyphs Received
		array[13][0] = ClientEnumerations.STAT_NUM_GLYPHS_FROM_FLASH; // #Glyphs Loaded from Flash
		array[14][0] = ClientEnumerations.STAT_NUM_GLYPHS_INFLATED; // #Inflated glyphs
		array[15][0] = ClientEnumerations.STAT_NUM_GLYPHS_RAW; // #Raw glyphs
		array[16][0] = ClientEnumerations.STAT_NUM_PAGES_RECEIVED; // #Pages received
		array[17][0] = ClientEnumerations.STAT_NUM_IMAGES_RECEIVED; // #Images received

		// Persistence stats

		array[18] = new int[2];
		array[19] = new int[2];
		array[20] = new int[2];
		array[21] = new int[2];
		array[22] = new int[2];
		array[23] = new int[2];
		array[24] = new int[2];
		array[25] = new int[2];
		array[26] = new int[2];
		array[27] = new int[2];

		// Rows 18 to 21 carry the store sizes that the caller passes to getStatisticsSnapshot.
		array[18][0] = ClientEnumerations.STAT_MAIN_STORE_SIZE;
		array[19][0] = ClientEnumerations.STAT_MAIN_STORE_FREE;
		array[20][0] = ClientEnumerations.STAT_SESSION_STORE_SIZE;
		array[21][0] = ClientEnumerations.STAT_SESSION_STORE_FREE;
		array[22][0] = ClientEnumerations.STAT_NUM_GLYPH_PERSIST_TASKS;
		array[23][0] = ClientEnumerations.STAT_TOTAL_TIME_GLYPH_PERSIST_TASKS;
		array[24][0] = ClientEnumerations.STAT_NUM_PAYLOAD_PERSIST_TASKS;
		array[25][0] = ClientEnumerations.STAT_TOTAL_TIME_PAYLOAD_PERSIST_TASKS;
		array[26][0] = ClientEnumerations.STAT_NUM_SESSION_PERSIST_TASKS;
		array[27][0] = ClientEnumerations.STAT_TOTAL_TIME_SESSION_PERSIST_TASKS;

		// Memory & performance

		array[28] = new int[2];
		array[29] = new int[2];
		array[30] = new int[2];
		array[31] = new int[2];
		array[32] = new int[2];
		array[33] = new int[2];
		array[34] = new int[2];
		array[35] = new int[2];
		array[36] = new int[2];

		// Rows 28 to 31 hold free and total memory and the sampled low and high marks.
		array[28][0] = ClientEnumerations.STAT_TOTAL_MEMORY;
		array[29][0] = ClientEnumerations.STAT_AVAILABLE_MEMORY;
		array[30][0] = ClientEnumerations.STAT_MIN_MEMORY;
		array[31][0] = ClientEnumerations.STAT_MAX_MEMORY;
		array[32][0] = ClientEnumerations.STAT_NUM_OUT_OF_MEMORY_ERRORS;
		array[33][0] = ClientEnumerations.STAT_NUM_GLYPH_CACHE_RESIZES;
		array[34][0] = ClientEnumerations.STAT_TOTAL_SIZE_MAIN_IMAGE_CACHE;
		array[35][0] = ClientEnumerations.STAT_TOTAL_SIZE_LOCAL_LARGE_IMAGE_CACHE;
		array[36][0] = ClientEnumerations.STAT_TOTAL_SIZE_LOCAL_SMALL_IMAGE_CACHE;

		// Rendering/navigation/inflation

		array[37] = new int[2];
		array[38] = new int[2];
		array[39] = new int[2];
		array[40] = new int[2];
		array[41] = new int[2];
		array[42] = new int[2];
		array[43] = new int[2];
		array[44] = new int[2];

		// Rows 37 to 44 pair each count with its total time, so a receiver can work out averages.
		array[37][0] = ClientEnumerations.STAT_NUM_PAGE_RENDERS;
		array[38][0] = ClientEnumerations.STAT_TOTAL_TIME_PAGE_RENDERS;
		array[39][0] = ClientEnumerations.STAT_NUM_PAGES_NAVIGATED;
		array[40][0] = ClientEnumerations.STAT_NUM_PAGES_REQUESTED;
		array[41][0] = ClientEnumerations.STAT_NUM_RESOURCE_REQUESTS;
		array[42][0] = ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS;
		array[43][0] = ClientEnumerations.STAT_TOTAL_TIME_IMAGE_INFLATIONS;
		array[44][0] = ClientEnumerations.STAT_NUM_IMAGE_INFLATIONS_FAILED;

		// Calculated performance stats

		array[45] = new int[2];
		array[46] = new int[2];
		array[47] = new int[2];
		array[48] = new int[2];

		// Rows 45 to 48 hold the keystroke-to-page counters, which are set outside this class.
		array[45][0] = ClientEnumerations.STAT_PAGES_FROM_KEYSTROKES;
		array[46][0] = ClientEnumerations.STAT_TOTAL_TIME_PAGES_FROM_KEYSTROKES;
		array[47][0] = ClientEnumerations.STAT_MIN_PAGE_KEYSTROKE_RESPONSE_TIME;
		array[48][0] = ClientEnumerations.STAT_MAX_PAGE_KEYSTROKE_RESPONSE_TIME;

		return array;

	}

	/*
	 * Prevents divide by zero.
	 */

	private static float intDiv(long a, long b) {

		// Float division gives the average, e.g. intDiv(7, 2) = 3.5. When b is zero the numerator
		// is returned, so intDiv(200, 0) prints 200.0 rather than throwing.
		if (b != 0)
			return (float) a / b;

		return (float) a;

	}

	private static void writeStat(String s) {

		// This is the single point of output, so sending the report elsewhere only means changing
		// this method.
		System.out.println(s);

	}

	/*
	 * Write the internal state out to the console.
	 */

	public static void dumpStats() {

		// Reads fields and live memory directly and never uses statisticsSet, so it works even if
		// initialise() was never called.
		writeStat("\n" + "Stats Dump:" + '\n');

		writeStat("\n" + "General:" + '\n');

		writeStat("Session time : " + sessionDuration());
		writeStat("#Server Resets : " + numberServerResets);
		writeStat("#Client Resets : " + numberClientResets);
		writeStat("Last shutdown state : " + lastShutdownState);

		writeStat("\n" + "Comms:" + '\n');

		writeStat("#Packets Received : " + numberPacketsReceived);
		writeStat("#Bytes Received : " + numberBytesReceived);
		writeStat("#Packets Sent : " + numberPacketsSent);
		writeStat("#Bytes Sent : " + numberBytesSent);
		writeStat("#Comms Writes : " + numberCommsWrites);
		writeStat("#Total time Writes : " + totalTimeCommsWrites);
		// The total time is divided by the count, so this prints milliseconds per operation, e.g.
		// 10 writes over 200 ms prints 20.
		writeStat("Avg Time : "
				+ intDiv(totalTimeCommsWrites, numberCommsWrites));
		writeStat("#Comms Reads : " + numberCommsReads);
		writeStat("#Total time Reads : " + totalTimeCommsReads);
		// With zero reads the average shows the total time itself, as intDiv falls back to the
		// numerator.
		writeStat("Avg Time : " + intDiv(totalTimeCommsReads, numberCommsReads));

		writeStat("\n" + "Persistence:" + '\n');

		writeStat("Main store size : ");
		writeStat("Main store space available : ");
		writeStat("Session store size : ");
		writeStat("Session store space available : ");

		writeStat("#Glyph persistence tasks : " + numberGlyphPersistTasks);
		writeStat("#Total time glyph persistence : "
				+ totalTimeGlyphPersistTasks);
		writeStat("Avg Time : "
				+ intDiv(totalTimeGlyphPersistTasks, numberGlyphPersistTasks));

		writeStat("#Payload persistence tasks : " + numberPayloadPersistTasks);
		writeStat("#Total time payload persistence : "
				+ totalTimePayloadPersistTasks);
		writeStat("Avg Time : "
				+ intDiv(totalTimePayloadPersistTasks,
						numberPayloadPersistTasks));

		writeStat("#Session persistence tasks : " + numberSessionPersistTasks);
		writeStat("#Total time session persistence : "
				+ totalTimeSessionPersistTasks);
		writeStat("Avg Time : "
				+ intDiv(totalTimeSessionPersistTasks,
						numberSessionPersistTasks));

		writeStat("\n" + "Memory:" + '\n');

		// The live reading is printed but not passed to sampleMemory, so dumping does not move the
		// min and max marks.
		writeStat("Available Memory : " + availableMemory());
		writeStat("Min Available Memory : " + minMemory);
		writeStat("Max Available Memory : " + maxMemory);
		writeStat("Total Memory : " + totalMemory());
		writeStat("#Out of Memory Errors : " + numberOOMErrors);
		writeStat("#Glyph buffer size : " + numberInflatedGlyphs);
		writeStat("#Glyph raw cache resizes : " + numberRawGlyphCacheResizes);
		writeStat("#Glyph raw cache size : 0");
		writeStat("Image cache size : " + totalSizeMainImageCache);
		writeStat("Image page-local small cache size : "
				+ totalSizePageLocalSmallImageCache);
		writeStat("Image page-local large cache size : "
				+ totalSizePageLocalLargeImageCache);

		writeStat("\n" + "Content:" + '\n');

		writeStat("#Glyphs loaded from flash : " + numberGlyphsLoadedFromFlash);
		writeStat("#Glyphs received : " + numberGlyphsReceived);
		writeStat("#Pages received : " + numberPagesReceived);
		writeStat("#Images received : " + numberImagesReceived);

		writeStat("\n" + "Performance:" + '\n');

		writeStat("#Keystrokes for pages : " + totalKeyStrokesForPages);
		writeStat("#Total time keystroke-page : "
				+ totalKeyStrokeResponseTimePages);
		// For example, 4 keystrokes over 1000 ms prints 250.0, while 0 keystrokes prints the total
		// unchanged.
		writeStat("Avg Response Time : "
				+ intDiv(totalKeyStrokeResponseTimePages,
						totalKeyStrokesForPages));
		// These print -1 when other code never set them.
		writeStat("Min Response Time : " + minKeyStrokeResponseTimePages);
		writeStat("Max Response Time : " + maxKeyStrokeResponseTimePages);

		writeStat("#Page Renders : " + numberPageRenders);
		writeStat("#Total time rendering : " + totalTimePageRenders);
		writeStat("Avg render Time : "
				+ intDiv(totalTimePageRenders, numberPageRenders));

		writeStat("\n" + "Navigation:" + '\n');

		writeStat("#Pages visited : " + numberPagesNavigatedTo);
		writeStat("#Pages requested : " + numberPagesRequested);
		writeStat("#Resource requests : " + numberResourceRequests);

		writeStat("#Image Inflations : " + numberImageInflations);
		writeStat("#Total time inflation : " + totalTimeImageInflations);
		writeStat("Avg inflation Time : "
				+ intDiv(totalTimeImageInflations, numberImageInflations));
		writeStat("#Image inflations failed : " + numberImageInflationsFailed);

	}

}
