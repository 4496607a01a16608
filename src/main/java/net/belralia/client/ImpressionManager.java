/*
 * Tracks which segments, dictionaries, payloads/images and glyphs the current impression needs,
 * caches whichever ones the controller's model already holds, and queues the rest so they can be
 * requested. onNewImpression clears the per-impression state and walks the impression's segment
 * info, five ints per entry, through prepareComponent and prepareSegment. Those record each id in
 * a required list, fetch it from the controller, and put misses into a missing list of (id, time)
 * pairs. The getXRequests methods drain those lists into fixed request arrays once an entry has
 * waited MIN_QUEUE_TIME, and the onXReceived callbacks report whether an arriving resource belongs
 * to the impression. onPreDraw checks that every segment and dictionary is present, and all public
 * methods are synchronized on the manager so these paths share the arrays under one lock.
 */
package net.belralia.client;

import java.lang.reflect.Array;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawTextPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * The ImpressionManager manages the resources required for the current BiNu
 * Impression: segments, dictionaries, payloads/images and glyphs.
 *
 * The ImpressionManager also manages requests for the required resources
 * using queues of missing references.
 */
public class ImpressionManager {
    /**
     * Number of segments named directly by the impression's segment info, that is its length
     * divided by 5; set to 0 by reset and set afresh by onNewImpression.
     */
    private int cntImpressionSegments;
    /**
     * Running total of segments added by scroll areas since the last new impression; it is added
     * to cntImpressionSegments to size the segment and dictionary arrays.
     */
    private int cntScrollAreaSegments;
    private Impression currentImpression;
    
    /**
     * Marks an empty slot in the required id arrays, the request arrays and the missing lists, so
     * an id of -1 can never be stored.
     */
    private final int FREE_VALUE = -1;
    /**
     * Starting capacities: the segment and dictionary arrays can grow past these, while the
     * payload and glyph arrays keep these sizes.
     */
    private final int MAX_PAYLOADS = 20;
    private final int MAX_MISSING_GLYPHS = 50;
    private final int MAX_SEGMENTS = 25;
    private final int MAX_DICTIONARIES = 25;
    
    // minimum time a missing resource waits before it is requested
    private final int MIN_QUEUE_TIME = AppParameters.MIN_RESOURCE_WAIT_TIME;
    
    /**
     * Request array lengths; each getXRequests call hands out at most this many ids.
     */
    private final int MAX_PAYLOAD_REQUESTS = AppParameters.PAYLOAD_REQUESTS_QUEUE_SIZE;;
    private final int MAX_SEGMENT_REQUESTS = AppParameters.SEGMENT_REQUESTS_QUEUE_SIZE;
    private final int MAX_GLYPH_REQUESTS = AppParameters.GLYPH_REQUESTS_QUEUE_SIZE;
    private final int MAX_DICTIONARY_REQUESTS = AppParameters.DICTIONARY_REQUESTS_QUEUE_SIZE;
    
    /**
     * Source of resources through getSegmentFromModel, getDictionaryFromModel and
     * getPayloadFromModel.
     */
    private Controller controller;
    
    /**
     * Ids the current impression depends on, filled by addToRequired; the onXReceived methods look
     * ids up here to decide whether a delivery matters.
     */
    private int[] requiredSegmentIds;
    private int[] requiredDictionaryIds;
    private int[] requiredPayloadIds;
    private int[] requiredGlyphIds;
    
    /**
     * Resources found in the model, one object per id, with null meaning a free slot.
     */
    private SegmentBase[] segments;
    private PUPDictPacket[] dictionaries;
    private PUPPayloadPacket[] payloads;
    
    /**
     * Each row is an {id, time} pair: an id still to be fetched and the low 16 bits of
     * System.currentTimeMillis when it was queued, or FREE_VALUE in the id column when the row is
     * unused.
     */
    private short[][] missingSegments;
    private short[][] missingDictionaries;
    private short[][] missingPayloads;
    private short[][] missingGlyphs;
    
    /**
     * Output buffers reused by the getXRequests methods; each call overwrites them and pads the
     * unused places with FREE_VALUE.
     */
    private short[] payloadRequestIds;
    private short[] segmentRequestIds;
    
    private short[] glyphRequestIds;
    private short[] dictionaryRequestIds;
    
    /**
     * ImpressionManager constructor.
     * Allocates the required id arrays, the segment, dictionary and payload
     * arrays, the missing id lists and the request queues.
     *
     * @param controller the main Controller object from which the resources are obtained.
     */
    public ImpressionManager(Controller controller) {
        this.controller = controller;
        // Every id array starts filled with FREE_VALUE, so every slot counts as free.
        requiredSegmentIds = makeArray(this.MAX_SEGMENTS);
        requiredDictionaryIds = makeArray(this.MAX_DICTIONARIES);
        requiredPayloadIds = makeArray(this.MAX_PAYLOADS);
        requiredGlyphIds = makeArray(this.MAX_MISSING_GLYPHS);
        
        segments = new SegmentBase[this.MAX_SEGMENTS];
        dictionaries = new PUPDictPacket[this.MAX_DICTIONARIES];
        payloads = new PUPPayloadPacket[this.MAX_PAYLOADS];
        
        // Missing-list rows are allocated here and later only rewritten, never replaced, by the
        // resets.
        missingSegments = makeMissingList(this.MAX_SEGMENTS);
        missingDictionaries = makeMissingList(this.MAX_DICTIONARIES);
        missingPayloads = makeMissingList(this.MAX_PAYLOADS);
        missingGlyphs = makeMissingList(this.MAX_MISSING_GLYPHS);
        
        payloadRequestIds = new short[this.MAX_PAYLOAD_REQUESTS];
        segmentRequestIds = new short[this.MAX_SEGMENT_REQUESTS];
        glyphRequestIds = new short[this.MAX_GLYPH_REQUESTS];
        dictionaryRequestIds = new short[this.MAX_DICTIONARY_REQUESTS];
    }
    
    /**
     * ImpressionManager reset method. Clears the current impression and
     * reinitialises all internal arrays.
     */
    public synchronized void reset() {
        // Segment and dictionary arrays are cleared but keep whatever size they have grown to.
        currentImpression = null;
        cntImpressionSegments = 0;
        cntScrollAreaSegments = 0;
        
        resetArray(requiredSegmentIds);
        Utilities.resetArray(segments);
        resetArray(missingSegments);
        
        resetArray(requiredDictionaryIds);
        Utilities.resetArray(dictionaries);
        resetArray(missingDictionaries);
        
        resetArray(requiredPayloadIds);
        Utilities.resetArray(payloads);
        resetArray(missingPayloads);
        
        resetArray(requiredGlyphIds);
        resetArray(missingGlyphs);
    }
    
    /**
     * Processes a new impression.
     *
     * The impression's segment references are retrieved and the impression processed by the segment prepare method.
     *
     * @param imp the current impression
     */
    public synchronized void onNewImpression(Impression imp) throws BiNuException {
        currentImpression = imp;
        int[] segmentMetaData = imp.getSegmentInfo();
        
        // Five ints per segment entry, so 20 ints give 4 segments; offset 0 of an entry holds the
        // type and offset 1 the id.
        cntImpressionSegments = segmentMetaData.length/5;
        cntScrollAreaSegments = 0;
        
        // An array that is too small is replaced with keepExisting false, since nothing from the
        // previous impression is kept anyway; otherwise the existing arrays are cleared in place.
        if (segments.length < cntImpressionSegments) {
            resizeSegmentArrays(cntImpressionSegments, false);
        } else {
            Utilities.resetArray(segments);
            resetArray(requiredSegmentIds);
            resetArray(missingSegments);
        }
        
        // Dictionary capacity follows the segment count, leaving room for one dictionary per
        // segment.
        if (dictionaries.length < cntImpressionSegments) {
            resizeDictionaryArrays(cntImpressionSegments, false);
        } else {
            Utilities.resetArray(dictionaries);
            resetArray(requiredDictionaryIds);
            resetArray(missingDictionaries);
        }
        
        // payload and glyph arrays are always reset
        resetArray(requiredPayloadIds);
        Utilities.resetArray(payloads);
        resetArray(missingPayloads);
        
        resetArray(requiredGlyphIds);
        resetArray(missingGlyphs);
        
        System.gc();
        
        // Prepares every segment with its dictionary and payloads and queues whatever the model
        // lacks; scroll areas found here can grow the segment and dictionary arrays.
        prepareComponent(imp.iX, imp.iY, segmentMetaData);
        
        // invalidate any cached replaceable segments (type 7) in the Impression
        for (int i = 0; i < this.segments.length; ++i) {
            // The array holds only the segments prepared just above, so replacement segments of
            // this impression are marked invalid right after they are loaded.
            SegmentBase segment = this.segments[i];
            if (segment != null  &&  segment.iType == ClientEnumerations.COMPONENT_REPLACEMENT) {
                ReplaceableSegment rSegment = (ReplaceableSegment)segment;
                rSegment.isValid = false;
                logMessage("ImpressionManager::onNewImpression : invalidated replaceable segment " + rSegment.iId);
            }
        }
        
        // Prints the required segment ids for this impression to standard output.
        dumpArrays(currentImpression.iId);
    }
    
    /**
     * Get location of popup in current impression.
     *
     * @param popUpSegId id of the popup segment
     * @param gcPopUpLoc receives the x and y location
     */
    public synchronized void getPopupSegmentLocation(int popUpSegId,
            int[] gcPopUpLoc) {
        // With no impression, or when the id is not found, gcPopUpLoc is left as the caller passed
        // it.
        if (currentImpression != null){
            int[] metaData = currentImpression.getSegmentInfo();
            int index = Utilities.findSegmentIndex(popUpSegId, metaData);
            if (index != -1){
                // Reads the entries two and three places after the index that
                // Utilities.findSegmentIndex returns.
                int ccSegmentX = metaData[index + 2];
                int ccSegmentY = metaData[index + 3];;
                
                gcPopUpLoc[0] = ccSegmentX;
                gcPopUpLoc[1] = ccSegmentY;
            }
        }
    }
    
    /**
     * Returns -1 when no impression is loaded; otherwise the value comes from
     * Utilities.findSegmentContextType.
     */
    public synchronized int findSegmentContextType(int segmentId){
        int contextType = -1;
        
        if (currentImpression != null){
            int[] metaData = currentImpression.getSegmentInfo();
            contextType = Utilities.findSegmentContextType(segmentId, metaData);
        }
        
        return contextType;
    }
    
    /**
     * Cache first; on a miss prepareSegment records the id as required, asks the model and queues
     * the id as missing when the model has none, in which case null is returned.
     */
    public synchronized SegmentBase getSegment(int id) {
        SegmentBase segment = findSegment(id);
        if (segment == null) {
            segment = prepareSegment(id);
        }
        return segment;
    }
    
    /**
     * Segment delivery callback.
     * Checks whether the current impression uses the received segment and,
     * if so, prepares it.
     *
     * @param id
     * @return true if the current impression uses the segment
     */
    public synchronized boolean onSegmentReceived(int id) {
        // Stays false whenever there is no current impression.
        boolean updateRequired = false;
        
        if (currentImpression != null) {
            boolean impressionUsesSegment = false;
            // Only ids already in the required list count; a segment the impression never asked
            // for is not cached here.
            if (indexOfRequired(id, this.requiredSegmentIds) != -1) {
                impressionUsesSegment = true;
            }
            
            if (impressionUsesSegment) {
                logMessage("Impression uses segment " + id);
                SegmentBase segment = findSegment(id);
                
                // An already cached segment means this delivery replaces a version in use, so the
                // activity timer is restarted; the prepare call that follows re-reads the model
                // and addSegment overwrites the slot holding that id.
                if (segment != null) {
                    Statistics.resetActivityTime();
                    logMessage("Got a push update to segment " + id);
                }
                
                // prepare is called even if the segment is already cached
                prepareSegment(id);
            } else {
                logMessage("Impression does not use segment " + id);
            }
            updateRequired = impressionUsesSegment;
        }
        
        return updateRequired;
    }
    
    /**
     * requestLength[0] receives how many leading entries of the returned array are real ids; the
     * same segmentRequestIds array is returned on every call.
     */
    public synchronized short[] getSegmentRequests(int[] requestLength) {
        getRequests(this.segmentRequestIds, requestLength, this.missingSegments);
        return this.segmentRequestIds;
    }
    
    /**
     * With keepExisting, newSize must be at least the current length or System.arraycopy throws;
     * both callers only grow the arrays. Old missing-list rows are copied by reference, so queued
     * ids and their times survive, and the new tail rows start free.
     */
    private synchronized void resizeSegmentArrays(int newSize, boolean keepExisting) {
        logMessage("Resizing segment arrays from " + segments.length + " to " + newSize);
        
        if (keepExisting) {
            SegmentBase[] tempSegments = new SegmentBase[newSize];
            System.arraycopy(segments, 0, tempSegments, 0, segments.length);
            segments = tempSegments;
            
            int[] tempRequiredSegmentIds = makeArray(newSize);
            System.arraycopy(requiredSegmentIds, 0, tempRequiredSegmentIds, 0, requiredSegmentIds.length);
            requiredSegmentIds = tempRequiredSegmentIds;
            
            short[][] tempMissingSegments = makeMissingList(newSize);
            System.arraycopy(missingSegments, 0, tempMissingSegments, 0, missingSegments.length);
            missingSegments = tempMissingSegments;
        } else {
            segments = new SegmentBase[newSize];
            requiredSegmentIds = makeArray(newSize);
            missingSegments = makeMissingList(newSize);
        }
        
        System.gc();
    }
    
    /**
     * Linear scan returning the first cached segment with this id, or null.
     */
    private synchronized SegmentBase findSegment(int id) {
        SegmentBase segment = null;
        for (int i = 0; i < this.segments.length; i++) {
            SegmentBase s = this.segments[i];
            if (s!= null  &&  s.iId == id) {
                segment = s;
                break;
            }
        }
        return segment;
    }
    
    /**
     * A slot already holding the same id is overwritten, otherwise the first null slot is used;
     * false is returned only when the id is absent and no slot is free, and the segment is then
     * not cached. The scan stops early once both a free slot and a match are known.
     */
    private synchronized boolean addSegment(SegmentBase segment) {
        boolean added = false;
        int firstFree = -1;
        int existingIndex = -1;
        
        for (int i = 0; i < this.segments.length; i++) {
            SegmentBase s = this.segments[i];
            if (s== null) {
                if (firstFree == -1) {
                    firstFree = i;
                }
            } else if (s.iId == segment.iId) {
                existingIndex = i;
            }
            
            if (firstFree != -1  &&  existingIndex != -1) {
                break;
            }
        }
        
        if (existingIndex != -1) {
            this.segments[existingIndex] = segment;
            added = true;
        } else if (firstFree != -1) {
            this.segments[firstFree] = segment;
            added = true;
        }
        
        return added;
    }
    
    /**
     * Same cache-then-prepare path as getSegment; null means the dictionary is now queued as
     * missing.
     */
    public synchronized PUPDictPacket getDictionary(int id) {
        PUPDictPacket dictionary = findDictionary(id);
        if (dictionary == null) {
            dictionary  = prepareDictionary(id);
        }
        return dictionary;
    }
    
    /**
     * wasRequired is read before prepareDictionary because that call adds the id to the required
     * list, which would make the check always true; the dictionary is prepared either way.
     */
    public synchronized boolean onDictionaryReceived(int id) {
        boolean wasRequired = indexOfRequired(id, this.requiredDictionaryIds) != -1;
        prepareDictionary(id);
        return wasRequired;
    }
    
    public synchronized short[] getDictionaryRequests(int[] requestLength) {
        getRequests(this.dictionaryRequestIds, requestLength, this.missingDictionaries);
        return this.dictionaryRequestIds;
    }
    
    /**
     * Same growth rules as resizeSegmentArrays, applied to the dictionary arrays.
     */
    private synchronized void resizeDictionaryArrays(int newSize, boolean keepExisting) {
        logMessage("Resizing dictionary arrays from " + dictionaries.length + " to " + newSize);
        
        if (keepExisting) {
            PUPDictPacket[] tempDictionaries = new PUPDictPacket[newSize];
            System.arraycopy(dictionaries, 0, tempDictionaries, 0, dictionaries.length);
            dictionaries = tempDictionaries;
            
            int[] tempRequiredDictionaryIds = makeArray(newSize);
            System.arraycopy(requiredDictionaryIds, 0, tempRequiredDictionaryIds, 0, requiredDictionaryIds.length);
            requiredDictionaryIds = tempRequiredDictionaryIds;
            
            short[][] tempMissingDictionaries = makeMissingList(newSize);
            System.arraycopy(missingDictionaries, 0, tempMissingDictionaries, 0, missingDictionaries.length);
            missingDictionaries = tempMissingDictionaries;
        } else {
            dictionaries = new PUPDictPacket[newSize];
            requiredDictionaryIds = makeArray(newSize);
            missingDictionaries = makeMissingList(newSize);
        }
        
        System.gc();
    }
    
    /**
     * Linear scan returning the first cached dictionary with this id, or null.
     */
    private synchronized PUPDictPacket findDictionary(int id) {
        PUPDictPacket dictionary = null;
        
        for (int i = 0; i < this.dictionaries.length; i++) {
            PUPDictPacket d = this.dictionaries[i];
            if (d != null  &&  d.iId == id) {
                dictionary = d;
                break;
            }
        }
        return dictionary;
    }
    
    /**
     * Same slot rules as addSegment: overwrite a matching id, else fill the first null slot, else
     * return false.
     */
    private synchronized boolean addDictionary(PUPDictPacket dictionary) {
        boolean added = false;
        int firstFree = -1;
        int existingIndex = -1;
        
        for (int i = 0; i < this.dictionaries.length; i++) {
            PUPDictPacket d = this.dictionaries[i];
            if (d == null) {
                if (firstFree == -1) {
                    firstFree = i;
                }
            } else if (d.iId == dictionary.iId) {
                existingIndex = i;
            }
            
            if (firstFree != -1  &&  existingIndex != -1) {
                break;
            }
        }
        
        if (existingIndex != -1) {
            this.dictionaries[existingIndex] = dictionary;
            added = true;
        } else if (firstFree != -1) {
            this.dictionaries[firstFree] = dictionary;
            added = true;
        }
        
        return added;
    }
    
    /**
     * Cache first; on a miss preparePayload asks the model and queues the id, returning null.
     */
    public synchronized PUPPayloadPacket getPayload(int id) {
        PUPPayloadPacket payload = findPayload(id);
        if (payload == null) {
            payload = preparePayload(id);
        }
        return payload;
    }
    
    /**
     * Only queues the id; unlike addMissingGlyphId it leaves requiredPayloadIds alone.
     */
    public synchronized void addMissingPayloadId(int id) throws BiNuException {
        addMissingResource(id, this.missingPayloads);
    }
    
    /**
     * Checked before preparePayload, which would otherwise add the id to the required list first.
     */
    public synchronized boolean onPayloadReceived(int id) {
        boolean wasRequired = indexOfRequired(id, requiredPayloadIds) != -1;
        preparePayload(id);
        return wasRequired;
    }
    
    /**
     * Images are only marked as required; prepareImage neither fetches them from the model nor
     * queues them.
     */
    public synchronized boolean onImageReceived(int id) {
        boolean wasRequired = indexOfRequired(id, requiredPayloadIds) != -1;
        prepareImage(id);
        return wasRequired;
    }
    
    public synchronized short[] getPayloadRequests(int[] requestLength) {
        getRequests(this.payloadRequestIds, requestLength, this.missingPayloads);
        return this.payloadRequestIds;
    }
    
    private synchronized PUPPayloadPacket findPayload(int id) {
        PUPPayloadPacket payload = null;
        
        for (int i = 0; i < this.payloads.length; i++) {
            PUPPayloadPacket p = this.payloads[i];
            if (p != null  &&  p.iId == id) {
                payload = p;
                break;
            }
        }
        return payload;
    }
    
    /**
     * Same slot rules as addSegment; the payload array never grows, so once all MAX_PAYLOADS slots
     * hold other ids a new payload is not cached.
     */
    private synchronized boolean addPayload(PUPPayloadPacket payload) {
        boolean added = false;
        int firstFree = -1;
        int existingIndex = -1;
        
        for (int i = 0; i < this.payloads.length; i++) {
            PUPPayloadPacket p = this.payloads[i];
            if (p == null) {
                if (firstFree == -1) {
                    firstFree = i;
                }
            } else if (p.iId == payload.iId) {
                existingIndex = i;
            }
            
            if (firstFree != -1  &&  existingIndex != -1) {
                break;
            }
        }
        
        if (existingIndex != -1) {
            this.payloads[existingIndex] = payload;
            added = true;
        } else if (firstFree != -1) {
            this.payloads[firstFree] = payload;
            added = true;
        }
        
        return added;
    }
    
    /**
     * Glyphs are not cached here; the id is recorded as required so onGlyphReceived recognises it,
     * and queued so getGlyphRequests can hand it out.
     */
    public synchronized void addMissingGlyphId(int id) throws BiNuException {
        addToRequired(id, this.requiredGlyphIds);
        addMissingResource(id, this.missingGlyphs);
    }
    
    public synchronized short[] getGlyphRequests(int[] requestLength) {
        getRequests(this.glyphRequestIds, requestLength, this.missingGlyphs);
        return this.glyphRequestIds;
    }
    
    /**
     * True just when the glyph was asked for through addMissingGlyphId since the last reset or new
     * impression.
     */
    public synchronized boolean onGlyphReceived(int id) {
        return indexOfRequired(id, this.requiredGlyphIds) != -1;
    }
    
    /**
     * False with no impression; the check also queues missing segments and dictionaries through
     * getSegment and getDictionary.
     */
    public synchronized boolean onPreDraw() throws BiNuException {
        boolean renderable = false;
        
        if (currentImpression != null) {
            renderable = segmentSetIsRenderable(currentImpression.getSegmentInfo());
        }
        
        return renderable;
    }
    
    /**
     * Walks segment info in steps of 5 and returns false on the first type-0 entry whose segment
     * or dictionary is still missing. getSegment and getDictionary queue any missing resource as a
     * side effect. Scroll areas are checked recursively, and an incomplete one keeps the whole set
     * unrenderable.
     */
    private synchronized boolean segmentSetIsRenderable(int[] segMetaInfo) throws BiNuException {
        boolean allSegmentSetDataPresent = true;
        
        for (int i = 0; i < segMetaInfo.length; i+=5) {
            int segmentType = segMetaInfo[i];
            int segmentId = segMetaInfo[i + 1];
            
            // satisfy segment set dependencies
            if (segmentType == 0) {
                
                // obtain the segment
                SegmentBase segment = getSegment(segmentId);
                
                if (segment == null) {
                    return false;
                }
                else {
                    // type 4 is a scroll area
                    if (segment.iType == ClientEnumerations.COMPONENT_SCROLL_AREA) {
                        ScrollArea scrollArea = (ScrollArea) segment;
                        // The recursive call comes first in the && so it always runs, letting a
                        // nested scroll area queue its own missing resources even after an earlier
                        // one failed; the outer loop also keeps going.
                        allSegmentSetDataPresent = segmentSetIsRenderable(scrollArea.iSegs) && allSegmentSetDataPresent;
                    }
                    else if (segment.usesDictionary()) {
                        int dictionaryId = segment.getDictionaryId();
                        PUPDictPacket dictionary = getDictionary(dictionaryId);
                        
                        if (dictionary == null) {
                            return false;
                        }
                    }
                }
            }
        }
        
        return allSegmentSetDataPresent;
    }
    
    /**
     * Every five-int entry is prepared whatever its type; a scroll area then recurses with its
     * origin at the entry's position. Any exception ends the walk at this level and is printed,
     * not passed on.
     */
    private void prepareComponent(int componentOriginX, int componentOriginY, int[] segmentInfo) {
        try {
            for (int i = 0; i < segmentInfo.length; i+=5) {
                int segmentId = segmentInfo[i + 1];
                int segX, segY;
                
                SegmentBase segment = prepareSegment(segmentId);
                
                if (segment != null) {
                    // convert from relative positions to client-side positions
                    segX = componentOriginX + segmentInfo[i + 3];
                    // Offsets 3 and 4 hold the position relative to the component origin; origin
                    // (10, 20) with offsets (5, 7) gives (15, 27). These values only reach nested
                    // scroll areas.
                    segY = componentOriginY + segmentInfo[i + 4];
                    
                    switch (segment.iType) {
                        case ClientEnumerations.COMPONENT_SCROLL_AREA: // scroll area
                            ScrollArea scrollArea = (ScrollArea) segment;
                            prepareScrollArea(segX, segY, scrollArea);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Grows the arrays to hold the impression's segments plus the segments of every scroll area
     * prepared so far; cntScrollAreaSegments adds them together.
     */
    private synchronized void prepareScrollArea(int segX, int segY, ScrollArea scrollArea) {
        // Example: 3 impression segments and a scroll area whose iSegs holds 10 ints add 2, for a
        // total of 5, so arrays shorter than 5 grow to 5.
        this.cntScrollAreaSegments += scrollArea.iSegs.length/5;
        int cntTotalSegments = cntImpressionSegments + cntScrollAreaSegments;
        
        if (segments.length < cntTotalSegments) {
            // keep existing references when resizing
            resizeSegmentArrays(cntTotalSegments, true);
        }
        
        if (dictionaries.length < cntTotalSegments) {
            resizeDictionaryArrays(cntTotalSegments, true);
        }
        
System.gc();
        
        // prepareSegment also calls prepareScrollArea with origin (0, 0), so a scroll area reached
        // through prepareComponent goes through this method from both places, and each call adds
        // to cntScrollAreaSegments.
        prepareComponent(segX, segY, scrollArea.iSegs);
    }
    
    /**
     * Adds a replaceable segment to the required list and queues it to be
     * requested from the server.
     *
     * @param segmentId
     */
    public synchronized void requestReplaceableSegment(int segmentId) {
        // Exceptions are logged and swallowed; the id is queued for request even when the segment
        // is already cached.
        try {
            addToRequired(segmentId, this.requiredSegmentIds);
            addMissingResource(segmentId, this.missingSegments);
        }
        catch (Exception e) {
            logMessage("Exception requesting replaceable segment " + segmentId);
        }
    }
    
    /**
     * Marks the id as required without queuing it, so a later onSegmentReceived for that id
     * returns true.
     */
    public synchronized void addRequiredSegment(int segmentId) {
        try {
            addToRequired(segmentId, this.requiredSegmentIds);
        }
        catch (Exception e) {
            logMessage("Exception addRequiredSegment " + segmentId);
        }
    }

    /**
     * The id goes into the required list before the model lookup, so it is tracked even on a miss.
     * On a hit the segment is cached, a scroll area grows the arrays and prepares its children,
     * its payloads are prepared and so is its dictionary if it uses one. Exceptions are logged,
     * and a segment already fetched is still returned.
     */
    private synchronized SegmentBase prepareSegment(int id)  {
        SegmentBase segment = null;
        
        try {
            addToRequired(id, this.requiredSegmentIds);
            segment = this.controller.getSegmentFromModel(id);
            
            if (segment != null) {
                addSegment(segment);
                
                // type 4 is a scroll area
                if (segment.iType == ClientEnumerations.COMPONENT_SCROLL_AREA) {
                    ScrollArea scrollArea = (ScrollArea) segment;
                    prepareScrollArea(0, 0, scrollArea);
                }
                
                preparePayloads(segment);
                
                if (segment.usesDictionary()) {
                    int dictionaryId = segment.getDictionaryId();
                    prepareDictionary(dictionaryId);
                }
            } else {
                addMissingResource(id, this.missingSegments);
            }
        } catch (Exception be) {
            logMessage("Exception preparing segment " + id + " : " + be.getMessage());
        }
        
        return segment;
    }
    
    /**
     * Same steps as prepareSegment for one dictionary: record as required, fetch from the model,
     * then cache it or queue the id; exceptions are logged and the result may be null.
     */
    private synchronized PUPDictPacket prepareDictionary(int id)  {
        PUPDictPacket dictionary = null;
        
        try {
            addToRequired(id, this.requiredDictionaryIds);
            dictionary = this.controller.getDictionaryFromModel(id);
            if (dictionary != null) {
                addDictionary(dictionary);
            } else {
                addMissingResource(id, this.missingDictionaries);
            }
        } catch (Exception be) {
            logMessage("Exception preparing dictionary " + id + " : " + be.getMessage());
        }
        
        return dictionary;
    }
    
    /**
     * Walks the segment's raw packets and records the images and text payloads they name; other
     * sub types are passed over.
     */
    private synchronized void preparePayloads(SegmentBase segment) {
        PUPRawPacket[] packets = segment.getRawPackets();
        for (int p = 0; p < packets.length; ++p) {
            PUPRawPacket rawPacket = packets[p];
            
            // sub type 0 is an image sequence, sub type 5 is text
            if (rawPacket.iSubType == PUPPacket.ARTIFACT_IMAGE_SEQ) {
                try {
                    PUPImgSeqPacket imageSequence = (PUPImgSeqPacket)rawPacket.inflate();
                    int imageCount = imageSequence.iNum;
                    byte[] imageIndices = imageSequence.iImageIndices;
                    // Ids are read big-endian from two bytes. Because j is pre-incremented, the
                    // first id comes from bytes 1 and 2, then j skips a byte, so the next comes
                    // from bytes 4 and 5. Bytes 0x01 and 0x2C give 0x012C, or 300; the masks stop
                    // the signed bytes from sign-extending.
                    int k = 0;
                    int j = 0;
                    while (k < imageCount) {
                        int imageId = imageIndices[++j] << 8 & 0x0000FF00;
                        imageId = imageId | (imageIndices[++j] & 0x000000FF);
                        
                        prepareImage(imageId);
                        k++;
                        j++;
                    }
                } catch (BiNuException be) {
                    be.printStackTrace();
                } finally {
                    // Runs even when inflation throws, resetting MainPool.imageSeqPacket after
                    // each image sequence packet.
                    MainPool.imageSeqPacket.reset();
                }
            } else if (rawPacket.iSubType == PUPPacket.ARTIFACT_RAW_TEXT_SEQ) {
                try {
                    // Set before inflation, so the flag stays false even when inflating the text
                    // packet fails.
                    segment.iHeightFinalised = false;
                    PUPRawTextPacket textPacket = (PUPRawTextPacket)rawPacket.inflate();
                    
                    for (int i = 0; i < textPacket.iPayloadCount; i++) {
                        int payloadId = textPacket.iPayloadIds[i];
                        preparePayload(payloadId);
                    }
                } catch (BiNuException be) {
                    be.printStackTrace();
                }
            }
        }
    }

    /**
     * Images share requiredPayloadIds with text payloads, so onImageReceived and onPayloadReceived
     * recognise either kind.
     */
    private synchronized void prepareImage(int id) {
        try {
            addToRequired(id, this.requiredPayloadIds);
        }
        catch (Exception be) {
            logMessage("Exception preparing image " + id + " : " + be.getMessage());
        }
    }
    
    /**
     * Same steps as prepareDictionary for one payload; a miss is queued through
     * addMissingPayloadId.
     */
    private synchronized PUPPayloadPacket preparePayload(int id) {
        PUPPayloadPacket payload = null;
        
        try {
            addToRequired(id, this.requiredPayloadIds);
            payload = this.controller.getPayloadFromModel(id);
            
            if (payload != null) {
                addPayload(payload);
            } else {
                addMissingPayloadId(id);
            }
        } catch (Exception be) {
            logMessage("Exception preparing payload " + id + " : " + be.getMessage());
        }
        
        return payload;
    }

    private void logMessage(String message) {
        Controller.logMessage(getClass().getName(), message);
    }
    
    private void dumpArrays(int iId) {
        System.out.println("\nImpression arrays for id " + iId);
        System.out.println("Segments:\n");
        Utilities.printArray(requiredSegmentIds);
        System.out.println("\n");
    }
    
    /**
     * Entries that have waited at least MIN_QUEUE_TIME are copied into ids and their rows freed;
     * younger entries stay queued. The loop stops once ids is full, leaving the rest for the next
     * call.
     */
    private synchronized void getRequests(short[] ids, int[] requestLength, short[][] missingList) {
        int k = 0;
        // Only the low 16 bits are kept, matching the stored times, and the wait is worked out in
        // short arithmetic: queued at 1000 with now at 1500 gives 500.
        short now = (short) System.currentTimeMillis();
        
        int j = 0;
        for (int i = 0; i < missingList.length; ++i) {
            short[] item = missingList[i];
            if (item != null  &&  item[0] != FREE_VALUE) {
                short qTime = (short) (now - item[1]);
                if(qTime >= this.MIN_QUEUE_TIME) {
                    ids[j++] = item[0];
                    item[0] = FREE_VALUE;
                    item[1] = 0;
                }
                
                if (j == ids.length) {
                    break;
                }
            }
        }
        
        // k keeps the real count before the rest of ids is padded with FREE_VALUE.
        k = j;
        while (j < ids.length) {
            ids[j++] = FREE_VALUE;
        }
        
        requestLength[0] = k;
    }
    
    /**
     * An id that is already queued keeps its first time, so its wait is not restarted; a new id
     * takes the first free row with the current time. With no free row the id is logged and
     * dropped, and nothing is thrown.
     */
    private synchronized void addMissingResource(int id, short[][] missingList) throws BiNuException {
        int freeIndex = -1;
        int existingIndex = -1;
        
        for (int i = 0; i < missingList.length; i++) {
            short[] item = missingList[i];
            if (item == null) {
                // skip unallocated entries
                continue;
            } else {
                if (item[0] == FREE_VALUE) {
                    if (freeIndex == -1) {
                        freeIndex = i;
                    }
                } else if (item[0] == id) {
                    existingIndex = i;
                }
            }
            
            if (freeIndex != -1 && existingIndex != -1) {
                break;
            }
        }
        
        if (existingIndex == -1) {
            if (freeIndex != -1) {
                missingList[freeIndex][0] = (short) id;
                missingList[freeIndex][1] = (short) System.currentTimeMillis();
            } else {
                logMessage("Failed to add missing resource : " + id);
            }
        }
    }
    
    /**
     * Returns the first slot holding id, or -1.
     */
    private int indexOfRequired(int id, int[] requiredIds) {
        int index = -1;
        for (int i = 0; i < requiredIds.length; ++i) {
            if (requiredIds[i] == id) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Returns true only when the id was newly stored; a duplicate returns false quietly, and a
     * full list returns false with a warning, since the array never grows here.
     */
    private boolean addToRequired(int id, int[] requiredIds) {
        boolean added = false;
        int firstFree = -1;
        int existingIndex = -1;
        
        for (int i = 0; i < requiredIds.length; i++) {
            int rid = requiredIds[i];
            if (rid == FREE_VALUE) {
                if (firstFree == -1) {
                    firstFree = i;
                }
            } else if (rid == id) {
                existingIndex = i;
            }
            
            if (firstFree != -1  &&  existingIndex != -1) {
                break;
            }
        }
        
        if (existingIndex == -1) {
            if (firstFree != -1) {
                requiredIds[firstFree] = id;
                added = true;
            } else {
                if (! added) {
                    logMessage("WARNING : required id list is full. Dropped id " + id);
                }
            }
        }
        
        return added;
    }
    
    /**
     * Builds an int array of the given size with every slot set to FREE_VALUE.
     */
    private int[] makeArray(int size) {
        int[] list = new int[size];
        
        for (int i = 0; i < size; i++) {
            list[i] = FREE_VALUE;
        }
        return list;
    }
    
    /**
     * Array.newInstance builds size rows of two shorts, and each row is then replaced by a fresh
     * {FREE_VALUE, FREE_VALUE} pair.
     */
    private short[][] makeMissingList(int size) {
        int[] dims = {size, 2};
        short[][] list = (short[][]) Array.newInstance(short.class, dims);
        
        for (int i = 0; i < size; i++) {
            list[i] = new short[]{ FREE_VALUE, FREE_VALUE};
        }
        
        return list;
    }
    
    private void resetArray(short[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = FREE_VALUE;
        }
    }
    
    /**
     * Null rows are skipped; both columns become FREE_VALUE, so the time column also reads -1
     * until the row is reused.
     */
    private void resetArray(short[][] array) {
        for (int i = 0; i < array.length; ++i) {
            short[] item = array[i];
            if (item != null) {
                item[0] = FREE_VALUE;
                item[1] = FREE_VALUE;
            }
        }
    }
    
    private void resetArray(int[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = FREE_VALUE;
        }
    }
}
