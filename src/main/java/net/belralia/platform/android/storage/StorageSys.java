/*
 * Keeps payloads, dictionaries, impressions and segments in memory, in Vectors that are searched
 * by a linear scan on iId. Two running byte totals are kept: one for the session store
 * (dictionaries, impressions, segments) and one for the payload store. Each add or replace updates
 * its total, and each reset or delete sets it back to zero. An add throws a store-full exception
 * once its total reaches the limit, but only after the item has already been stored. setupSystem
 * must run first, because it creates the observer and the vectors. Resets and login responses
 * clear both the shared MainCache and MainPool and the local data.
 */
package net.belralia.platform.android.storage;

import java.util.Date;
import java.util.Vector;

import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.caching.IStorageSys;
import net.belralia.client.caching.IStorageSysObserver;
import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;
import net.belralia.shared.ErrorCodes;

public class StorageSys implements IStorageSys {
	
	/**
	 * state is read only by isShuttingDown. It is volatile so that tripReset and isShuttingDown,
	 * which are not synchronized, see writes made by other threads.
	 */
	private static final int RUNNING = 1;
	private static final int SHUTTING_DOWN = 6;
	private static final int RESETTING = 5;
	private static final int IDLE = 0;


	private IStorageSysObserver observer;	
    private volatile int state;
	private Vector<Impression> impressions; 

	private Vector<PUPDictPacket> dictionaries;
	private Vector<PUPPayloadPacket> payloads;
	private Vector<SegmentBase> segments;

	/**
	 * Each total is the sum of totalSizeInBytes over the items currently held: impressions,
	 * dictionaries and segments for the session store, and payloads for the payload store.
	 */
	private long szSessionBytes;
	private long szPayloadBytes;
	/**
	 * The session limit is 2,097,152 bytes and the payload limit is 5,242,880 bytes.
	 */
	private static final long SIZE_SESSION_BYTES_MAX = 1024 * 1024 * 2;
	private static final long SIZE_PAYLOADS_BYTES_MAX = 1024 * 1024 * 5;


	/**
	 * Until this runs, the observer and all four vectors are null. The version, threadPriority and
	 * deviceIdFromConfigFile arguments are not used.
	 */
	@Override
	public void setupSystem(
			String version,
			int threadPriority, 
			long deviceIdFromConfigFile, 
			IStorageSysObserver observer) {

		this.observer = observer;
		
		this.impressions = new Vector<Impression>();
		this.dictionaries = new Vector<PUPDictPacket>();
		this.payloads = new Vector<PUPPayloadPacket>();
		this.segments = new Vector<SegmentBase>();

		this.szSessionBytes = 0L;
		this.szPayloadBytes = 0L;
		
		this.state = IDLE;
	}

	public boolean isShuttingDown() {
		if ( state == SHUTTING_DOWN )
			return true;
		return false;
	}

	public synchronized void logStorageMessage(String currentClassName, String msg) {
		String text;
		// For example, on thread "main" with class name
		// "net.belralia.platform.android.storage.StorageSys" and msg "Reset done", the text is
		// "main StorageSys - Reset done". A name with no dot gives lastIndexOf -1, so substring(0)
		// keeps the whole name.
		text = Thread.currentThread().getName() + " " + currentClassName.substring(currentClassName.lastIndexOf('.') + 1) + " - " + msg;
		observer.logStorageMessage(text);
	}

	@Override
	public synchronized long[] getStorageSnapshot() {
		
		// Returns eight zeros.
		return (new long[8]);
	}

	@Override
	public long getDeviceId() {
		return (0L);
	}

	@Override
	public long getLoadBalanceId() {
		return (0L);
	}

	@Override
	public long getConfigFileDeviceId() {
		return (0L);
	}

	@Override
	public boolean sessionStoreExists() {
		return false;
	}

	@Override
	public int getLastSessionPersistedGlyphCount() {
		return (0);
	}

	@Override
	public boolean lastSessionFirstRenderAchieved() {
		return (true);
	}

	@Override
	public synchronized void initialiseSystem() throws BiNuException {

		// Always a completed shutdown, one of the two states that skip the reset below, so
		// deleteAllStores is never reached from here.
		int lastDataState = ClientStates.APPLICATION_SHUTDOWN_COMPLETED;
        // The state is written to the shared Statistics field before it is logged.
        Statistics.lastShutdownState = lastDataState;
        
        logMessage("startSystem : lastDataState = " + ClientStates.stateToString(lastDataState));

		// A reset is wanted only when the last state is neither paused nor shutdown completed,
		// that is, when the previous run did not close down cleanly.
		boolean ensureResetBecauseNoClose
			= (lastDataState != ClientStates.APPLICATION_PAUSED
			&& lastDataState != ClientStates.APPLICATION_SHUTDOWN_COMPLETED);
		if ( ensureResetBecauseNoClose ) {

			logMessage("startSystem : reset storage and glyph counts");

			deleteAllStores();
		}
	}
	
	@Override
	public void startSystem() throws BiNuException {
		
		// All three flags are constant true, so every observer notification fires and the check
		// below does not throw.
		boolean mainStoreInitialised = true;
		if ( mainStoreInitialised ) {
			observer.mainStoreInitialised();
		}
		
		boolean payloadStoreInitialised = true;
		if ( payloadStoreInitialised ) {
			observer.payloadStoreInitialised();
		}

		boolean sessionStoreInitialised = true;
		if ( sessionStoreInitialised ) {
			observer.sessionStoreInitialised();
		}

		if ( !mainStoreInitialised ||
				!payloadStoreInitialised ||
				!sessionStoreInitialised
				) {
			throw new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE);
		}

		// RUNNING is set before storageSysInitialised is called, so the observer is notified only
		// after the state has changed.
		state = RUNNING;

		observer.storageSysInitialised();
	}

	@Override
	public void tripReset() {
		// Only the state changes here. Nothing is cleared until startSystemReset runs, and
		// completeSystemReset sets the state back to RUNNING.
		this.state = RESETTING;
	}

	@Override
	public synchronized void startSystemReset(int eResetState)  {
		logMessage("Reset starting...");

		// After stopSystem, a reset logs its start and then returns without clearing anything or
		// logging "Reset done".
		if ( isShuttingDown() )
			return;

		// Each case clears the matching part of MainCache first and then the local vectors. Only a
		// full clear also resets MainPool. An unknown value matches no case, so only the two log
		// lines result.
		switch (eResetState) {
		case ClientEnumerations.RESET_ACTION_CLEAR_ALL_STORES:
			MainCache.clearAll();
			MainPool.reset();
			this.resetAll();
			break;
		case ClientEnumerations.RESET_ACTION_CLEAR_PAYLOAD_STORE:
			MainCache.clearPayloads();
			this.resetPayloads();
			break;
		case ClientEnumerations.RESET_ACTION_CLEAR_SESSION_STORE:
			MainCache.clearSession();
			this.resetSession();
			break;
		case ClientEnumerations.RESET_ACTION_CLEAR_PAY_AND_SESS_STORES:
			MainCache.clearPayloads();
			this.resetPayloads();
			MainCache.clearSession();
			this.resetSession();
			break;
		}

		logMessage("Reset done");
	}

	@Override
	public synchronized void completeSystemReset() {
		// RUNNING is set whatever the earlier state was, even if startSystemReset returned early
		// because of a shutdown.
		this.state = RUNNING;
		logMessage("Reset complete");
	}

	@Override
	public synchronized void stopSystem(boolean emptySessionStore) {
		
		// Nothing is released here; the data stays in memory. Only startSystemReset checks the
		// state, so the add and get methods keep working afterwards.
		this.state = SHUTTING_DOWN;

		try {
			logMessage("Shutting storage thread");

			logMessage("Shutting down glyph store");
			logMessage("Shutting down payload store");
			logMessage("Shutting down session store");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onShutDownCompleted() {
	}

	@Override
	public void onLocationRetrieved(double latitude, double longitude) throws BiNuException {
	}

	@Override
	public long[] getLastKnownLocation() {
		return (new long [2]);
	}

	@Override
	public synchronized void onLoggedIn(int eResetResponseState, long id) throws BiNuException {
		// Value 1 leaves storage as it is, 2 clears everything including MainPool, 3 clears the
		// session data and 4 clears the payloads. Any other value throws an invalid-parameter
		// exception. id is not used.
		switch ( eResetResponseState ) {
		case 1:
			break;

		case 2:
			logMessage("Resetting all storage by server instruction");

			MainCache.clearAll();
			MainPool.reset();
			this.deleteAllStores();
			break;

		case 3:
			logMessage("Resetting session storage by server instruction");

			MainCache.clearSession();
			this.deleteSessionStore();
			break;

		case 4:
			logMessage("Resetting payload storage by server instruction");

			MainCache.clearPayloads();
			this.deletePayloadStore();
			break;
			
		default:
			throw new BiNuException(ErrorCodes.ERROR_INVALID_PARAMETER);
		}
	}

	public synchronized Date getLastLoginTimestamp() {
		return (null);
	}

	@Override
	public synchronized void onAppStateChanged(int eState) {
	}

	@Override
	public synchronized void onFirstRenderAchieved() {
	}

	/**
	 * No local main-store data is held, so a full reset clears the payloads and then the session
	 * data.
	 */
	public synchronized void resetAll() {

		logMessage("Main store reset");
		this.resetPayloads();
		this.resetSession();
	}

	/**
	 * This clears the same data as deleteSessionStore; the difference is that this method logs and
	 * that one returns true.
	 */
	public synchronized void resetSession() {

		this.impressions.removeAllElements();
		this.dictionaries.removeAllElements();
		this.segments.removeAllElements();
		this.szSessionBytes = 0L;
		
		logMessage("Session store reset");
	}

	public synchronized void resetPayloads() {

		this.payloads.removeAllElements();
		this.szPayloadBytes = 0L;
		
		logMessage("Payload store reset");
	}

	public synchronized void deleteAllStores() throws BiNuException {
		deleteMainStore();
		deleteSessionStore();
		deletePayloadStore();

		logMessage("All stores deleted");
	}

	/**
	 * No main-store data is held here, so this always returns true.
	 */
	public synchronized boolean deleteMainStore() throws BiNuException {
	  	return (true);
	}

	public synchronized boolean deletePayloadStore() throws BiNuException {
		payloads.removeAllElements();
		this.szPayloadBytes = 0L;
		return (true);
	}

	public synchronized boolean deleteSessionStore() throws BiNuException {
		
		impressions.removeAllElements();
		dictionaries.removeAllElements();
		segments.removeAllElements();
		this.szSessionBytes = 0L;
		return (true);
	}

	@Override
	public void onParameterChanged() {
	}

	@Override
	public boolean haveSentLastStats() {
		return (true);
	}

	@Override
	public void onStatisticsSent() {
	}

	@Override
	public int[][] getLastSessionStats() {
		return (null);
	}

	@Override
	public void saveStatistics(int[][] statsData) {
	}

	@Override
	public synchronized long getMainStoreCurrentSize() {
		return (0L);
	}

	@Override
	public synchronized long getMainStoreSpaceAvailable() {
		return (0L);
	}

	@Override
	public synchronized long getSessionStoreCurrentSize() {
		return (this.szSessionBytes);
	}

	@Override
	public synchronized long getSessionStoreSpaceAvailable() {
		// For example, with 1,500,000 session bytes stored, this gives 2,097,152 − 1,500,000 =
		// 597,152. Because an add that reaches the limit still keeps its item, the total can pass
		// the limit and this result can be negative.
		long byteSizeMax = SIZE_SESSION_BYTES_MAX;
		
		return (byteSizeMax - this.szSessionBytes);
	}

	@Override
	public synchronized long getPayloadStoreCurrentSize() {
		return (this.szPayloadBytes);
	}

	@Override
	public synchronized long getPayloadStoreSpaceAvailable() {
		long byteSizeMax = SIZE_PAYLOADS_BYTES_MAX;
		
		return (byteSizeMax - this.szPayloadBytes);
	}

	@Override
	public synchronized void addPayload(PUPPayloadPacket payload) throws BiNuException {

		// An existing payload with the same id is removed and its size subtracted before the new
		// one is appended, so a replaced payload moves to the end. For example, at 4,000,000 bytes
		// with payload 7 sized 300,000, adding a new payload 7 of 500,000 leaves 4,200,000.
		int existsIndex = findPayloadIndex(payload.iId);
		if ( existsIndex != -1 ) {
			PUPPayloadPacket existingPayload = payloads.elementAt(existsIndex);
			payloads.remove(existsIndex);

			this.szPayloadBytes -= existingPayload.totalSizeInBytes();
		}
		payloads.add(payload);

		this.szPayloadBytes += payload.totalSizeInBytes();

		// The check comes after the insert, so when this throws the payload is already stored and
		// counted. Later adds keep throwing while the total stays at or above the limit.
		if ( this.szPayloadBytes >= SIZE_PAYLOADS_BYTES_MAX )
			throw new BiNuException(ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT);
	}

	@Override
	public synchronized PUPPayloadPacket getPayload(int payloadId) {
		PUPPayloadPacket payload = null;

		payload = _getPayload(payloadId);

		return (payload);
	}

	@Override
	public synchronized Img getImage(int payloadId) {
		Img img = null;

		PUPPayloadPacket payload = _getPayload(payloadId);
		// Returns null for an unknown id; otherwise a new Img is built around the stored packet on
		// each call.
		if ( payload != null ) 
			img = new Img(payload);

		return (img);
	}

	@Override
	public synchronized void addDictionary(PUPDictPacket dictionaryPkt) throws BiNuException {
		// For an unknown id, a full packet is appended and an addendum is dropped. For a known id,
		// an addendum is merged into the stored packet, while a full packet replaces it and moves
		// to the end.
		int existingDictionaryIndex = findDictionaryIndex(dictionaryPkt.iId);
		
		if ( existingDictionaryIndex == -1 ) {
			
			if ( ! (dictionaryPkt.isAddendum()) ) {
				
				dictionaries.add(dictionaryPkt);
				
				this.szSessionBytes += dictionaryPkt.totalSizeInBytes();			
			}
		} else {
			if ( dictionaryPkt.isAddendum() ) {
				PUPDictPacket existingDictionary = dictionaries.elementAt(existingDictionaryIndex);
				// The size is subtracted before the merge and added back after it, because
				// addAddendum changes what the stored packet reports, so the total grows only by
				// the difference.
				this.szSessionBytes -= existingDictionary.totalSizeInBytes();			

				existingDictionary.addAddendum(dictionaryPkt);
				
				this.szSessionBytes += existingDictionary.totalSizeInBytes();			

			} else {
				PUPDictPacket existingDictionary = dictionaries.elementAt(existingDictionaryIndex);
				this.szSessionBytes -= existingDictionary.totalSizeInBytes();			

				dictionaries.remove(existingDictionaryIndex);
	
				dictionaries.add(dictionaryPkt);
				this.szSessionBytes += dictionaryPkt.totalSizeInBytes();			
			}
		}

		// This check also runs when nothing was added, for example after a dropped addendum, so it
		// throws whenever the total already stands at the limit.
		if ( this.szSessionBytes >= SIZE_SESSION_BYTES_MAX )
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
	}

	@Override
	public synchronized PUPDictPacket getDictionary(int dictionaryId) {
		PUPDictPacket dictionaryPkt = null;
		
		// Returns the stored packet itself, so later merges into it are visible to callers that
		// still hold it.
		int indexInStore = findDictionaryIndex(dictionaryId);
		if ( indexInStore != -1 ) {
			dictionaryPkt = dictionaries.elementAt(indexInStore);
		}
		
		return (dictionaryPkt);
	}

	/**
	 * Returns null for an unknown id, and also when prepare() fails, which is printed.
	 */
	@Override
	public synchronized Impression getImpression(int impressionId) {
		Impression imp = null;
		
		int existingImpressionIndex = findImpressionIndex(impressionId);
		if ( existingImpressionIndex != -1 ) {
			imp = impressions.elementAt(existingImpressionIndex);
			
			try {
				// prepare runs on every successful lookup, on the stored instance rather than on a
				// copy.
				imp.prepare();
			} 
			catch (BiNuException be) {
				be.printStackTrace();
				imp = null;
			}
		}
		return (imp);
	}

	@Override
	public synchronized void addImpression(boolean forceReplace, Impression imp) throws BiNuException {

		// forceReplace is not used: an impression with the same id is always replaced and moved to
		// the end.
		int existingImpressionIndex = findImpressionIndex(imp.iId);
		if ( existingImpressionIndex != -1 ) {
			Impression existingImpression = impressions.elementAt(existingImpressionIndex);

			impressions.remove(existingImpressionIndex);

			this.szSessionBytes -= existingImpression.totalSizeInBytes();
		}
		impressions.add(imp);

		this.szSessionBytes += imp.totalSizeInBytes();
		
		if ( this.szSessionBytes >= SIZE_SESSION_BYTES_MAX )
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
	}
	
	@Override
	public synchronized void addSegment(SegmentBase segment) throws BiNuException {

		// This follows the same replace-then-append steps as addPayload, but counts the size
		// against the session total.
		int existsIndex = findSegmentIndex(segment.iId);
		if ( existsIndex != -1 ) {
			SegmentBase existingSegment = segments.elementAt(existsIndex);
			segments.remove(existsIndex);

			this.szSessionBytes -= existingSegment.totalSizeInBytes();			
		}
		segments.add(segment);

		this.szSessionBytes += segment.totalSizeInBytes();
		
		if ( this.szSessionBytes >= SIZE_SESSION_BYTES_MAX )
			throw new BiNuException(ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT);
	}

	@Override
	public synchronized SegmentBase getSegment(int iSegmentId) {
		SegmentBase segment = null;

		int foundIdx = findSegmentIndex(iSegmentId);
		if ( foundIdx != -1 ) {
			segment = segments.elementAt(foundIdx);
		}

		return (segment);
	}

	/**
	 * The first match wins. Since every add in this class removes any item with the same id before
	 * appending, each vector holds at most one item per iId.
	 */
	private synchronized int findSegmentIndex(int segmentId) {
		int foundIdx = -1;
		
		for (int i=0; i < segments.size(); i++) {
			SegmentBase segment = segments.elementAt(i);
			if ( segment.iId == segmentId ) {
				foundIdx = i;
				break;
			}
		}
		return (foundIdx);
	}

	private synchronized int findDictionaryIndex(int dictionaryId) {
		int foundIdx = -1;
		
		for (int i=0; i < dictionaries.size(); i++) {
			PUPDictPacket dict = dictionaries.elementAt(i);
			if ( dict.iId == dictionaryId ) {
				foundIdx = i;
				break;
			}
		}
		return (foundIdx);
	}


	/**
	 * getClass().getName() is used, so a subclass would log its own simple name.
	 */
	private void logMessage(String msg) {
		this.logStorageMessage(this.getClass().getName(), msg);
	}

	private synchronized int findImpressionIndex(int impressionId) {
		int foundIdx = -1;
		
		for (int i=0; i < impressions.size(); i++) {
			Impression toCheck = impressions.elementAt(i);
			if ( toCheck.iId == impressionId ) {
				foundIdx = i;
				break;
			}
		}
		return (foundIdx);
	}

	private synchronized int findPayloadIndex(int payloadId) {
		int foundIdx = -1;
		
		for (int i=0; i < payloads.size(); i++) {
			PUPPayloadPacket payload = payloads.elementAt(i);
			if ( payload.iId == payloadId ) {
				foundIdx = i;
				break;
			}
		}
		return (foundIdx);
	}

	/**
	 * Callers already hold the monitor; Java locks are reentrant, so the nested synchronized calls
	 * do not block.
	 */
	private synchronized PUPPayloadPacket _getPayload(int payloadId) {
		PUPPayloadPacket payload = null;

		int foundIdx = this.findPayloadIndex(payloadId);
		if ( foundIdx != -1 )
			payload = payloads.elementAt(foundIdx);

		return (payload);
	}

}
