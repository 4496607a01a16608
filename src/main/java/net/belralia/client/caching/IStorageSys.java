/*
 * Interface to the client's persistent storage. It declares setup, initialise, start, stop and
 * shutdown steps, and by-id add and get calls for impressions, segments, payloads and
 * dictionaries. It also declares get-only access to images, and space and size queries for the
 * main, payload and session stores. Further calls cover session flags, statistics, resets, device
 * and load-balance ids, and location. Implementations report progress and failures through the
 * IStorageSysObserver passed to setupSystem.
 */
package net.belralia.client.caching;

import net.belralia.client.Img;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IStorageSys 
{
	/**
	 * The observer given here is the one that receives initialisation notices, log messages,
	 * exceptions and out-of-memory errors.
	 */
	public void setupSystem(String aVersion, int aThreadPriority, long aDeviceId, IStorageSysObserver anObserver);
	
	public void onParameterChanged();
	
	public void onLocationRetrieved(double aLatitude, double aLongitude) throws BiNuException;
	
	public long[] getLastKnownLocation();
	
	public void initialiseSystem() throws BiNuException;
	
	public void startSystem() throws BiNuException;
	
	public long[] getStorageSnapshot();
	
	public long getMainStoreSpaceAvailable();
	
	public long getMainStoreCurrentSize();
	
	public long getDeviceId();
	
	public long getConfigFileDeviceId();
	
	/**
	 * aForceReplace selects whether an impression already stored is overwritten.
	 */
	public void addImpression(boolean aForceReplace, Impression anImpression) throws BiNuException;	
	
	public void addSegment(SegmentBase aSegment) throws BiNuException;
	
	public Impression getImpression(int aId);
	
	public SegmentBase getSegment(int aId);

	public void onStatisticsSent();
	
	/**
	 * signal to the file store that a system reset is being requested and that
	 * associated data should be deleted.
	 */
	public void startSystemReset(int aResetAction);
	
	public void completeSystemReset();
	
	public boolean lastSessionFirstRenderAchieved();
	
	public int getLastSessionPersistedGlyphCount();
	
	public boolean haveSentLastStats();	
	
	public long getPayloadStoreSpaceAvailable();
	
	public long getPayloadStoreCurrentSize();
	
	public int[][] getLastSessionStats();
	
	
	public long getLoadBalanceId();
	
	public void onLoggedIn(int aLoginResponse, long aDeviceId) throws BiNuException;
	
	public void onFirstRenderAchieved();	
	
	public boolean sessionStoreExists();
	
	public void saveStatistics(int data[][]);
	
	public void addPayload(PUPPayloadPacket payloadPkt) throws BiNuException;
	
	public PUPPayloadPacket getPayload(int aId);
	
	public void tripReset();
	
	public void addDictionary(PUPDictPacket aDict) throws BiNuException;
	
	public PUPDictPacket getDictionary(int aId);	
	
	public Img getImage(int aId);	
	
	/**
	 * forShutDown tells the implementation whether stopping is part of application shutdown;
	 * onShutDownCompleted is a separate call.
	 */
	public void stopSystem(boolean forShutDown);

	public void onAppStateChanged(int appState);
	
	public long getSessionStoreSpaceAvailable();
	
	public long getSessionStoreCurrentSize();
	
	public void onShutDownCompleted();
}
