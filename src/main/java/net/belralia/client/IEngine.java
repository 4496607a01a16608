/*
 * Contract for the client engine. It covers startup and first render, navigation between
 * impressions and the back stack, and fetching segments, dictionaries, glyphs and payloads. It
 * also covers playback, text-entry submission, pause and resume, system reset, shutdown,
 * screen-size changes and statistics. Getters return items by id, while request methods take a
 * count together with an array of short ids, so several items can be asked for in one call.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IEngine 
{
	// client lifecycle

	void initialise() throws BiNuException;

	void onFirstRenderAchieved();

	// flipchart lifecycle

	int getInitialImpressionId(); 

	// shutdown

	void sendLogout() throws BiNuException;

	// impressions

	int getCurrentImpressionId();

	Impression getImpression(int anImpressionId);
	
	void requestImpression(int anImpressionId) throws BiNuException;

	/**
	 * Navigation is bracketed by a pre-navigation call that takes the target id and a
	 * post-navigation call that says whether the move came from history.
	 */
	void onImpressionPreNavigation(int anImpressionId);
	
	void onImpressionPostNavigation(boolean isHistoryNavigation) throws BiNuException;

	void requestDictionaries(int aCount, short[] aDictionaryIds) throws BiNuException;

	void completeSystemReset();

	void tripReset();

	void requestBackStack(int anImpressionId) throws BiNuException;

	// segments

	SegmentBase getSegment(int aSegmentId);

	void requestSegments(int aCount,short[] aSegmentIds) throws BiNuException;

	// dictionaries

	PUPDictPacket getDictionary(int aDictCode);

	// glyphs

	Img getImage(int anImageId);

	void requestGlyphs(int aCount, short[] aGlyphIds) throws BiNuException;

	// payloads
	
	PUPPayloadPacket getPayload(int aPayloadId);
	
	void requestPayloads(int aCount, short[] aPayloadIds) throws BiNuException;

	void play(PUPPayloadPacket aPayload) throws BiNuException;

	// stash

	int getPreviousImpressionId();

	int getRequestedImpressionId();

	// user events

	void submitTextEntry(int anImpressionId,boolean anActionKeyPressed,String values[]) throws BiNuException;

	// pause and resume

	void resume() throws BiNuException;

	void onClientStateChanged(int anActivityStateCode);

	// start and completion of shutDown of various systems

	void onShutDownStarted() throws BiNuException;
	void shutDownCommsSys() throws BiNuException;
	void shutDownStorageSys(boolean aForShutDown) throws BiNuException;
	void onShutDownCompleted() throws BiNuException;

	// flipchart and system reset lifecycle
	
	void startSystemReset(int aResetAction, int aResetReason) throws BiNuException;
	/**
	 * Reset is bracketed by start and end calls that take the same action and reason parameters.
	 */
	void endSystemReset(int aResetAction, int aResetReason) throws BiNuException;

	// screen size and metrics

	void sizeChanged(int aNewWidth, int aNewHeight) throws BiNuException;

	// status and statistics

	void sendStatusUpdate();

	void gatherStatistics() throws BiNuException;
}
