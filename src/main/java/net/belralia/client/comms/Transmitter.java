package net.belralia.client.comms;

import net.belralia.client.ADTQueue;
import net.belralia.client.Statistics;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

/**
 * Queues marshalled client-to-server packets and sends them from one background thread, in the
 * order they were queued.
 */
public class Transmitter implements Runnable {

	/**
	 * Capacity of the send queue; once it is full, addToSendQueue drops the packet and returns
	 * false.
	 */
	private static final int SEND_QUEUE_SIZE = 30;

	// thread for sending data from the client to the server
	private Thread	sendThread;

	// local packet id used for indexing
	// items in the send queue
	private int     localPacketId = -1;

	private CommsSys commsSys;

	// send/receive socket
	private ICommsSocket    socket;

	// queue to hold outgoing messages
	private ADTQueue	sendQueue;

	// flag indicating whether the transmitter has been stopped
	// or not
	private boolean	stopped;

	public Transmitter(CommsSys comms, ICommsSocket aSocket) {
		commsSys = comms;
		socket = aSocket;

		// create the transmit queue
		sendQueue   = new ADTQueue(SEND_QUEUE_SIZE);
		// Starts stopped so the first start() creates the send thread; start() while running does
		// nothing.
		stopped     = true;
	}

	/**
	 * Start the transmitter
	 */
	public void start() {

		// create and start the send thread only if
		// it hasn't already been created
		if (stopped) {
			stopped = false;
			sendThread = new Thread(this, "Transmitter");
			sendThread.start();
		}
	}

	/**
	 * Stop the transmitter
	 */
	public void stop() {

		// Set before the interrupt so the send loop sees it and exits instead of waiting again.
		stopped = true;

		// attempt to shutdown the sender
		// thread cleanly if we have one
		if (sendThread != null) {
			try {
				sendThread.interrupt();
				logMessage("Send thread shutdown");
			} catch (Exception e) {
				// swallow the exception
			} finally {
				// Cleared even if the interrupt throws, so a later start() builds a fresh thread.
				sendThread = null;
			}
		}

		// send out whatever is still queued
		flushQueue();

		// clear the send queue
		sendQueue.reset();

		// reset the local packet id for the packets
		localPacketId = -1;
	}

	/**
	 * logs in a user to the server
	 */
	public void login(String aHost, long aDeviceId, long aLoadBalanceId, boolean aSessionStoreDeleted, int aDisplayWidth, int aDisplayHeight, int aGlyphCount, boolean aSupportsJPEG, boolean aFirstRenderPending, int aMajorVersion, int aMinorVersion, int aBuildVersion, String aTimeZoneId, final int aTimeZoneOffset, long aLocalTime, String platformId, String homePageUrl, String startPageUrl, boolean supportsLocation, boolean clientIsReconnecting, String supportedAudioTypes, long latitude, long longitude, boolean useHTTP) throws BiNuException {
		// The 10 passed here is sent as it stands; useHTTP is accepted but not passed to the
		// marshaller.
		byte[] data = PEPMarshaller.marshalLogin(aHost, 10, aDeviceId, aLoadBalanceId, aSessionStoreDeleted, aDisplayWidth, aDisplayHeight, (short) aGlyphCount, aSupportsJPEG, aFirstRenderPending, aMajorVersion, aMinorVersion, aBuildVersion, aTimeZoneId, aTimeZoneOffset, aLocalTime, platformId, homePageUrl, startPageUrl, supportsLocation, clientIsReconnecting, supportedAudioTypes, latitude, longitude);
		addToSendQueue(data);
	}

	/**
	 * Request an impression from the server
	 */
	public void requestImpression(int aImpressionId, boolean useHTTP) throws BiNuException {
		// Impression ids are narrowed to short, so ids above 32767 wrap to negative values.
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_IMPRESSION, 1, new short[] {(short) aImpressionId});
		addToSendQueue(data);
		logMessage("Sent request for impression id " + aImpressionId + " to server");
	}

	/**
	 * Request the backstack from the server for a specific impression id
	 */
	public void requestBackStack(int aImpressionId, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_BACKSTACK, 1, new short[] {(short) aImpressionId});
		addToSendQueue(data);
		logMessage("Sent backstack request for impression id " + aImpressionId + " to server");
	}

	/**
	 * logs out the currently logged-in user
	 */
	public void logout(boolean useHTTP) {
		try {
			byte[] data = PEPMarshaller.marshalLogoutEvent();
			// Logout goes straight to the socket, bypassing the queue, so it is sent ahead of
			// anything still queued.
			sendPacket(data);
			logMessage("Sent logout packet to server");
		} catch (BiNuException be) {
			// A marshalling failure is only printed; the caller never learns that logout was not
			// sent.
			be.printStackTrace();
		}
	}

	/**
	 * Send client status to server
	 */
	public void sendStatus(int aReasonCode, long[] aStorageInfo, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalStatus(aReasonCode, aStorageInfo);
		addToSendQueue(data);
	}

	/**
	 * Send client statistics to the server
	 */
	public void sendStatistics(int[][] aStatisticValues, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalStatisticsSet(aStatisticValues);
		addToSendQueue(data);
		logMessage("Sent statistics to server");
	}

	/**
	 * sends client parameter to the server
	 *
	 * @param aParameterType type of the parameter to be sent
	 * @param aParameterValue value of the parameter to be sent
	 * @param useHTTP used HTTP rather than most appropriate transport
	 */
	public void sendParameter(int aParameterType, int aParameterValue, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalGetParameter(aParameterType, aParameterValue);
		addToSendQueue(data);
		logMessage("Sent parameter to server. Type = " + aParameterType + " value = " + aParameterValue);
	}

	/**
	 * sends a reset notification to the server
	 */
	public void sendResetNotification(int aResetAction, int aResetReason, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResetCommand(aResetAction, aResetReason);
		addToSendQueue(data);
		logMessage("Sent reset notification to server - resetAction = " + aResetAction + " resetReason = " + aResetReason);
	}

	/**
	 * sends user navigation activity to the server
	 */
	public void sendNavNotification(int aImpressionId, boolean aIsBackFlag, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalNavigationNotification(aImpressionId, aIsBackFlag);
		addToSendQueue(data);
		logMessage("Sent nav " + (aIsBackFlag ? "back " : "") + "notification to page " + aImpressionId + " to server");
	}

	/**
	 * Request payloads from the server
	 */
	public void requestPayloads(int aPayloadCount, short[] aPayloadIds, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_PAYLOAD, aPayloadCount, aPayloadIds);
		addToSendQueue(data);
		logMessage("Sent request for payload ids "+ idsToString(aPayloadIds, aPayloadCount) +" to server");
	}

	/**
	 * Request segments from the server
	 */
	public void requestSegments(int aSegmentCount, short[] aSegmentIds, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_SEGMENT, aSegmentCount, aSegmentIds);
		addToSendQueue(data);
		logMessage("Sent request for segment ids "+ idsToString(aSegmentIds, aSegmentCount) +" to server");
	}

	/**
	 * Request glyphs from the server
	 */
	public void requestGlyphs(int aGlyphCount, short[] aGlyphIds, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_GLYPH, aGlyphCount, aGlyphIds);
		addToSendQueue(data);
		logMessage("Sent request for glyph ids "+ idsToString(aGlyphIds, aGlyphCount) +" to server");
	}

	/**
	 * Request dictionaries from the server
	 */
	public void requestDictionaries(int aDictionaryCount, short[] aDictionaryIds, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalResourceRequest(ClientEnumerations.REQUEST_DICTIONARY, aDictionaryCount, aDictionaryIds);
		addToSendQueue(data);
		logMessage("Sent request for dictionary ids "+ idsToString(aDictionaryIds, aDictionaryCount) +" to server");
	}

	/**
	 * Send size changed notification to the server
	 */
	public void sendSizeChangedNotification(int newWidth, int newHeight, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalSizeChangedEvent(newWidth,newHeight);
		addToSendQueue(data);
		logMessage("Sent size changed notification to server");
	}

	/**
	 * Send back text entered into a form
	 */
	public void sendTextEntrySubmission(int aImpressionId, boolean aActionKeyPressed, String[] aNewTextValues, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalTextEntrySubmission(aImpressionId, aActionKeyPressed, aNewTextValues);
		addToSendQueue(data);
		logMessage("Sent text entry submission for impression " + aImpressionId + " actionKeyPressed=" + aActionKeyPressed + " to server");
	}

	/**
	 * Reply to ping from server
	 *
	 * @param sequenceNum sequence number of the ping message received from the server
	 */
	public void sendPingReply(int sequenceNum, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalPingReply(sequenceNum);
		addToSendQueue(data);
		logMessage("Sent ping reply sequence # " + sequenceNum);
	}

	/**
	 * Send location data to the server
	 */
	public void sendLocationInfo(double latitude, double longitude, boolean useHTTP) throws BiNuException {
		byte[] data = PEPMarshaller.marshalLocationInfo(latitude, longitude);
		addToSendQueue(data);
		logMessage("Sent location data lat " + latitude + " lng " + longitude);
	}

	/**
	 * Entry point for the transmit thread
	 */
	@Override
	public synchronized void run() {
		// Runs holding this object's monitor; wait() releases it so addToSendQueue can enqueue and
		// notify. A thread that a stop and a new start have replaced ends.
		while (!stopped && sendThread == Thread.currentThread()) {
			try {
				// wait on queue notification
				if (sendQueue.isEmpty()) {
					// A single check, not a loop: after a wakeup the dequeue may return null,
					// which is skipped below.
					wait();
				}
				// Re-checked after waking so a stop during the wait sends nothing more.
				if (stopped || sendThread != Thread.currentThread()) break;

				// read from the transmit queue and send data to the server
				Object sendData = sendQueue.dequeueObject();
				if (sendData!=null) {
					byte[] sendInfo = (byte[]) sendData;
					sendPacket(sendInfo);
				}
			} catch (OutOfMemoryError oom) {
				// Out-of-memory is handed to the comms system and the loop continues on the next
				// pass.
				commsSys.handleOutOfMemory(oom);
			} catch (InterruptedException ie) {
				// swallow any interruption exceptions -
				// the thread is likely to be terminated
				// cleanly after this exception
			} catch (Exception e) {
				commsSys.handleException(e);
			} finally {
				// Gives other threads a turn between packets, since this loop holds the monitor
				// almost all the time.
				Thread.yield();
			}
		}
	}

	/**
	 * clears the send queue
	 */
	public synchronized void clearSendQueue() {
		sendQueue.reset();
		// Restarts packet numbering so the next queued packet gets id 0.
		localPacketId = -1;
	}

	/**
	 * Formats the first aCount ids, e.g. {3,7} with count 2 gives "[3,7]"; aCount above ids.length
	 * throws.
	 */
	private String idsToString(short[] ids, int aCount) {
		String ar = "[";
		for (int i = 0; i < aCount; i++) {
			ar += ids[i];
			if (i != (aCount - 1)) {
				ar += ",";
			}
		}
		ar += "]";
		return ar;
	}

	/**
	 * adds some binary data to the end of the send queue
	 */
	private synchronized boolean addToSendQueue(byte[] aData) {
		boolean flag = false;
		try {
			if (!sendQueue.isFull()) {
				// Pre-increments then takes the remainder, so ids run 0 to Integer.MAX_VALUE - 1
				// and then restart at 0.
				localPacketId = ++localPacketId%Integer.MAX_VALUE;
				flag = sendQueue.enqueue(localPacketId, -1, aData);
				// Wakes the send thread, which may be blocked in wait() on this same monitor.
				notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False when the queue was full or enqueue threw; callers here ignore the result.
		return flag;
	}

	/**
	 * sends a packet of data out from the client
	 */
	private synchronized void sendPacket(byte[] aData) {

		// Statistics are counted before the transmit, so a failing send still counts as sent.
		Statistics.numberPacketsSent++;
		Statistics.numberBytesSent += aData.length;

		long writeTime = System.currentTimeMillis();
		socket.transmit(aData, aData.length);
		writeTime = (System.currentTimeMillis() - writeTime);

		// update comms write statistics
		Statistics.numberCommsWrites++;
		// Elapsed milliseconds of the socket write, added to the running total.
		Statistics.totalTimeCommsWrites += writeTime;

	}

	/**
	 * Flushes any messages remaining in the queue out to
	 * the network
	 */
	private synchronized void flushQueue() {
		try {
			logMessage("Flushing transmit queue...");
			// Drains the queue on the calling thread; errors are printed and whatever is left is
			// discarded by stop().
			while (!sendQueue.isEmpty()) {
				Object sendData = sendQueue.dequeueObject();
				if (sendData!=null) {
					byte[] sendInfo = (byte[]) sendData;
					sendPacket(sendInfo);
				}
			}
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void logMessage(String message) {
		commsSys.logCommsMessage(getClass().getName(), message);
	}

}
