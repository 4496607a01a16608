/*
 * Callbacks through which the engine reports to its owner. They cover launch progress through
 * connection, login and storage setup, and reset acknowledgements and commands. They also cover
 * the arrival of back stacks, dictionaries, glyphs, segments, pushed or requested impressions,
 * images and payloads, plus out-of-date client or protocol conditions and errors. The owner also
 * supplies the view width and height.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IEngineObserver 
{
    // Lifecycle
    // ---------
	// Launch lifecycle 
	
	public void onEngineInitialisationCompleted();
	
	public void onConnectAttemptStarted();
	public void onConnectedToServer();
	
	public void onLoginStarted();
	
	public void onStorageInitialisationStarted();

	public void onMainStoreInitialised();

	public void onSessionStoreInitialised();

	public void onPayloadStoreInitialised();
	
	public void onStorageInitialisationCompleted();

	public void onLoginCompleted();

	// Reset lifecycle
	
	public void onResetAcknowledgementReceived();
	public void onResetCommandReceived(int aResetAction);

	// Remote model
    // ------------

	public void onBackStackReceived(int anId,int aNumItems) throws BiNuException;
	
    public void onDictionaryReceived(int anId) throws BiNuException;
    
    public void onGlyphReceived(int anId) throws BiNuException;
    
	public void segmentReceived(SegmentBase aSegment) throws BiNuException;
    
    public void onImpressionPush(int anImpressionId, String aMessage) throws BiNuException;
    
    public void onRequestedImpressionReceived() throws BiNuException;
    
    public void imageReceived(PUPPayloadPacket aPayload) throws BiNuException;
    
	public void payloadReceived(PUPPayloadPacket aPayload) throws BiNuException; 

    /**
     * Out-of-date conditions are reported as two kinds: one for the client device and one for a
     * protocol version mismatch.
     */
    public void onOutOfDateClientDetected(long aDeviceId);

    public void onOutOfDateProtocolMismatch(int aRequiredProtocolVersion);

    // View
    // ----

    public void loginReplyReceived(int anInitialImpressionId) throws BiNuException;
   
    public int getViewWidth();
    
    public int getViewHeight();
    
    // Notification of Java exception
    // -----------------------------
    public void handleException(Exception e);
    
    // Exception handling
    // ------------------
    public void handleException(BiNuException e);
    
    /**
     * Out-of-memory errors have their own callback, separate from the two exception overloads.
     */
    public void handleOutOfMemory(OutOfMemoryError e);

    public void onCurrentImpressionUpdated() throws BiNuException; 
    
    public void logEngineMessage(String message);
}
