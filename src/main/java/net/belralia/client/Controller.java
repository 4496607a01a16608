package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ClientStates;
import net.belralia.shared.ErrorCodes;

public class Controller implements IEngineObserver {

	// looked up by name in isDebugBuild()
	private class Debug {}
	/**
	 * an impression is being loaded
	 */
	public static final int OP_STATE_LOADING_IMPRESSION = 0;
	
	/**
	 * an impression is loaded and is currently being displayed.
	 */
	public static final int OP_STATE_DISPLAYING_IMPRESSION = 1;
	
	/*
	 * a reset is currently running
	 */
	public static final int OP_STATE_RESETTING = 2;
	
	/*
	 * an error has occurred and an error message is being displayed
	 */
	public static final int OP_STATE_DISPLAYING_ERROR = 3;
	
	/**
	 * application is shutting down
	 */
	public static final int OP_STATE_SHUTTING_DOWN = 4;
	
	private static Controller controller;
	
	/**
	 * {@link IPlatformController}
	 * delegator
	 */
	private IPlatformController  platformController;
	
	private long lastResetScheduled;
	private long lastResetStarted;
	private long lastResetEnded;
	private long lastResetServerAcknowledged;
	private int lastResetReason = -1;

	public InteractionModel getImpressionInteractionModel() {
		return eventMapper.getImpressionInteractionModel();
	}
	
	public InteractionModel getCurrentInteractionModel() {
		return eventMapper.getCurrentInteractionModel();
	}

	public int getViewWidth() {
		return mainCanvas.getWidth();
	}

	public int getViewHeight() {
		return mainCanvas.getHeight();
	}
	/**
	 * {@link IMainCanvas}
	 * delegator
	 */
	private IMainCanvas          mainCanvas;

	/**
	 * {@link IEngine}
	 */
	private IEngine          engine;

	/**
	 * ImpressionManager instance
	 */
	private ImpressionManager impressionManager;

	/**
	 * EventMapper instance
	 */
	private EventMapper	   	 eventMapper;

	/**
	 * The single WorkerThread instance
	 */
	private WorkerThread     workerThread;

	/**
	 * The single InactivityTimer instance
	 */
	private InactivityTimer inactivityTimer;

	/**
	 * Utility field to mark the end time of key release events.
	 */
	public static long keyStrokeTime;

	/**
	 * Utility field to mark the time the first pkt containing the data required for the page
	 * to be displayed was received by the mobile
	 */
	public static long pageReceivedTime;

	/**
	 * Utility field to mark the time the first render of the page occurred
	 */
	public static long pageRenderCompletedTime;

	/**
	 * Utility field to mark the time a key stroke was sent.
	 */
	public static long keyStrokeSendTime;

	/**
	 * the current internal operational state of the application
	 */
	private static volatile int opState;

	/**
	 * a snapshot of the current client state
	 */
	private static volatile int currentState;

	/**
	 * a snapshot of the last client state
	 */
	private int lastState;

	/**
	 * records if a request to display an impression arrived as
	 * a result of backstack navigation
	 */
	private boolean impressionRequestWasBack;

	/**
	 * Set up controller.
	 * 
	 * @param platformController the platform controller running this application
	 * @param mainCanvas the Canvas instance running this application
	 */
	public Controller(IPlatformController platformController, IMainCanvas mainCanvas) {
		Controller.controller = this;
		Controller.currentState = ClientStates.APPLICATION_NONE;
		lastState = ClientStates.APPLICATION_NONE;

		this.platformController = platformController;
		this.platformController.setControllerDelegator(this);
		
		this.mainCanvas = mainCanvas;

		// setup execution thread priority
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		// Threads are ranked one step apart below the main thread: main at MAX_PRIORITY (10),
		// storage 9, comms 8, worker 7.
		int mainPriority   = Thread.currentThread().getPriority();
		int storagePriority = mainPriority - 1;
		int commsPriority  = storagePriority - 1;
		int workerThreadPriority = commsPriority - 1;
		
        EnvironmentDesciptor env = platformController.setupEnvironment(commsPriority, storagePriority);
        
		try {
			// Nothing runs without the engine, so a failure to create it stops the set-up here.
			engine = new Engine(this, env);
		} catch (BiNuException be) {
		    logMessage(new StringBuffer("Engine failed to initialise : ")
		    						.append(be.getCode()).toString());
		    throw new IllegalStateException("Engine failed to initialise : " + be.getCode(), be);
		}

		Statistics.initialise();

		// instantiate a single ImpressionManager instance that will
		// persist through the entire lifetime of the app
		this.impressionManager = new ImpressionManager(this);

		// instantiate EventMapper
		this.eventMapper = new EventMapper(this, impressionManager, platformController);

		// instantiate the WorkerThread instance
		this.workerThread = new WorkerThread(this, impressionManager, workerThreadPriority);

		// set up the inactivity timer
		this.inactivityTimer = new InactivityTimer(
											120000,
											this);
	}

	/**
	 * Get a String representation of the application version
	 */
	public String getApplicationVersion() {
		return new StringBuffer().append("v")
				   				 .append(platformController.getVersion())
				   				 .toString();
	}
	public String getDescriptionLine1() {
		return platformController.getDescriptionLine1();
		
	}
	
	public String getDescriptionLine2() {
		return platformController.getDescriptionLine2();
	}

	/**
	 * Check the current operational state of the application.
	 * 
	 * @return true if the application is shutting down, false
	 *         otherwise
	 */
	public static boolean shuttingDown() {
		return (Controller.opState == Controller.OP_STATE_SHUTTING_DOWN);
	}

	/**
	 * Get the current operational state of the application.
	 * 
	 * @return the current operational state of the application.
	 */
	public static int getOpState() {
		return Controller.opState;
	}

	/**
	 * Get the current state of the application.
	 * 
	 * @return the current state of the application.
	 */
	public static int getAppState() {
		return Controller.currentState;
	}

	/**
	 * Run this application in DEBUG mode, which is almost exclusively
	 * used for obtaining finely grained performance data via the
	 * {@link Statistics} class. Under normal operation this call
	 * always returns false.
	 * 
	 * @return true if running in debug mode, false otherwise
	 */
	public boolean isDebugBuild() {
		boolean isDebug = false;
		try {
			// Succeeds only when the nested Debug class is present in the packaged build; if it is
			// absent the lookup throws and the method returns false.
			Class.forName("net.belralia.client.Controller$Debug");
			isDebug = true;
		} catch (Exception e) {}
		return isDebug;
	}

	/**
	 * Start application processing.
	 */
	public void startApplication() {
		try {
			logMessage("Start Application called");

			// show the canvas in case we have come back from the background
			platformController.showMainCanvas();

			// check to see if we are starting or if we have come back from pause
			if (currentState == ClientStates.APPLICATION_NONE) {
				// State 0 means never started. State 11 after 13 or 14 means shut down after a
				// pause or an inactivation and is resumed; any other state leaves the application
				// as it is.
				initialiseApplication();
			} else if (    (currentState == ClientStates.APPLICATION_SHUTDOWN_COMPLETED)
					    && (   (lastState == ClientStates.APPLICATION_PAUSED)
							|| (lastState == ClientStates.APPLICATION_INACTIVE)
						   )) {
				resumeApplication();
			}
		} catch (Exception e) {
		}
	}

	/* INITIALISATION - STARTUP
	 * ----------------*/

	/**
	 * First initialisation phase and is always performed
	 * once when the application is launched.
	 */
	private void initialiseApplication() {
		try {
			logMessage("Initialising application");

			changeClientState(ClientStates.APPLICATION_NONE);
			this.opState = OP_STATE_LOADING_IMPRESSION;

			// acquire initial memory objects
			this.mainCanvas.initialise(this, impressionManager, eventMapper);
			this.engine.initialise();
			
			logMessage("initialiseApplication " + Utilities.dumpMemory());

		} catch (BiNuException be) {
			handleException(be);
		} catch (Exception e) {
			handleException(new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE,
											  e.getMessage()));
		}
	}

	/**
	 * Resume from a paused state.
	 */
	private void resumeApplication() {
		try {
			logMessage("Resuming application");

			changeClientState(ClientStates.APPLICATION_NONE);
			this.opState = OP_STATE_LOADING_IMPRESSION;

			// re-acquired initial memory objects
			this.mainCanvas.resume();
			this.engine.resume();
			
			logMessage("resumeApplication " + Utilities.dumpMemory());

		} catch (Exception e) {
			handleException(new BiNuException(ErrorCodes.ERROR_INITIALISATION_FAILURE,
											  e.getMessage()));
		}
	}

	/* IEngineObserver IMPLEMENTATION
	 * ------------------------------*/

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onConnectAttemptStarted()
	 */
	public void onConnectAttemptStarted() {
		changeClientState(ClientStates.APPLICATION_CONNECTING);
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onConnectedToServer()
	 */
	public void onConnectedToServer() {
		changeClientState(ClientStates.APPLICATION_CONNECTED);
	}
	
	public void onStorageInitialisationStarted() {
		changeClientState(ClientStates.APPLICATION_INITIALISING_STORAGE);
	}
	
	public void onMainStoreInitialised() {
		changeClientState(ClientStates.APPLICATION_MAIN_STORAGE_INITIALISED);
	}
	
	public void onPayloadStoreInitialised() {
		changeClientState(ClientStates.APPLICATION_PAYLOAD_STORAGE_INITIALISED);
	}
	
	public void onSessionStoreInitialised() {
		changeClientState(ClientStates.APPLICATION_SESSION_STORAGE_INITIALISED);
	}
	
	public void onStorageInitialisationCompleted() {
		changeClientState(ClientStates.APPLICATION_INITIALISED);
		
	}
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onEngineInitialisationCompleted()
	 */
	public void onEngineInitialisationCompleted() {
		this.workerThread.start();
		this.inactivityTimer.start();
		changeClientState(ClientStates.APPLICATION_STARTED);
		
		logMessage("Application started " + Utilities.dumpMemory());
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onLoginStarted()
	 */
	public void onLoginStarted() {
		changeClientState(ClientStates.APPLICATION_LOGGING_IN);
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onLoginCompleted()
	 */
	public void onLoginCompleted() {
		changeClientState(ClientStates.APPLICATION_LOGGED_IN);
		
		logMessage("onLoginCompleted " + Utilities.dumpMemory());
	}
	
	public void onFirstRenderAchieved() {
		engine.onFirstRenderAchieved();
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#loginReplyReceived(int)
	 */
	public void loginReplyReceived(int initialImpressionId) throws BiNuException {
		platformController.platformStarted(initialImpressionId);
		
		// schedule the requested impression Id to be loaded
		moveToImpression(initialImpressionId);
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onCurrentImpressionUpdated()
	 */
	public void onCurrentImpressionUpdated() throws BiNuException {
		moveToImpression(engine.getCurrentImpressionId());
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onRequestedImpressionReceived()
	 */
	public void onRequestedImpressionReceived() throws BiNuException {
		moveToImpression(engine.getRequestedImpressionId(),
						 impressionRequestWasBack);
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onImpressionPush(int, String)
	 */
	public void onImpressionPush(int impressionId, String message) throws BiNuException {
		if (message != null) {
			platformController.onImpressionPush(impressionId, message);
		} else {
			moveToImpression(impressionId);
		}
	}

	public void onImpressionPushMessageDismissed(boolean positiveAction, int impressionId) {
		if (positiveAction) {
			BiNuException be;
			// -1 stands for no target impression, so a positive dismissal goes back locally
			// instead; a negative dismissal shuts the application down.
			if (impressionId != -1) {
				try {
					moveToImpression(impressionId);
					return;
				} catch(BiNuException e) {
					be = e;
				}
			} else {
				try {
					localNavigateBack();
					return;
				} catch(BiNuException e) {
					be = e;
				}
			} 
			handleException(be);
		} else {
			shutDownApplication();
		}
	}

	public void imageInflationCompleted(Img[] images) {
		mainCanvas.imageInflationCompleted(images);
	}
	
	public void gatherStatistics() throws  BiNuException {
		engine.gatherStatistics();
	}

	/* END IEngineObserver IMPLEMENTATION
	 * ----------------------------------*/

	
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onBackStackReceived(int, int)
	 */
	public synchronized void onBackStackReceived(
								int sourceImpressionId,
							  	int cntImpressions) throws BiNuException {
		// an empty backstack leaves us on the source impression
		if (cntImpressions == 0) {
			// An empty backstack keeps the user on the source impression and marks the cached
			// backstack invalid.
			moveToImpression(sourceImpressionId, false);
		} else {
			navigateBack();
		}
	}

	/**
	 * Called so that the inactivity time can be reset
	 */
	public void onActivity() {
		Statistics.resetActivityTime();
		// While a reset is running, activity does not wake the client; the activity time is still
		// reset.
		if (this.opState != OP_STATE_RESETTING) {
			if (isInactive()) {
				// wake-up the client
				onClientReactivate();
			}
		}
	}

	//--- Handle touches on the screen
	public boolean inTouchArea(int x, int y) {

		boolean inTouch   = false;
		if (this.opState != OP_STATE_RESETTING) {
			try {
				Utilities.checkForOOM();
				inTouch = this.eventMapper.inTouchArea(x, y);
			} catch(OutOfMemoryError oom) {
				handleOutOfMemory(oom);
			} catch(Exception e) {
				handleException(e);
			}
		}
		return inTouch;
	}

	/* HANDLE EXCEPTIONS
	 * ----------------*/

	public void handleOutOfMemory(OutOfMemoryError oom) {
		try {
			logMessage("Virtual machine is OOM");
			logMessage(Utilities.dumpMemory());
			oom.printStackTrace();
			// A reset is not started while one is already running or during shutdown; an OOM
			// thrown while handling the first one is caught below and only printed.
			if ((this.opState != OP_STATE_RESETTING) && (this.opState != OP_STATE_SHUTTING_DOWN)) {
				handleWithReset(ErrorCodes.ERROR_OUT_OF_MEMORY);
			}
		} catch(OutOfMemoryError e) {
			System.out.println("*** MIDlet reset failed with OOM");
			e.printStackTrace();
		}
	}	


	public void handleException(Exception exception) {
		boolean raiseError = true;
		// Null pointer and interrupted exceptions are only printed and are never shown to the user
		// or turned into a reset.
		if (exception instanceof NullPointerException) {
			raiseError = false;
		} else if (exception instanceof InterruptedException) {
			raiseError = false;
		}

		String exClass = exception.getClass().getName();
		exception.printStackTrace();
		
		if (raiseError) {
			// Reuses one shared exception object from MainPool instead of allocating, which also
			// works when memory is low; its code and message are overwritten on every call.
			BiNuException binuException = MainPool.biNuException;
			binuException.setCode(ErrorCodes.ERROR_GENERAL);
			binuException.setMessage(new StringBuffer(String.valueOf(exClass))
						 					 .append(" : ")
						 					 .append(exception.getMessage())
						 					 .toString());

			handleException(binuException);
		} 
	}

	/**
	 * Handles an exception based on its error code. If the error cannot be handled
	 * with a reset an error message is displayed.
	 *
	 */
	public void handleException(BiNuException be) {
		boolean isStopError;
		int code = be.getCode();

		if (code != ErrorCodes.ERROR_GENERAL) {
			be.printStackTrace();
		}

		Statistics.lastErrorCode = code;

		// An error is displayed only when not shutting down, the client is not stopped, and the
		// code is not one handleWithReset turns into a reset; handleWithReset is evaluated last,
		// so it never trips a reset during shutdown or once stopped.
		if (    (opState != OP_STATE_SHUTTING_DOWN) 
			 && (currentState != ClientStates.APPLICATION_STOPPED)
			 && (!handleWithReset(code))
		     ) {
			
			isStopError = be.isStopError();
			
			// is it a stop error
			if (isStopError) {
				// A stop error sets its state directly rather than through changeClientState, so
				// lastState is left unchanged, nothing is shown on the canvas, and no state
				// transition is logged.
				currentState = ClientStates.APPLICATION_STOP_ERROR;
				engine.onClientStateChanged(currentState);
			}

			// notify the worker thread that we have failed
			this.workerThread.clearRequestTimeout();

			// change the operational state of the application
			changeOpState(OP_STATE_DISPLAYING_ERROR);
			
			boolean includeExitButton = true;
			
			String displayText;

			if (ErrorCodes.isCommsError(code)) {
				switch (code) {
					case ErrorCodes.ERROR_CONNECT_REQUIRED:
						displayText = platformController.getMessage(17);
						includeExitButton = false;
						break;
					case ErrorCodes.ERROR_REQUEST_TIMEOUT:
						displayText = platformController.getMessage(12);
						break;
					case ErrorCodes.ERROR_SOCKET_CONNECT:
						displayText = platformController.getMessage(9);
						break;
					default:
						displayText = platformController.getMessage(13);
				}
			} else {
				displayText = be.getMessage();
				if (displayText == null) {
					String msgFormat = platformController.getMessage(14);
					// The message format must contain '*'; the code replaces it. For a format
					// "Error *" and code -9 the text is "Error -9". Without '*', indexOf returns
					// -1 and substring(0, -1) throws.
					int codePos = msgFormat.indexOf('*');
					displayText = new StringBuffer().append(msgFormat.substring(0, codePos))
													.append(be.getCode())
													.append(msgFormat.substring(codePos + 1))
													.toString();
				}				
			}
			
			mainCanvas.onErrorCondition(displayText, includeExitButton);
			
			if (code == ErrorCodes.ERROR_CONNECT_REQUIRED) {
				onDataConnectionRefused();
			}
			
		} 
	}

	public void requestTimeoutExpired() {
		handleException(new BiNuException(ErrorCodes.ERROR_REQUEST_TIMEOUT));
	}
	/* END HANDLE EXCEPTIONS
	 * ---------------------*/
	/**
	 * Determine if a device reactivation is required
	 * @return true if a device reactivation is required, false otherwise
	 */
	public synchronized boolean isInactive() {
		// True only when the client has shut down directly after inactivation, which is
		// what triggers a wake-up on user activity.
		return (currentState == ClientStates.APPLICATION_SHUTDOWN_COMPLETED)
			&& (lastState == ClientStates.APPLICATION_INACTIVE);
	}

	/* START/RESUME METHODS
	 * -------------------*/

	/**
	 * Shut the application down
	 */
	public void shutDownApplication() {
		changeOpState(OP_STATE_SHUTTING_DOWN);
		platformController.platformShutDown();
	}

	/**
	 * Reactivate the application
	 */
	public synchronized void onClientReactivate() {
		resumeApplication();
	}

	/**
	 * Reactivate the application
	 */
	public synchronized void reconnectAfterError() {
		resumeApplication();
	}

	/**
	 *  Pause application
	 */
	public void pauseApplication() {
		// Pause, stop and inactivation are ignored once the client is already shut down (state
		// 11), so shutDown runs at most once per start or resume.
		if (currentState != ClientStates.APPLICATION_SHUTDOWN_COMPLETED) {
			// Setting shutting down first makes moveToImpression and handleException ignore events
			// arriving while the subsystems are being stopped.
			changeOpState(OP_STATE_SHUTTING_DOWN);
			logMessage("pauseApplication called");
			changeClientState(ClientStates.APPLICATION_PAUSED);

			boolean isTemporary = true;
			try {
				shutDown(isTemporary);
				logMessage("Application paused");
				// run the GC
				System.gc();
			} catch (Exception e) {
				logMessage(new StringBuffer("Exception occured during pause : ")
									.append(e.getMessage())
									.toString());
			}
		}
	}

	/**
	 *  Stop application
	 */
	public void stopApplication() {
		if (currentState != ClientStates.APPLICATION_SHUTDOWN_COMPLETED) {
			changeOpState(OP_STATE_SHUTTING_DOWN);
			logMessage("stopApplication called");
			changeClientState(ClientStates.APPLICATION_STOPPED);

			boolean isTemporary = false; // this is a permanent shutdown

			try {
				shutDown(isTemporary);
				logMessage("Application stopped");
			} catch (Exception e) {
				logMessage(new StringBuffer("Exception occured during shutdown : ")
									.append(e.getMessage())
									.toString());
			}
		}
	}

	public synchronized void onInactivityExpired() {
		logMessage("inactivity period expired");
		inactivateApplication();
	}

	/**
	 * Inactive the application
	 */
	private synchronized void inactivateApplication() {
		if (   (currentState != ClientStates.APPLICATION_SHUTDOWN_COMPLETED)
		 	&& (platformController.supportsInactivation())) {
			changeOpState(OP_STATE_SHUTTING_DOWN);

			changeClientState(ClientStates.APPLICATION_INACTIVE);

			boolean isTemporary = true;
			try {
				shutDown(isTemporary);
				logMessage("Application inactivated");
			} catch (Exception e) {
				logMessage(new StringBuffer("Exception occured during inactivate : ")
									.append(e.getMessage())
									.toString());
			}
		}
	}

	/**
	 * Shuts down all systems, stopping the inactivity timer
	 * and WorkerThread first.
	 *
	 * @param eventIsTemporary true if pausing the application, false
	 *        otherwise.
	 */
	private void shutDown(boolean eventIsTemporary) {
		logMessage("shutDown called");

		try {
			// stop everything we can
			inactivityTimer.stop();
			workerThread.stop();

			engine.onShutDownStarted();
			
			engine.sendLogout();
			
			mainCanvas.shutDown();

			engine.shutDownCommsSys();

			// Storage is kept persistent only for a permanent stop; pause and inactivation pass
			// false.
			boolean persistent = !eventIsTemporary;
			engine.shutDownStorageSys(persistent);
			
			// mark the client as shut down
			changeClientState(ClientStates.APPLICATION_SHUTDOWN_COMPLETED);
			
			engine.onShutDownCompleted();
						
			logMessage("Shutdown sequence complete.");

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/* STATE & MESSAGE MANAGEMENT
	 * --------------------------*/

	
	public String getMessage(int messageId) {
		return platformController.getMessage(messageId);
		
	}	
	/**
	 * Update the application state, show the user a message if needed, and tell
	 * the Engine about the change
	 * 
	 * @param newClientState the new client state
	 */
	private void changeClientState(int newClientState) {

		//--- Get the text to tell the user, null means don't tell anybody
		String message = null;
		// The previous state is saved before being overwritten, because isInactive and
		// startApplication compare both values.
		lastState = currentState;
		currentState = newClientState;

		switch(newClientState) {
		
			// State 0 sends an empty message, which still reaches the canvas; states with no case
			// here send null and show nothing.
			case ClientStates.APPLICATION_NONE:
				message = "";
				break;
				
			case ClientStates.APPLICATION_CONNECTING:
				message = platformController.getMessage(0);
				break;
				
			case ClientStates.APPLICATION_CONNECTED:
				message = platformController.getMessage(1);
				break;
				
			case ClientStates.APPLICATION_LOGGING_IN:
				message = platformController.getMessage(2);
				break;
				
			case ClientStates.APPLICATION_LOGGED_IN:
				message = platformController.getMessage(3);
				break;
				
			case ClientStates.APPLICATION_INITIALISING_STORAGE:
				message = platformController.getMessage(4);
				break;
				
			case ClientStates.APPLICATION_INITIALISED:
				message = platformController.getMessage(8);
				break;
				
			case ClientStates.APPLICATION_MAIN_STORAGE_INITIALISED:
				message = platformController.getMessage(5);
				break;
			
			case ClientStates.APPLICATION_PAYLOAD_STORAGE_INITIALISED:
				message = platformController.getMessage(7);
				break;
				
			case ClientStates.APPLICATION_SESSION_STORAGE_INITIALISED:
				message = platformController.getMessage(6);
				break;
		}

		// tell the engine our state has changed
		engine.onClientStateChanged(newClientState);

		// tell the user if we had  something to say
		if (message != null) {
			mainCanvas.onClientStateChanged(message);
		}
		
		logMessage(new StringBuffer("CurrentState = ")
							.append(ClientStates.stateToString(newClientState))
							.toString());
	}

	/* END STATE & MESSAGE MANAGEMENT
	 * -----------------------------*/

	/* SPECIFIC SEGMENT HANDLERS
	 * -------------------------*/
	
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#segmentReceived(SegmentBase)
	 */
	public void segmentReceived(SegmentBase segment) throws BiNuException {

		// update the contents of the displayed screen
		boolean update = this.impressionManager.onSegmentReceived(segment.iId);
        if (update) {
            // track this segments mapping with the current Model
            this.eventMapper.updateModel(segment);
            
            if (segment instanceof ReplaceableSegment) {
            	ReplaceableSegment rSegment = (ReplaceableSegment) segment;
            	// A replaceable segment also brings its replacement segment into the event model,
            	// so that both are mapped.
            	SegmentBase internalSegment = getSegmentFromModel(rSegment.iReplacementSegId);
            	eventMapper.updateModel(internalSegment); 
            }
            updateDisplay();
        }
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#payloadReceived(PUPPayloadPacket)
	 */
	public void payloadReceived(PUPPayloadPacket payloadPacket) throws BiNuException {

		// update the contents of the displayed screen
		boolean update = this.impressionManager.onPayloadReceived(payloadPacket.iId);
		if (update) {
			updateDisplay();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#imageReceived(PUPPayloadPacket)
	 */
	public void imageReceived(PUPPayloadPacket imagePacket) throws BiNuException {

		// update the contents of the displayed screen
		boolean update = this.impressionManager.onImageReceived(imagePacket.iId);
		if (update) {
			updateDisplay();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onDictionaryReceived(int)
	 */
	public void onDictionaryReceived(int dictionaryId) throws BiNuException {	
		// update the contents of the displayed screen
		boolean update = this.impressionManager.onDictionaryReceived(dictionaryId);
		if (update) {
			updateDisplay();
		}			
	}

	/*
	 * (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onGlyphReceived(int)
	 */
	public void onGlyphReceived(int glyphId) throws BiNuException {
		// only update screen if the entity is required - no point if not.
		boolean update = this.impressionManager.onGlyphReceived(glyphId);
		if (update) {
			updateDisplay();
		}	
	}

	/**
	 * Update the contents of an impressions view
	 */
	private void updateDisplay() {
		// if the displayed canvas is visible, then update the display
		if (mainCanvas.isVisible()) {
			// The animation is stopped and the op state set to displaying before the screen is
			// repainted; nothing happens while the canvas is hidden.
			this.mainCanvas.stopAnimation();
			synchronized(this) {
				changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
			}
			
			this.mainCanvas.updateScreen();
		}
	}

	/* END SPECIFIC SEGMENT HANDLERS
	 * -----------------------------*/

	/* DELEGATED FUNCTION CALLS TO CORE SYSTEMS
	 * ----------------------------------------*/

	public void addInflationRequest(int imageId, Img image)
	        throws BiNuException {
		
		this.workerThread.addInflationRequest(imageId, image);
	}

	public void requestPayloads(int payloadCount, short[] payloads)
	        throws BiNuException {
		engine.requestPayloads(payloadCount, payloads);
	}

	public void requestSegments(int segmentCount, short[] segmentIDs)
	        throws BiNuException {
		engine.requestSegments(segmentCount, segmentIDs);
	}
	
	public void requestGlyphs(int glyphCount, short[] glyphIds)
	        throws BiNuException {
		engine.requestGlyphs(glyphCount, glyphIds);	
	}

	public void requestDictionaries(int dictionaryCount, short[] dictionaryIds) throws BiNuException {
		engine.requestDictionaries(dictionaryCount, dictionaryIds);
	}

	public SegmentBase getSegmentFromModel(int segmentId) {
		return engine.getSegment(segmentId);
	}
	
	public PUPDictPacket getDictionaryFromModel(int dictionaryId) {
		return engine.getDictionary(dictionaryId);
	}
	
	public Img getImageFromModel(int imageId) {
		return engine.getImage(imageId);
	}

	public PUPPayloadPacket getPayloadFromModel(int payloadId) {
		return engine.getPayload(payloadId);
	}

	public void moveToImpression (int impressionId) throws BiNuException {
		moveToImpression(impressionId, false);
	}

	public void navigateBack() throws BiNuException {
		if (!shuttingDown()) {
			// first check the backstack's validity
			boolean requestBackstack   = false;
			// The backstack is locked while it is checked and popped so that moveToImpression,
			// which clears isValid under the same lock, cannot interleave. The lock is re-entrant,
			// so the nested synchronized block in moveToImpression on the same thread does not
			// deadlock.
			synchronized (MainPool.backStack) {
				if (MainPool.backStack.isValid) {
					int bsSize = MainPool.backStack.iBackStack.getSize();
					if (bsSize > 0) {
						// get the next impressionId
						int backImpressionId = MainPool.backStack.iBackStack.popId();
						// move to this impression
						moveToImpression(backImpressionId, true);
					} else {
						logMessage("Cannot navigate back - backstack is empty");
						mainCanvas.updateScreen();
					}
				} else {
					requestBackstack = true;
				}
			}
			
			// The server request is made outside the backstack lock; onBackStackReceived later
			// navigates back again, or stays on the source impression when the stack is empty.
			if (requestBackstack) {
				// request a new back stack from the server
				logMessage(new StringBuffer("Requesting back stack for from impression ")
									.append(engine.getCurrentImpressionId())
									.toString());	
				mainCanvas.startAnimation();
				engine.requestBackStack(engine.getCurrentImpressionId());
			}
		}
	}

	/**
	 * Move to the impression identified by impressionId forcing
	 * any background request for the impression to be made if
	 * required.
	 *
	 * @param impressionId the impression Id to move to
	 */
	private void moveToImpression(int impressionId, boolean navigatingBack) {
		if (!shuttingDown()) {
			try {
				// ensure the backstack is invalidated if
				// we are moving for non back-stack reasons
				if (!navigatingBack) {
					synchronized (MainPool.backStack) {
						MainPool.backStack.isValid = false;
					}
				}
				
				// check to see if it's already in memory
				Impression impression = engine.getImpression(impressionId);
				if (impression != null) {
					
					// notify the worker thread that the request has succeeded
					this.workerThread.clearRequestTimeout();
				
					boolean isUpdate;
					// Moving to the impression already current counts as an update: the event
					// mapper refreshes instead of rebuilding, and post-navigation is skipped.
					if (impressionId == engine.getCurrentImpressionId()) {
					    isUpdate = true;
					} else {
						isUpdate = false;
					}

					engine.onImpressionPreNavigation(impressionId);
					
					// sub type 1 is a text entry impression
					if (impression.iImpressionSubType == ClientEnumerations.IMPRESSION_TYPE_TEXT_ENTRY) {
					    showTextEntry(impression);
					} else {
					    onNewImpression(impression, isUpdate);
					}
					
					if (!isUpdate) {
						engine.onImpressionPostNavigation(navigatingBack);
					}
					
				} else {
					// Remembered so that onRequestedImpressionReceived can pass the same
					// back-navigation flag once the impression arrives.
					this.impressionRequestWasBack = navigatingBack;
					
					changeOpState(OP_STATE_LOADING_IMPRESSION);
					
					// show a loading message to the user
					this.mainCanvas.startAnimation();

					// start a timed request
					this.workerThread.startRequestTimeout();

					// send a request to the server
					engine.requestImpression(impressionId);
				}
			} catch (OutOfMemoryError oom) {
				handleOutOfMemory(oom);
			} catch (BiNuException be) {
				handleException(be);
			} catch (Exception e) {
				handleException(e);
			} 
		}
	}
	
	/**
	 * Display an impression that is available in memory.
	 * 
	 * @param newImpression the impression to process.
	 * @param isUpdate true if the impression is the current one being updated
	 */
	private void onNewImpression(Impression newImpression, boolean isUpdate)
	        throws BiNuException, Exception {
		Statistics.numberPagesNavigatedTo++;
		// Pending image inflations from the previous impression are dropped before the new one is
		// handed to the managers.
		this.workerThread.resetInflationQueue();

		impressionManager.onNewImpression(newImpression);
		
		if (isUpdate) {
			eventMapper.onUpdateImpression(newImpression);
		} else {
			eventMapper.onNewImpression(newImpression);
		}

		mainCanvas.onNewImpression(newImpression);

		synchronized (this) {
			changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
		}
		this.mainCanvas.stopAnimation();
		platformController.showMainCanvas();
		this.mainCanvas.updateScreen();

		

	}

	public void localNavigateBack() throws BiNuException {
		// go to the previous impression
		int targetImpressionId = engine.getPreviousImpressionId();
		// -1 means no impression id; the previous impression is tried first, then the initial one,
		// and if both are -1 nothing happens apart from a log line.
		if (targetImpressionId == -1) {
			// try the home page
			targetImpressionId = engine.getInitialImpressionId();
		}
		if (targetImpressionId != -1 ) {
			changeOpState(OP_STATE_LOADING_IMPRESSION);
			moveToImpression(targetImpressionId);
		} else {
			logMessage("Cannot execute local back - all impressionIds are -1");
		}
	}
	
	/**
	 * Changes the control operation state of the application.
	 * 
	 * @param newState the new state of the application
	 */
	private synchronized void changeOpState(int newState) {
		int oldState = opState;
		// Transitions are keyed on the current state: loading and displaying accept any new state,
		// error and resetting accept only the listed ones, and shutting down accepts nothing, so
		// once shutting down the op state never changes again through this method.
		switch (opState) {
			case OP_STATE_LOADING_IMPRESSION:
			case OP_STATE_DISPLAYING_IMPRESSION:
				opState = newState;
				break;
	
			case OP_STATE_DISPLAYING_ERROR:
				// only impression loads and shut downs are allowed out of this state
				if (    (newState == OP_STATE_LOADING_IMPRESSION)
					|| (newState == OP_STATE_SHUTTING_DOWN)
				   ) {
					opState = newState;
				}
				break;
			
			case OP_STATE_RESETTING:
				// only errors, impression loads and shut downs are allowed out of this state
				if (   (newState == OP_STATE_DISPLAYING_ERROR)
					|| (newState == OP_STATE_LOADING_IMPRESSION) 
					|| (newState == OP_STATE_SHUTTING_DOWN)
				   ) {
					opState = newState;
				} 
				break;
		}
		
		if (opState != oldState) {
			logMessage(new StringBuffer("OpState transition : ")
								.append(Utilities.opState2String(oldState))
								.append(" -> ")
								.append(Utilities.opState2String(opState))
								.toString());
		}
	}

	/**
	 * Display the text entry screen for the next characters to be entered
	 * 
	 * @param impression the impression containing the TEXT_ENTRY segment
	 */
	private void showTextEntry(Impression impression) throws BiNuException, Exception {
		int[] segInfo = impression.getSegmentInfo();
		if (segInfo.length == 0) {
			logMessage("Could show text entry - page does not have the segment data");
		} else {
			// Reads index 1, so segment info must have at least two entries whenever it is
			// non-empty; a one-element array throws ArrayIndexOutOfBoundsException.
			int segmentId = segInfo[1];
			
			SegmentBase segment = impressionManager.getSegment(segmentId);
			if (segment == null) {
				logMessage(new StringBuffer("Could show text entry - ")
									.append("client does not have segment ")
									.append(segmentId)
									.toString());
			} else if (	!(segment instanceof TextEntrySegment)) {
				logMessage(new StringBuffer("Could show text entry - invalid segment type : ")
									.append(segment.getClass().getName())
									.toString());
			} else {
			    boolean done = platformController.showTextEntry(impression.iId, (TextEntrySegment)segment);
			    if (done) {
			        Statistics.numberPagesNavigatedTo++;
					changeOpState(OP_STATE_DISPLAYING_IMPRESSION);
					this.mainCanvas.stopAnimation();
			    }
			}
		}
	}
	
	/**
	 * Called once the text entry screen has updated the elements on the screen
	 *
	 * @param impressionId the impressionId on which the user was currently on
	 * @param actionKeyPressed true if the action key was pressed, false otherwise
	 * @param values an array of Strings containing the entered values
	 *        
	 */
	public void submitTextEntry(int impressionId, boolean actionKeyPressed, String[] values) {
		
		try {
			if (isInactive()) {
				// wake-up the client
				onClientReactivate();
			} else {
				engine.submitTextEntry(impressionId, actionKeyPressed, values);
			}
		} catch (BiNuException be) {
			handleException(be);
		}
	}
	
	/* END DELEGATED FUNCTION CALLS TO CORE SYSTEMS
	 * --------------------------------------------*/
		
	public void onOutOfDateClientDetected(long devId) {
		try {
			platformController.onOutOfDateClientDetected(devId);
		} catch (BiNuException be) {
			handleException(be);
		}
	}
	
	public void onOutOfDateProtocolMismatch(int requiredProtocolVersion) {
		try {
			String msgFormat = platformController.getMessage(10);
			// The format must contain '*' before '#'. The '*' is replaced by the literal 10 and
			// the '#' by the required version; any text after '#' is dropped. For "Old * need #"
			// and version 12 the text is "Old 10 need 12".
			int oldVerPos = msgFormat.indexOf('*');
			int newVerPos = msgFormat.indexOf('#');
			String message = new StringBuffer(msgFormat.substring(0, oldVerPos))
								.append(10)
								.append(msgFormat.substring(oldVerPos + 1, newVerPos))
								.append(requiredProtocolVersion).toString();
			throw new BiNuException(ErrorCodes.ERROR_VERSION_MISMATCH, message);
		} catch (BiNuException be) {
			handleException(be);
		}
	}

	/* RESET SUPPORT
	 * --------------*/
	
	public void onDataConnectionRefused() {
		platformController.onDataConnectionRefused();
	}
	
	/**
	 * Forward a reset trip to the canvas and the engine.
	 */
	private void tripReset() {
		// forward the trip to all systems
		mainCanvas.tripReset();
		engine.tripReset();
	}

	/**
	 * Gather statistics and send them to server
	 */
	public void sendStatusUpdate() {
		engine.sendStatusUpdate();
	}
	
	/**
	 * Attempts to convert the errorCode into a reset request for
	 * the application.
	 *
	 * @param errorCode the error code to attempt ot handle with
	 *        a reset
	 *
	 * @return true if the reset was handled, false otherwise
	 */
	private boolean handleWithReset(int errorCode) {

		boolean handled  = true;
		int     resetAction = 0;
		int     resetReason = 0;
		
		// Every handled code trips the reset in the canvas and the engine and then schedules one;
		// the reason records which limit was hit.
		switch(errorCode) {
			case ErrorCodes.ERROR_OUT_OF_MEMORY:
				tripReset();
				Statistics.numberOOMErrors++;
				logMessage("OOM - resetting storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_ALL_STORES;
				resetReason = ClientEnumerations.RESET_RSN_OUT_OF_MEMORY;
				break;

			case ErrorCodes.ERROR_GLYPH_CACHE_FULL:
				tripReset();
				logMessage("Glyph cache is full - resetting storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_ALL_STORES;
				resetReason = ClientEnumerations.RESET_RSN_GLYPH_CACHE_FULL;
				break;

			case ErrorCodes.ERROR_APP_STORE_FULL:
				tripReset();
				logMessage("Glyph store is full to vendor limit - resetting storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_ALL_STORES;
				resetReason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL;
				break;
			
			case ErrorCodes.ERROR_APP_STORE_FULL_APP_LIMIT:
				tripReset();
				logMessage("Glyph store is full to application limit - resetting storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_ALL_STORES;
				resetReason = ClientEnumerations.RESET_RSN_GLYPH_STORE_FULL_APP_LIMIT;
				break;

			case ErrorCodes.ERROR_SESSION_STORE_FULL:
				tripReset();
				logMessage("Session store is full to vendor limit - resetting session storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_SESSION_STORE;
				resetReason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL;
				break;
			
			case ErrorCodes.ERROR_SESSION_STORE_FULL_APP_LIMIT:
				tripReset();
				logMessage("Session store is full to application limit - resetting session storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_SESSION_STORE;
				resetReason = ClientEnumerations.RESET_RSN_SESSION_STORE_FULL_APP_LIMIT;
				break;

			case ErrorCodes.ERROR_PAYLOAD_STORE_FULL:
				tripReset();
				logMessage("Payload store is full to vendor limit - resetting payload storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_PAYLOAD_STORE;
				resetReason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL;
				break;
			
			case ErrorCodes.ERROR_PAYLOAD_STORE_FULL_APP_LIMIT:
				tripReset();
				logMessage("Payload store is full to application limit - resetting payload storage");
				resetAction = ClientEnumerations.RESET_ACTION_CLEAR_PAYLOAD_STORE;
				resetReason = ClientEnumerations.RESET_RSN_PAYLOAD_STORE_FULL_APP_LIMIT;
				break;
			default:
				handled = false;
		}

		if (handled) {
			// start the reset procedure
			Statistics.numberClientResets++;
			scheduleReset(resetAction, resetReason);
		}

		return handled;
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onResetCommandReceived(int)
	 */
	public void onResetCommandReceived(int resetAction) {
		tripReset();
		scheduleReset(resetAction, ClientEnumerations.RESET_RSN_SERVER_COMMAND);
	}

	/* (non-Javadoc)
	 * @see net.belralia.client.IEngineObserver#onResetAcknowledgementReceived()
	 */
	public void onResetAcknowledgementReceived() {
		changeOpState(OP_STATE_LOADING_IMPRESSION);
		engine.completeSystemReset();
		mainCanvas.resetComplete();
		// Only the server acknowledgement stamps this time; the other reset timestamps are set by
		// scheduleReset and resetAllSystems.
		lastResetServerAcknowledged = System.currentTimeMillis();
	}

	/**
	 * Request a reset of the configured level.
	 *
	 * @param resetAction one of the configured reset actions
	 */
	private void scheduleReset(int resetAction, int resetReason) {
		// The first check stops a second reset being scheduled while one is pending; the second
		// check matters because changeOpState refuses the move from displaying an error or
		// shutting down, and then no reset is queued.
		if (this.opState != OP_STATE_RESETTING) {
			changeOpState(OP_STATE_RESETTING);
			
			// handleWithReset still returns true and counts a client reset even when this check
			// fails and nothing is queued, so the caller shows no error for that code.
			if (this.opState == OP_STATE_RESETTING) {
				logMessage("opState is now OP_STATE_RESETTING");
				lastResetScheduled = System.currentTimeMillis();
			
				workerThread.scheduleReset(resetAction, resetReason);
			}
		}
	}

	public int getLastResetReason() {
		return lastResetReason;
	}

	public long getLastResetScheduled() {
		return lastResetScheduled;
	}

	public long getLastResetStarted() {
		return lastResetStarted;
	}

	public long getLastResetEnded() {
		return lastResetEnded;
	}

	public long getLastResetServerAcknowledged() {
		return lastResetServerAcknowledged;
	}

	/**
	 * Get the current and requested impressionIds
	 */
	public void getImpressionIds(int[] ids) {
		ids[0] = engine.getCurrentImpressionId();
		ids[1] = engine.getRequestedImpressionId();
	}

    public Impression getImpression(int impressionId) {
        return engine.getImpression(impressionId);
    }

	/**
	 * Perfoms a reset of the system. Each system is told to
	 * reset in turn, with the GC run manually after each step.
	 * At the end the engine is told the reset has ended.
	 *
	 * @param resetAction one of the reset actions configured for a
	 *        controller initiated reset
	 */
	public synchronized void resetAllSystems(int resetAction, int resetReason)
	                throws BiNuException {
		try {
			lastResetStarted = System.currentTimeMillis();
			lastResetReason = resetReason;
			logMessage("resetAllSystems : reset starting now");

			//--- Stop the inactivity timer
			this.inactivityTimer.stop();

			//--- Tell systems to reset, run the GC, and reset the views and imp. manage
			eventMapper.reset();
			// The GC is run after each subsystem releases its memory so that the next step starts
			// with the space already reclaimed, which matters when the reset was caused by OOM.
			engine.startSystemReset(resetAction, resetReason);
			System.gc();

			mainCanvas.reset();
			System.gc();

			impressionManager.reset();
			System.gc();

			Statistics.reset();
			System.gc();
			
			engine.endSystemReset(resetAction, resetReason);
			
			//--- Start the inactivity timer again
			this.inactivityTimer.start();
			
			logMessage("resetAllSystems : reset completed");
			logMessage(new StringBuffer("Post reset : ")
								.append(Utilities.dumpMemory())
								.toString());	
			
			lastResetEnded = System.currentTimeMillis();
		} catch(OutOfMemoryError oom) {
			handleOutOfMemory(oom);
		} catch(BiNuException be) {
			handleException(be);
		} catch(Exception e) {
			handleException(e);
		}
	}
	/**
	 * Log a message from the engine to the console
	 */
	public void logEngineMessage(String message) {
		System.out.println(message);
	}
	/**
	 * Log a message tagged with this class name.
	 */
	private void logMessage(String message) {
		logMessage(this.getClass().getName(), message);
	}
	
	/**
	 * Pass a log message on to the platform controller.
	 */	
	private void logPlatformMessage(String message) {
		platformController.logMessage(message);
	}

	
	/**
	 * Log a message tagged with the thread name and the short class name.
	 */
	public static void logMessage(String className, String message) {

		// Output is "<thread name> <short class name> - <message>"; for
		// "net.belralia.client.Controller" the short name is "Controller", and a name with no '.'
		// gives lastIndexOf -1, so substring(0) keeps it whole.
		String logMessage = new StringBuffer(Thread.currentThread().getName())
										.append(" ")
										.append(className.substring(className.lastIndexOf('.') + 1))
										.append(" - ")
										.append(message)
										.toString();
		// Goes through the static instance set in the constructor, so logging from any class
		// before a Controller has been constructed throws a NullPointerException.
		controller.logPlatformMessage(logMessage);
	}
}
