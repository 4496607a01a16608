package net.belralia.client.caching;

import net.belralia.client.AppParameters;
import net.belralia.client.Controller;
import net.belralia.client.Glyph;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

/**
 * Static holder for the client's RAM caches: pages, dictionaries, images, segments and glyphs.
 * Call initialise before any other method, since every array and the glyph cache start out null.
 */
public class MainCache {

  /**
   * Filled in lazily by getLock and then reused, so every caller gets the same Class object to
   * synchronise on.
   */
  static Class lockClass = null;

  private static GlyphCache glyphCache;	

  /**
   * Each of the four arrays below is a fixed-size ring buffer. Its insertion pointer is the slot
   * written last, and -1 means nothing has been written since the last clear.
   */
  private static Impression[] pageCache;
	private static int pageInsertionPointer;
	private static int pageCacheMaxSize;

	private static PUPDictPacket[] dictionaryCache;
	private static int dictionaryInsertionPointer;
	private static int dictionaryCacheMaxSize;

	private static PUPPayloadPacket[] imageCache;
	private static int imageInsertionPointer;
	private static int imageCacheMaxSize;

	private static SegmentBase[] segmentCache;
	private static int segmentInsertionPointer;
	private static int segmentCacheMaxSize;
	
	private MainCache() {
		// keep the constructor private so we can't instantiate this class
	}
	
	public static void initialise() {

		// Starting at -1 means the first add increments to slot 0.
		pageInsertionPointer = -1;
		pageCacheMaxSize = AppParameters.PAGE_MAX_CACHE_SIZE;
		pageCache = new Impression[pageCacheMaxSize];

		imageInsertionPointer = -1;
		imageCacheMaxSize = AppParameters.IMAGE_MAX_CACHE_SIZE;
		imageCache = new PUPPayloadPacket[imageCacheMaxSize];

		segmentInsertionPointer = -1;
		segmentCacheMaxSize = AppParameters.SEGMENT_MAX_CACHE_SIZE;
		segmentCache = new SegmentBase[segmentCacheMaxSize];

		dictionaryInsertionPointer = -1;
		dictionaryCacheMaxSize = AppParameters.DICTIONARY_MAX_CACHE_SIZE;
		dictionaryCache = new PUPDictPacket[dictionaryCacheMaxSize];

		glyphCache = new GlyphCache();
	}

	/**
	 * The glyph cache goes first, then payloads, then session data. Each step takes the same class
	 * lock, which is reentrant, so these nested calls do not block.
	 */
	final static public synchronized void clearAll() {
		
		logMessage("Clearing main RAM caches");

		glyphCache.clear();
		clearPayloads();
		clearSession();
	}

	/**
	 * Clears only the image ring, and with it Statistics.totalSizeMainImageCache.
	 */
	final static public synchronized void clearPayloads() {

		logMessage("Clearing payload cache");
		int i;
		
		imageInsertionPointer = -1;
		for (i=0; i<imageCacheMaxSize; i++) {
			imageCache[i] = null;
		}
		Statistics.totalSizeMainImageCache = 0;
		
		// try to free up some memory
		System.gc();
	}

	/**
	 * Clears dictionaries, pages and segments but leaves images and glyphs in place, so a new
	 * session can reuse payloads.
	 */
	final static public synchronized void clearSession() {

		logMessage("Clearing session RAM caches & queues");
		int i;
		
		dictionaryInsertionPointer = -1;
		for (i=0; i<dictionaryCacheMaxSize; i++) {
			dictionaryCache[i] = null;
		}

		pageInsertionPointer = -1;
		for (i=0; i<pageCacheMaxSize; i++) {
			pageCache[i] = null;
		}

		segmentInsertionPointer = -1;
		for (i=0; i<segmentCacheMaxSize; i++) {
			segmentCache[i] = null;
		}

		// try to free up some memory
		System.gc();
	}

	/**
	 * Drops all cache storage
	 */
	final static public synchronized void release() {

		logMessage("release called");
		
		// After release, any add, clear or glyph call fails with a NullPointerException until
		// initialise runs again. Lookups still return null, because findRAMIndex accepts a null
		// array.
		dictionaryCache = null;
		pageCache = null;
		imageCache = null;
		segmentCache = null;

		glyphCache = null;
	}
	
	/**
	 * Returns the MainCache Class object, which is the same monitor the static synchronized
	 * methods here use. Code outside this class can lock on it to make several cache calls atomic.
	 */
	public synchronized static Class getLock() {

    Class c = lockClass;
    if (c == null) {
      try {
        c = Class.forName(
            "net.belralia.client.caching.MainCache");
      } catch (ClassNotFoundException e) {
        // Reports a failed lookup as an Error rather than a checked exception, so callers need no
        // try block.
        throw new NoClassDefFoundError(e.getMessage());
      }
      lockClass = c;
    }
    return c;
  }
	
	static public synchronized int getGlyphCacheSize() {
		return glyphCache.getSize();
	}
	
	/**
	 * Every glyph method delegates to GlyphCache under the class lock, so glyph state is never
	 * touched by two threads at once.
	 */
	static public synchronized boolean addGlyph(int glyphId, 
			PUPRawPacket rawPkt) throws BiNuException, OutOfMemoryError {
		return glyphCache.addGlyph(glyphId, rawPkt);
	}
	
	static public synchronized Glyph retrieveGlyph(int glyphId) 
			throws BiNuException, Exception, OutOfMemoryError {
		return glyphCache.retrieveGlyph(glyphId);
	}
	
	static public synchronized Glyph retrieveColouredGlyph(Glyph glyph,
			int colour) throws BiNuException, OutOfMemoryError {
		return glyphCache.retrieveColouredGlyph(glyph, colour);
	}
	
	static public synchronized boolean hasOutstandingGlyphCommits() {
		return glyphCache.hasOutstandingCommits();
	}
	
	static public synchronized int getGlyphCommitPointer() {
		return glyphCache.getCommitPointer();
	}
	
	static public synchronized void setCommitPointer(int commitPointer) {
		glyphCache.setCommitPointer(commitPointer);
	}
	
	static public synchronized int getLastInsertionPointer() {
		return glyphCache.getLastInsertionPointer();
	}
	
	static public synchronized PUPRawPacket getRawGlyph(
			int glyphId) throws Exception {
		return glyphCache.getRawGlyph(glyphId);
	}
	
	static public synchronized int getOutstandingGlyphCommitCount() {
		return glyphCache.getOutstandingCommitCount();
	}
	
	//----------------------------------------------------------------------------------------------------
	// Dictionaries
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * Add a dictionary to the (volatile) RAM cache
	 * @param dictPkt
	 */	
	static public synchronized void addDictionaryToRAMCache(PUPDictPacket dictPkt) {
		
		// first advance the insertion pointer
		dictionaryInsertionPointer++;
		
		// Wraps the pointer back to slot 0. With a size of 4, pointers go 0,1,2,3,0, and the new
		// entry overwrites the oldest one. A size of 0 makes this throw ArithmeticException.
		dictionaryInsertionPointer = dictionaryInsertionPointer % dictionaryCacheMaxSize;
		
		// A duplicate id is not checked for. A second copy can sit alongside the first, and
		// lookups return whichever sits at the lower index.
		dictionaryCache[dictionaryInsertionPointer] = dictPkt;
	}

	/**
	 * Return a dictionary from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized PUPDictPacket getDictionaryFromRAMCache(int id) {

		PUPDictPacket dictPkt = null;
		// first search for the dictionary id
		int idx = findRAMIndex(id, dictionaryCache);

		if (idx != -1) {
			dictPkt = dictionaryCache[idx];
		}
		
		return dictPkt;
	}
	
	/**
	 * Remove a dictionary from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized void removeDictionaryFromRAMCache(int id) {

		// first search for the dictionary id
		int idx = findRAMIndex(id, dictionaryCache);

		if (idx != -1) {
			// Leaves a null hole that the ring only refills when the insertion pointer wraps round
			// to that slot.
			dictionaryCache[idx] = null;
			// NB we're not changing the length here
		}
		
	}
	
	//----------------------------------------------------------------------------------------------------
	// Segment support
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * Removes any copy of the given segment held in the RAM cache.
	 * @param segmentBase
	 */
	static public synchronized void addSegment(SegmentBase segmentBase) {

		// first see if we already have this segment in RAM
		int idx = findRAMIndex(segmentBase.getId(), segmentCache);

		// if found, remove it
		if (idx != -1) {
			// Only the first matching slot is cleared. If a duplicate id sits further along the
			// array, it stays in place.
			segmentCache[idx] = null;
		}

	}

	/**
	 * Add a segment to the (volatile) RAM cache
	 * @param segmentBase
	 */	
	static public synchronized void addSegmentToRAMCache(SegmentBase segmentBase) {
		
		// first advance the insertion pointer
		segmentInsertionPointer++;
		
		// Same wrap as the other rings. With a size of 3, the fourth insert overwrites slot 0.
		segmentInsertionPointer = segmentInsertionPointer % segmentCacheMaxSize;
		
		segmentCache[segmentInsertionPointer] = segmentBase;
	}

	/**
	 * Return a segment from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized SegmentBase getSegmentFromRAMCache(int id) {

		SegmentBase segmentBase = null;
		// first search for the segment id
		int idx = findRAMIndex(id, segmentCache);

		if (idx != -1) {
			segmentBase = segmentCache[idx];
		}
		
		return segmentBase;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Images
	//----------------------------------------------------------------------------------------------------
	
	/**
	 * Add an image to the (volatile) RAM cache
	 * @param imagePkt
	 */	
	static public synchronized void addImageToRAMCache(PUPPayloadPacket imagePkt) {
		
		// first advance the insertion pointer
		imageInsertionPointer++;
		
		imageInsertionPointer = imageInsertionPointer % imageCacheMaxSize;
		
		// The entry about to be evicted is read before it is overwritten, so its bytes can be
		// subtracted from the running total.
		PUPPayloadPacket oldImagePkt = imageCache[imageInsertionPointer];
		
		if (oldImagePkt != null) {
			// Keeps Statistics.totalSizeMainImageCache equal to the sum of the sizes of the images
			// held. For example, if a 200-byte image is replaced by a 500-byte one, the total
			// rises by 300.
			Statistics.totalSizeMainImageCache -= oldImagePkt.totalSizeInBytes();
		}
		imageCache[imageInsertionPointer] = imagePkt;
		
		// A null imagePkt throws here after the slot has already been overwritten with null, and
		// the old size has already been subtracted.
		Statistics.totalSizeMainImageCache += imagePkt.totalSizeInBytes();
		
		if (oldImagePkt == null) {
			logMessage("Added image "+imagePkt.iId+" to RAM cache");
		}
		else {
			logMessage("Added image "+imagePkt.iId+" to RAM cache - replacing image "+oldImagePkt.iId);
		}
	}

	/**
	 * Return an image from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized PUPPayloadPacket getImageFromRAMCache(int id) {

		PUPPayloadPacket imagePkt = null;
		// first search for the image id
		int idx = findRAMIndex(id, imageCache);

		if (idx != -1) {
			imagePkt = imageCache[idx];
			// idx is not -1 only when findRAMIndex found a non-null entry, so imagePkt cannot be
			// null here.
			logMessage("Got image "+imagePkt.iId+" from RAM cache");
		}
		
		return imagePkt;
	}
	
	//----------------------------------------------------------------------------------------------------
	// Pages
	//----------------------------------------------------------------------------------------------------
	/**
	 * Add a page to the (volatile) RAM cache
	 * @param page
	 */	
	static public synchronized void addPageToRAMCache(Impression page) {
		
		// first advance the insertion pointer
		pageInsertionPointer++;
		
		// Same modulo wrap. With a size of 5, the sixth page replaces the first.
		pageInsertionPointer = pageInsertionPointer % pageCacheMaxSize;
		
		pageCache[pageInsertionPointer] = page;
	}

	/**
	 * Return a page from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized Impression getPageFromRAMCache(int id) {

		Impression page = null;
		// first search for the page id
		int idx = findRAMIndex(id, pageCache);

		if (idx != -1) {
			page = pageCache[idx];
		}
		
		return page;
	}
	
	/**
	 * Remove a page from the (volatile) RAM cache
	 * @param id
	 */	
	static public synchronized void removePageFromRAMCache(int id) {

		// first search for the page id
		int idx = findRAMIndex(id, pageCache);

		if (idx != -1) {
			pageCache[idx] = null;
			// NB we're not changing the length here
		}
		
	}
	
	//----------------------------------------------------------------------------------------------------
	
	private static synchronized void logMessage(String message) {

		Controller.logMessage("MainCache", message);
	}
	
	/**
	 * Find a given id in a collection of objects
	 */	
	static private synchronized int findRAMIndex(int id, ICacheable[] collection) {
		
		int result = -1;
		if (collection != null) {
			
			for (int i=0; i<collection.length; i++) {
	
				// The null check has to come first, because cleared and removed slots are stored
				// as null.
				if ((collection[i] != null) && (collection[i].getId() == id)) {
					result = i;
					break;
				}
			}
		}
		
		return result;
	}


}
