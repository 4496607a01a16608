/*
 * Coordinates the client's storage, comms and audio subsystems and relays their callbacks to one
 * engine observer. The constructor loads the storage and audio implementations by class name from
 * the environment descriptor. initialise or resume then starts storage and opens the connection.
 * The connected callback triggers login, a successful login reply starts storage, and the
 * storage-initialised callback sends a start-of-session status and tells the observer the engine
 * is ready. Incoming impressions, segments, payloads and dictionaries are stored before the
 * observer hears of them, and glyphs go to the static cache. A shared volatile state field gates
 * many callbacks to RUNNING, and the reset and shutdown calls move it through RESETTING and
 * SHUTTING_DOWN.
 */
package net.belralia.client;

import net.belralia.client.caching.IStorageSys;
import net.belralia.client.caching.IStorageSysObserver;
import net.belralia.client.caching.MainCache;
import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommSysObserver;
import net.belralia.client.comms.ICommsSys;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;
import net.belralia.shared.ErrorCodes;

/**
 * The instance is handed as the callback target to storage setup, to the comms constructor, to
 * each location retriever and to audio playback, and it also implements the engine interface the
 * application drives.
 */
public class Engine implements ICommSysObserver, IStorageSysObserver, IEngine,
		ILocationRetrieverObserver, IAudioEngineObserver
{
	// state values
	private static final int IDLE=0;
	/**
	 * RUNNING is set by initialise, resume and completeSystemReset, and most incoming-data
	 * callbacks act only in this state.
	 */
	private static final int RUNNING=1;
	/**
	 * Set only by tripReset; resetAcknowledgementReceived acts only in this state, and
	 * completeSystemReset moves back to RUNNING.
	 */
	private static final int RESETTING=2;
	/**
	 * Set by onShutDownStarted; sizeChanged, submitTextEntry, gatherStatistics and the payload,
	 * segment, glyph and dictionary requests return early while it holds.
	 */
	private static final int SHUTTING_DOWN=3;
	
	/**
	 * Upper bound on the screen width and height reported to the server, so an 800x480 view is
	 * sent as 511x480.
	 */
	private static final int MAX_DIMENSION = 511;

	/**
	 * Passed to login as the reconnect flag. It is false after initialise and true after resume,
	 * and it picks whether the glyph count sent comes from the in-memory cache or from storage.
	 */
	private boolean							clientIsReconnecting;
	
	/**
	 * Read for configuration, and also written with the current clamped screen size by login and
	 * sizeChanged.
	 */
	private EnvironmentDesciptor			env;
	private ICommsSys						commsSys;
	private IEngineObserver					observer;
	private IStorageSys						storageSys;
	private IAudioEngine					audioEngine;

	// various impression ids
	private int								initialImpressionId, prevImpressionId, currentImpressionId, requestedImpressionId;

	/**
	 * Declared volatile so a write on one thread, such as tripReset or onShutDownStarted, is
	 * visible to reads on any other thread.
	 */
	private volatile int					state;


	/**
	 * Storage creation failures are fatal: a missing class throws one error code, and a failed
	 * instantiation or cast throws another. A missing audio engine is only logged and leaves
	 * audioEngine null, which play and onShutDownStarted check before using it.
	 */
	public Engine(IEngineObserver o, EnvironmentDesciptor e) throws BiNuException
	{
		env=e;
		observer=o;

		// create the storage system
		try
		{
			// Class.forName with newInstance needs the configured class to have an accessible
			// no-argument constructor; any failure other than ClassNotFoundException maps to the
			// creation-failed code.
			Class storageSysClass=Class.forName(env.storageImpl);
			storageSys=(IStorageSys) storageSysClass.newInstance();
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new BiNuException(ErrorCodes.ERROR_STORAGE_IMPL_NOT_FOUND);
		}
		catch (Exception ex)
		{
			throw new BiNuException(ErrorCodes.ERROR_STORAGE_IMPL_CREATION_FAILED);
		}
		// Storage receives this engine as its observer, so its callbacks arrive through the
		// IStorageSysObserver methods below.
		storageSys.setupSystem(env.getVersionString()
										, env.storagePriority
										, env.deviceIdFromConfigFile
										, this);

		state=IDLE;

		// create the comms sys
		commsSys=new CommsSys(env.serverAddress, env.serverPort, env.commsPriority, env.commsSocketImpl, this);

		// create the audio engine
		try
		{
			// Loaded the same way as storage, but both catch blocks only log, leaving audioEngine
			// null.
			Class audioEngineClass=Class.forName(env.audioEngineImpl);
			audioEngine=(IAudioEngine) audioEngineClass.newInstance();
		}
		catch (ClassNotFoundException cnfe)
		{
			logMessage("Could not create audio engine (" + env.audioEngineImpl + ") CNF");
		}
		catch (Exception ex)
		{
			logMessage("Could not create audio engine (" + env.audioEngineImpl + ") : " + ex.getMessage());
		}
	}

	// IEngine methods
	// ######################################################################
	public void initialise() throws BiNuException
	{
		// Every impression id starts at -1, which matches no real impression, so
		// impressionReceived treats nothing as current or requested until navigation or a request
		// sets them.
		initialImpressionId=prevImpressionId=currentImpressionId=requestedImpressionId=-1;
		clientIsReconnecting=false;
		
		// set static stuff
		MainPool.initialise();
		// MainPool and MainCache are static and are reset here on each initialise. resume skips
		// this step and keeps the glyph cache that login then counts.
		MainCache.initialise();

		// State becomes RUNNING before storage and comms start, so callbacks that arrive as soon
		// as they start pass the RUNNING checks.
		state=RUNNING;
		
		// start the storage sys
		storageSys.initialiseSystem();
	
		// The observer hears of the connection attempt before comms starts; connectedToServer
		// later continues with login.
		observer.onConnectAttemptStarted();
		// start the comms sys
		commsSys.startSystem();
	}

	/**
	 * Runs the same start sequence as initialise, but keeps the impression ids, pool and cache,
	 * and marks the session as reconnecting for login.
	 */
	public void resume() throws BiNuException
	{
		state=RUNNING;
		clientIsReconnecting=true;
		
		storageSys.initialiseSystem();
	
		observer.onConnectAttemptStarted();
		// start the comms sys
		commsSys.startSystem();
	}

	// query functions of impressions
	public int getInitialImpressionId()
	{
		return initialImpressionId;
	}
	public int getCurrentImpressionId()
	{
		return currentImpressionId;
	}
	/**
	 * Holds -1 when no request is outstanding, because navigation and a reset both clear it.
	 */
	public int getRequestedImpressionId()
	{
		return requestedImpressionId;
	}
	public int getPreviousImpressionId()
	{
		return prevImpressionId;
	}

	/**
	 * Ignored during shutdown. Otherwise only a size that differs from the stored one is clamped,
	 * stored and sent, and an unchanged size sends nothing.
	 */
	public void sizeChanged(int newWidth,int newHeight) throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;

		// The comparison uses the size before clamping: with 511x480 stored, a new 800x480 still
		// differs, is clamped to 511x480 and is sent again.
		if (env.screenWidth!=newWidth  ||  env.screenHeight!=newHeight)
		{
			// size has changed - new info
			logMessage("Size Changed from (" + env.screenWidth + "," + env.screenHeight + ") to ("+newWidth + "," + newHeight + ")");
			
			if(newWidth > MAX_DIMENSION){
				logMessage("WARNING: sizeChanged: newWidth "+newWidth+" has been clamped to max dimension "+MAX_DIMENSION);
				newWidth = MAX_DIMENSION;
			}
			if(newHeight > MAX_DIMENSION){
				logMessage("WARNING: sizeChanged: newHeight "+newHeight+" has been clamped to max dimension "+MAX_DIMENSION);
				newHeight = MAX_DIMENSION;
			}
			
			env.screenWidth=newWidth;
			env.screenHeight=newHeight;

			// The server receives the clamped size, matching what env now holds.
			commsSys.sendSizeChangedNotification(newWidth,newHeight,env.useHTTPComms);
		}
	}

	/**
	 * Gathers the device id, session flags, last location, load-balance id, glyph count and
	 * clamped view size from storage, cache and observer, then sends them in one login packet.
	 * connectedToServer is its only caller.
	 */
	private void login(boolean clientIsReconnecting) throws BiNuException
	{
		// form relevant login data
		long deviceId=storageSys.getDeviceId();
		// no stored device id, so fall back to the one from the config file
		if (deviceId==0)
			deviceId=storageSys.getConfigFileDeviceId();
		// A missing session store is reported to the server as deleted.
		boolean sessionStoreDeleted=!storageSys.sessionStoreExists();
		boolean lastSessionFirstRenderAchieved=storageSys.lastSessionFirstRenderAchieved();

		// The location is read as a two-element array, latitude first and longitude second.
		long[] lastKnownLocation = storageSys.getLastKnownLocation();
		long lastKnownLatitude = lastKnownLocation[0];
		long lastKnownLongitude = lastKnownLocation[1];

		long loadBalanceId = storageSys.getLoadBalanceId();
		
		// because client is reconnecting, it should have some persisted glyphs!
		int cntLocalGlyphs;
		// On reconnect the glyphs from this run are still in the static cache, so its size is
		// sent. On a fresh start the count comes from storage and is also recorded as the number
		// loaded from flash.
		if(clientIsReconnecting){
			cntLocalGlyphs = MainCache.getGlyphCacheSize();
		}
		else{
			cntLocalGlyphs = storageSys.getLastSessionPersistedGlyphCount();
			Statistics.numberGlyphsLoadedFromFlash=cntLocalGlyphs;
		}
			
		// The server is told a first render is pending when the last session never achieved one.
		boolean firstRenderPending=!lastSessionFirstRenderAchieved;

		// The view size is read fresh from the observer rather than from env, then clamped as in
		// sizeChanged, so a 640-pixel-high view is sent as 511.
		env.screenWidth=observer.getViewWidth();
		if(env.screenWidth > MAX_DIMENSION){
			logMessage("WARNING: login: screenWidth "+env.screenWidth+" has been clamped to max dimension "+MAX_DIMENSION);
			env.screenWidth = MAX_DIMENSION;
		}
		env.screenHeight=observer.getViewHeight();
		if(env.screenHeight > MAX_DIMENSION){
			logMessage("WARNING: login: screenHeight "+env.screenHeight+" has been clamped to max dimension "+MAX_DIMENSION);
			env.screenHeight = MAX_DIMENSION;
		}

		logMessage("Login : deviceId = "+deviceId+" localGlyphCount = "+cntLocalGlyphs+" Maj = "+env.getCoreMajorVersion()+" Min = "+env.getCoreMinorVersion()+" Build = "+env.getCoreBuildVersion());
		logMessage("Login : sessionStoreDeleted = " + sessionStoreDeleted+" lastSessionFirstRenderAchieved = "+lastSessionFirstRenderAchieved);
		logMessage("Login : Client screen is " + env.screenWidth +" x "+env.screenHeight);
		logMessage("Login : Client is reconnecting = "+clientIsReconnecting);
		
		// onLoginStarted fires before the packet is sent, and the answer arrives through
		// loginReplyReceived.
		observer.onLoginStarted();
		commsSys.sendLogin(env.serverAddress,deviceId, loadBalanceId
								, sessionStoreDeleted, env.screenWidth, env.screenHeight
								, cntLocalGlyphs, env.supportsJPEG, firstRenderPending
								, env.getCoreMajorVersion(), env.getCoreMinorVersion(), env.getCoreBuildVersion()
								, env.timeZoneId, env.timeZoneOffset
								, System.currentTimeMillis()
								, env.platformIdentity, env.homePageUrl, env.startPageUrl
								, env.supportsLocation
								, clientIsReconnecting, env.supportedAudioTypes
								, lastKnownLatitude, lastKnownLongitude
								, env.useHTTPComms);
	}

	/**
	 * A change to APPLICATION_NONE is not forwarded to storage; every other state is.
	 */
	public void onClientStateChanged(int newClientState)
	{
		if (newClientState!=ClientStates.APPLICATION_NONE)
			storageSys.onAppStateChanged(newClientState);
	}
	
	public void submitTextEntry(int impressionId, boolean actionKeyPressed,String[] values) throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;
		commsSys.sendTextEntrySubmission(impressionId, actionKeyPressed, values,env.useHTTPComms);
		logMessage("Submitted text entry values");
	}
	
	// request an impression
	public void requestImpression(int impressionId) throws BiNuException
	{
		// Remembered so impressionReceived can recognise the reply. Unlike the payload, segment,
		// glyph and dictionary requests, this one is sent whatever the state.
		requestedImpressionId=impressionId;
		commsSys.sendImpressionRequest(impressionId,env.useHTTPComms);
		Statistics.numberPagesRequested++;
	}
	// update engine prior to impression navigation
	public void onImpressionPreNavigation(int impressionId)
	{
		// Navigation consumes the outstanding request and shifts current into previous: with
		// current 5, navigating to 7 gives previous 5, current 7 and requested -1.
		requestedImpressionId=-1;
		prevImpressionId=currentImpressionId;
		currentImpressionId=impressionId;
	}

	// let the comms system know the navigation has occured
	public void onImpressionPostNavigation(boolean isHistoryNavigation) throws BiNuException
	{
		// Sends the id set by onImpressionPreNavigation, so that call has to come first.
		commsSys.sendNavigationNotification(currentImpressionId,isHistoryNavigation,env.useHTTPComms);
	}

	public void sendLogout() throws BiNuException
	{
		commsSys.sendLogout(env.useHTTPComms);
	}
	
	// request back stack
	public void requestBackStack(int impressionId) throws BiNuException
	{
		commsSys.sendBackStackRequest(impressionId,env.useHTTPComms);
	}

	// request payloads
	public void requestPayloads(int count, short[] ids) throws BiNuException
	{
		// Dropped silently once shutdown has started, and no exception is thrown; the same guard
		// appears in the three request methods below.
		if (state==SHUTTING_DOWN)
			return;
		commsSys.sendPayloadRequests(count,ids,env.useHTTPComms);
	}

	// request segments
	public void requestSegments(int count, short[] ids) throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;
		commsSys.sendSegmentRequests(count,ids,env.useHTTPComms);
	}

	// request glyphs
	public void requestGlyphs(int count, short[] ids) throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;
		commsSys.sendGlyphRequests(count, ids,env.useHTTPComms);
	}
	
	// request dictionaries
	public void requestDictionaries(int count, short[] ids) throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;
		commsSys.sendDictionaryRequests(count, ids,env.useHTTPComms);
	}

	// store a new statistics snapshot, or send the last session's stored statistics if not yet sent
	public void gatherStatistics() throws BiNuException
	{
		if (state==SHUTTING_DOWN)
			return;
		// the storage system holds one session's worth of stats at a time.
		// If it has already sent them, we can gather more and store them.
		if (storageSys.haveSentLastStats())
		{
			// Store sizes are cast to int because the snapshot builder takes int arguments.
			int mainStoreSize = (int) storageSys.getMainStoreCurrentSize();
			int mainStoreAvailable = (int) storageSys.getMainStoreSpaceAvailable();
			int sessionStoreSize = (int) storageSys.getSessionStoreCurrentSize();
			int sessionStoreAvailable = (int) storageSys.getSessionStoreSpaceAvailable();
			int numberRawGlyphs = MainCache.getGlyphCacheSize();
			// Combines the static Statistics counters with the four store sizes and the glyph
			// cache count.
			int [] statistics[] = Statistics.getStatisticsSnapshot(mainStoreSize, mainStoreAvailable
																		,sessionStoreSize, sessionStoreAvailable
																		, numberRawGlyphs);
			storageSys.saveStatistics(statistics);
		}
		else
		{
			// get statistics from storage and send them
			int [][] lastSessionStats = storageSys.getLastSessionStats();
			// A null result means nothing is sent, but onStatisticsSent is still called either
			// way.
			if (lastSessionStats != null)
			{
				commsSys.sendStatistics(lastSessionStats,env.useHTTPComms);
				logMessage("Last session statistics sent");
			}
			storageSys.onStatisticsSent();
		}
	}

	// application code is shutting down
	public void onShutDownStarted() throws BiNuException
	{
		// Set before audio stops, so the SHUTTING_DOWN guards and the RUNNING-gated callbacks take
		// effect at once. Comms and storage are stopped separately through shutDownCommsSys and
		// shutDownStorageSys.
		state=SHUTTING_DOWN;

		// stop any playing audio
		if (audioEngine!=null)
			audioEngine.stop();
	}

	// ask the comms system to shut down
	public void shutDownCommsSys() throws BiNuException
	{
		commsSys.stopSystem();
		logMessage("Comms sys has shut down");
	}

	// ask the storage system to stop.
	public void shutDownStorageSys(boolean discard) throws BiNuException
	{
		storageSys.stopSystem(discard);
		logMessage("Storage sys has shut down");
	}

	public void onShutDownCompleted() throws BiNuException
	{
		storageSys.onShutDownCompleted();
	}

	public void onFirstRenderAchieved()
	{
		storageSys.onFirstRenderAchieved();
	}

	// Controller request queries
	public PUPDictPacket getDictionary(int i)
	{
		// These lookups go straight to storage by id with no state check, so they still answer
		// during a reset or a shutdown.
		return storageSys.getDictionary(i);
	}
	
	public SegmentBase getSegment(int i)
	{
		return storageSys.getSegment(i);
	}
	
	public Impression getImpression(int i)
	{
		return storageSys.getImpression(i);
	}	
	public Img getImage(int i)
	{
		return storageSys.getImage(i);
	}
	public PUPPayloadPacket getPayload(int i)
	{
		return storageSys.getPayload(i);
	}

	//-------------------- ICommSysObserver methods  ---------------------------------
	// ###################################################################################
	public void connectedToServer(int port, boolean isFallbackPort)
	{
		// A BiNuException thrown by login goes to the observer, because this callback declares no
		// checked exception.
		try{
			logMessage("Connected to server on port " + port);
			if(isFallbackPort){
				logMessage("Client is connected on the fallback port");
			}
			observer.onConnectedToServer();
			// proceed to login
			login(clientIsReconnecting);
		}catch(BiNuException be){
			observer.handleException(be);
		}
	}

	
	public void disconnectedFromServer()
	{
		logMessage("Disconnected from server");
	}

	
	/**
	 * A zero loginResponse is handled as a protocol mismatch. A non-zero response with any
	 * non-zero platform version number means the client is out of date. A non-zero response with
	 * all three versions zero is a successful login. Both failure paths drop state back to IDLE.
	 */
	public void loginReplyReceived(int loginResponse, int protocolVersion,int platformMajorVersion, int platformMinorVersion, int platformBuildVersion,
			long deviceId, int firstImpression){
		try{
			if(loginResponse != 0){
				if(platformMajorVersion != 0 || platformMinorVersion != 0 || platformBuildVersion != 0){
					state=IDLE;
					observer.onOutOfDateClientDetected(deviceId);
				}
				else{
					logMessage("Login reply - DeviceId : "+deviceId+"; Initial impression : "+firstImpression);
					// The observer sees login completed, then storage initialisation started, then
					// the initial impression id, and storage is told of the login and started in
					// between.
					observer.onLoginCompleted();
					// tell storage sub system the login has been completed
					storageSys.onLoggedIn(loginResponse,deviceId);
					observer.onStorageInitialisationStarted();
					// start the storage sys
					storageSys.startSystem();
					initialImpressionId=firstImpression;
					observer.loginReplyReceived(initialImpressionId);
				}
			}
			else{
				state=IDLE;
				observer.onOutOfDateProtocolMismatch(protocolVersion);
			}
		}catch(BiNuException be){
			observer.handleException(be);
		}
	}

	
	public void impressionPushReceived(int impressionId, int pushMessageLength, String pushMessage) throws BiNuException
	{
		// Pushes are ignored unless RUNNING, and an accepted push resets the activity timer.
		if (state==RUNNING)
		{
			// reset activity timer in statistics
			Statistics.resetActivityTime();
			logMessage("Impression push received to impression id "+impressionId+" Msg len = "+pushMessageLength+" msg : "+pushMessage);
			observer.onImpressionPush(impressionId, pushMessage);
		}
	}

	
	public void impressionReceived(Impression impression) throws BiNuException
	{
		if (state==RUNNING)
		{
			logMessage("Impression : "+impression.iId+" completed");

			// inc statistic
			Statistics.numberPagesReceived++;

			// An impression can be both requested and current, and the current-update branch is
			// checked first. With current 5 and requested 7, id 7 is stored with replace and
			// reported as requested, and id 9 is stored without replace with no observer call.
			boolean isRequestedImpression=impression.iId==requestedImpressionId;
			boolean isCurrentImpressionUpdate=impression.iId==currentImpressionId;

			logMessage("CIID : "+currentImpressionId+" RIID = "+requestedImpressionId);
			logMessage("isRequestedImpression = "+isRequestedImpression+" isCurrentImpressionUpdate = "+isCurrentImpressionUpdate);

			// Replacement is forced only for the impression being viewed or awaited; any other
			// impression is passed with false.
			boolean mustReplace=isRequestedImpression || isCurrentImpressionUpdate;

			storageSys.addImpression(mustReplace,impression);

			// now see what we have to do
			if (isCurrentImpressionUpdate)
			{
				// reset activity timer in statistics
				Statistics.resetActivityTime();

				logMessage("Updating current impression");
				observer.onCurrentImpressionUpdated();
			}
			else if (isRequestedImpression)
			{
				logMessage("Requested impression has been received");
				observer.onRequestedImpressionReceived();
			}
			else
			{
				// do nothing - impression has been added to storage
			}
		}
	}

	
	public void segmentReceived(SegmentBase s) throws BiNuException
	{
		// Stored before the observer is told, so getSegment can already return it when the
		// observer reacts; the payload and image callbacks below follow the same order.
		if (state==RUNNING)
		{
			logMessage("Received Seg " + s.iId+" Type = "+s.iType+" width = "+s.iWidth+" height = "+s.iHeight);

			// pass on to storage sys
			storageSys.addSegment(s);

			observer.segmentReceived(s);
		}
	}

	
	/**
	 * Answered in every state, including reset and shutdown.
	 */
	public void pingCommandReceived(int sequenceNumber) throws BiNuException
	{
		logMessage("Ping request received. Seq #" + sequenceNumber);
		commsSys.sendPingReply(sequenceNumber,env.useHTTPComms);
	}

	/**
	 * Ignored: no reply is sent for any identifier.
	 */
	public void statisticQueryReceived(int statisticIdentifier) throws BiNuException
	{
		// unsupported
	}


	public void parameterQueryReceived(int parameterIdentifier) throws BiNuException
	{
		if (state==RUNNING)
		{
			// A value of -1 from AppParameters means none was found, so only a log line is written
			// and no reply goes to the server.
			int value=AppParameters.getParameter(parameterIdentifier);
			if(value!=-1){
				commsSys.sendParameter(parameterIdentifier, value, env.useHTTPComms);
			}
			else{
				logMessage("Could not retrieve a value for parameter id "+parameterIdentifier);
			}
		}
	}

	public void newParameterValueReceived(int parameterIdentifier, int value) throws BiNuException
	{
		if (state==RUNNING)
		{
			// Storage is notified only when AppParameters accepts the new value.
			boolean isValid=AppParameters.setParameter(parameterIdentifier, value);
			if (isValid)
			{
				storageSys.onParameterChanged();

				logMessage("Updated parameter id "+parameterIdentifier+" to "+value);
			}
			else
				logMessage("Could not update value for parameter id "+parameterIdentifier);
		}
	}

	
	public void audioPayloadReceived(PUPPayloadPacket aPayload) throws BiNuException
	{
		if (state==RUNNING)
		{
			logMessage("Received audio payload id "+aPayload.iId);
			// add it to the store
			storageSys.addPayload(aPayload);

			// then tell the observer
			observer.payloadReceived(aPayload);
		}
	}

	
	public void textPayloadReceived(PUPPayloadPacket tPayload) throws BiNuException
	{
		if (state==RUNNING)
		{
			logMessage("Received text payload id "+tPayload.iId);
			// add it to the store
			storageSys.addPayload(tPayload);
		
			// then tell the observer
			observer.payloadReceived(tPayload);		
		}
	}

	
	public void imageReceived(PUPPayloadPacket iPayload) throws BiNuException
	{
		if (state==RUNNING)
		{
			// The image counter rises only for images accepted while RUNNING.
			Statistics.numberImagesReceived++;

			logMessage("Received image id "+iPayload.iId);

			// pass it onto storage system
			storageSys.addPayload(iPayload);

			// tell the observer
			observer.imageReceived(iPayload);
		}
	}

	
	public void resetCommandReceived(int action) throws BiNuException
	{
		logMessage("Reset command received from server");

		// The command is logged in every state but is counted and passed to the observer only when
		// RUNNING.
		if (state==RUNNING)
		{
			Statistics.numberServerResets++;

			observer.onResetCommandReceived(action);
		}
	}

	
	public void resetAcknowledgementReceived() throws BiNuException
	{
		logMessage("Reset acknowledgement received");

		// Acknowledgements are passed on only while RESETTING, that is between tripReset and
		// completeSystemReset.
		if (state==RESETTING)
			observer.onResetAcknowledgementReceived();
	}

	/**
	 * Needs both RUNNING and location support in env. A new retriever is created by class name on
	 * each request and reports back through onLocationRetrieved or onLocationRetrievalError;
	 * creation failures are only logged.
	 */
	public void locationRequestReceived() throws BiNuException
	{
		if (state==RUNNING  &&  env.supportsLocation)
		{
			try
			{
				// create the location retriever
				Class locationRetrieverClass=Class.forName(env.locationRetrieverImpl);
				ILocationRetriever locationRetriever=(ILocationRetriever) locationRetrieverClass.newInstance();
				if (locationRetriever!=null)
				{
					locationRetriever.getLocation(this);
				}
			}
			catch (ClassNotFoundException cnfe)
			{
				logMessage("Could not create location retriever (" + env.locationRetrieverImpl + ") CNF");
			}
			catch (Exception ex)
			{
				logMessage("Could not create location retriever (" + env.locationRetrieverImpl + ") : " + ex.getMessage());
			}
		}
	}

	// ILocationRetrieverObserver methods
	public void onLocationRetrieved(double latitude, double longitude) throws BiNuException
	{
		// The position is saved to storage before it is sent to the server.
		logMessage("Location retrieved lat "+latitude+" lng "+longitude);
		storageSys.onLocationRetrieved(latitude, longitude);
		commsSys.sendLocationInfo(latitude, longitude,env.useHTTPComms);
	}

	public void onLocationRetrievalError(int locationErrorCode, String errorData)
	{
		logMessage("Location retrieval error : code " + locationErrorCode + " data "+errorData);
	}

	public void statusRequestReceived() throws BiNuException
	{
		if (state==RUNNING)
			sendStatus(ClientEnumerations.STATUS_RSN_SERVER_COMMAND);
	}
	
	public void play(PUPPayloadPacket payload) throws BiNuException
	{
		// Playback needs RUNNING and a loaded audio engine; otherwise the request is dropped
		// without notice.
		if (state==RUNNING  &&  audioEngine!=null)
			audioEngine.play(payload, this);
	}

	//-------------------- END OF ICommSysObserver methods  ----------------------------
	// ####################################################################################
	
	
	//-------------------- IStorageSysObserver methods --------------------------------
	// ####################################################################################
	
	
	public synchronized void tripReset()
	{
		// The reset methods are all synchronized on this engine, so a trip cannot interleave with
		// startSystemReset, endSystemReset or completeSystemReset. Leaving RUNNING here makes the
		// data callbacks stop storing at once.
		state=RESETTING;

		// must be first
		commsSys.tripReset();
		storageSys.tripReset();
	
		logMessage("reset tripped");
	}	
	
	public synchronized void startSystemReset(int action, int reason) throws BiNuException
	{
		logMessage("Resetting : action = "+action+" reason = "+reason);

		// Impression ids are cleared to -1 as in initialise.
		initialImpressionId=prevImpressionId=currentImpressionId=requestedImpressionId=-1;

		// The pre-reset status is sent before comms and storage reset, so its storage snapshot
		// shows the contents before the reset.
		sendStatus(ClientEnumerations.STATUS_RSN_PRE_RESET);

		commsSys.startSystemReset(action,reason);
		// System.gc only asks the VM for a collection, and one is requested after each subsystem
		// reset.
		System.gc();

		storageSys.startSystemReset(action);
		System.gc();
		
		logMessage("All subsystems have reset");
	}

	
	public synchronized void endSystemReset(int action, int reason) throws BiNuException
	{
		// tell the comms sys to send a reset notification
		commsSys.sendResetNotification(action,reason,env.useHTTPComms);

		sendStatus(ClientEnumerations.STATUS_RSN_POST_RESET);
	}

	public synchronized void sendStatusUpdate()
	{
		sendStatus(ClientEnumerations.STATUS_RSN_UPDATE);
	}
	
	public synchronized void completeSystemReset()
	{
		// RUNNING is restored before the subsystems complete, so callbacks they raise pass the
		// RUNNING checks.
		state=RUNNING;

		storageSys.completeSystemReset();

		commsSys.completeSystemReset();

		logMessage("completeSystemReset");
	}

	public void backStackReceived() throws BiNuException
	{
		if (state==RUNNING)
		{
			int calledFromImpressionId;
			int cntImpressions;
			
			// The shared back stack is read under its own lock, and the observer is called only
			// after that lock is released.
			synchronized(MainPool.backStack){
				// The back stack is marked valid even when it belongs to an impression that is no
				// longer current.
				MainPool.backStack.isValid=true;
				calledFromImpressionId=MainPool.backStack.iImpressionId;
				cntImpressions=MainPool.backStack.iBackStack.getSize();
				logMessage("Backstack received - holds "+cntImpressions+" impressions. Impression when requested was "+calledFromImpressionId);
			}
			
			// only observer if it's the current impression
			// otherwise the backstack will just sit in the pool after being requested for an unseen impression
			if (calledFromImpressionId==currentImpressionId)
				observer.onBackStackReceived(calledFromImpressionId,cntImpressions);
		}
	}

	
	public void glyphReceived(PUPRawPacket g) throws BiNuException
	{
		// Glyphs go to the static MainCache, not to storage. Every received glyph is counted, even
		// when addGlyph returns false.
		if (state==RUNNING)
		{
			Statistics.numberGlyphsReceived++;

			// add it to the glyph cache
			boolean added=MainCache.addGlyph(g.iId, g);
			
			// only inform the observer if the glyph was newly added
			if (added)
				observer.onGlyphReceived(g.iId);
		}
	}

	
	public void dictionaryReceived(PUPDictPacket d) throws BiNuException
	{
		if (state==RUNNING)
		{
			// store it first
			storageSys.addDictionary(d);

			// tell the observer
			observer.onDictionaryReceived(d.iId);
		}
	}

	
	public void commsSysOutOfMemory(OutOfMemoryError oom)
	{
		// An out-of-memory error is an Error rather than an Exception, so it has its own observer
		// handler.
		observer.handleOutOfMemory(oom);
	}

	
	public void commsExceptionRaised(BiNuException bE)
	{
		observer.handleException(bE);
	}

	public void commsExceptionRaised(Exception e)
	{
		observer.handleException(e);
	}

	
	public void logCommsMessage(String message)
	{
		observer.logEngineMessage(message);
	}

	public void mainStoreInitialised()
	{
		observer.onMainStoreInitialised();
	}

	public void payloadStoreInitialised()
	{
		observer.onPayloadStoreInitialised();
	}

	
	public void sessionStoreInitialised()
	{
		observer.onSessionStoreInitialised();
	}

	
	public void storageSysInitialised()
	{
		logMessage("StorageSys initialised");
		// Ends the startup chain begun by loginReplyReceived: storage initialisation completed, a
		// start-of-session status, then engine initialisation completed.
		observer.onStorageInitialisationCompleted();
		// The reason codes show up only in the failure log message.
		sendStatus(ClientEnumerations.STATUS_RSN_START_OF_SESSION);
		logMessage("Engine initialised");
		observer.onEngineInitialisationCompleted();
	}
	// -------------------- END OF IStorageSysObserver methods --------------------------
	// ###################################################################
	
	private void sendStatus(int reason)
	{
		// Does nothing unless env.sendStatus is set.
		if (env.sendStatus)
		{
			// The snapshot is taken at send time, so pre-reset and post-reset statuses carry
			// different storage figures.
			long[] info=storageSys.getStorageSnapshot();

			try
			{
				// A failure is logged and swallowed, so storageSysInitialised, startSystemReset
				// and endSystemReset carry on after it.
				commsSys.sendStatus(0,info,env.useHTTPComms);
			}
			catch (BiNuException bL)
			{
				logMessage("Failed to send status packet (reason code "+reason+") : "+bL.getMessage());
			}
		}
	}
	
	public void storageSysOutOfMemory(OutOfMemoryError oom)
	{
		observer.handleOutOfMemory(oom);
	}

	
	public void storageExceptionRaised(BiNuException bE)
	{
		observer.handleException(bE);
	}


	public void storageExceptionRaised(Exception e)
	{
		observer.handleException(e);
	}

	
	public void logStorageMessage(String message)
	{
		observer.logEngineMessage(message);
	}


	private void logMessage(String s)
	{
		// Every engine log line starts with the calling thread's name, so messages from different
		// threads can be told apart.
		String threadName=Thread.currentThread().getName();
		String className=getClass().getName();
		// The class name is trimmed to its simple name, so "net.belralia.client.Engine" logs as
		// "Engine" after the thread name.
		String logStatement=threadName+" "+className.substring(className.lastIndexOf('.')+1)+" - "+s;
		observer.logEngineMessage(logStatement);
	}
}
