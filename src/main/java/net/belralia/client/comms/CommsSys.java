/*
 * Runs the client's link to a server: it builds a socket by class name and a Transmitter on top of
 * it, feeds received bytes into the shared PacketQueue, and dispatches each decoded packet by type
 * code either to a StreamAssembler or straight to the observer. Outgoing send calls are passed
 * unchanged to the Transmitter. A volatile state value gates the work: bytes are ignored while
 * SHUTTING_DOWN, and most packet kinds are dropped unless RUNNING. startSystem must run before the
 * send methods, since only it creates the Transmitter, and a server reset runs tripReset, then
 * startSystemReset, then completeSystemReset.
 */
package net.belralia.client.comms;

import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.Utilities;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PacketQueue;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class CommsSys implements ICommsSys {

    /**
     * States are compared only for equality, so their numeric values carry no order. IDLE holds
     * from construction until startSystem sets RUNNING.
     */
    private static final int IDLE = 0;
    private static final int RESETTING = 2;
    private static final int RUNNING = 1;
    private static final int SHUTTING_DOWN = 3;
    /**
     * Replaced by startSystem on each start, after the old instance is stopped. stopSystem shuts
     * it down but leaves the field set.
     */
    private ICommsSocket socket;
    private Transmitter transmitter;
    private String host;
    private int port;
    private int threadPriority;
    /**
     * Fully qualified name loaded by reflection in startSystem; the class must implement
     * ICommsSocket and have an accessible no-argument constructor.
     */
    private String socketClassName;
    private ICommSysObserver observer;
    /**
     * Volatile because tripReset and completeSystemReset write it without taking the lock, and the
     * receive path must see those writes at once.
     */
    volatile private int state;
    /**
     * Created once and kept across restarts; startSystem and startSystemReset call reset on it
     * instead of replacing it.
     */
    private StreamAssembler assembler;

    public CommsSys(String host, int port, int threadPriority, String socketClassName,
            ICommSysObserver observer) {
        this.host = host;
        this.port = port;
        this.threadPriority = threadPriority;
        this.socketClassName = socketClassName;
        this.observer = observer;
        this.state = IDLE;
        this.assembler = new StreamAssembler(this);
    }

    /**
     * Socket callbacks pass straight to the observer with no state check, so connect, error and
     * disconnect events are reported even while resetting or shutting down.
     */
    public void onSocketConnect(int port, boolean connectedToFallbackPort) {
        observer.connectedToServer(port, connectedToFallbackPort);
    }

    /**
     * The socket reports only a bare error code, so it is wrapped in a BiNuException to reach the
     * observer's exception callback.
     */
    public void onSocketError(int errorCode) {
        observer.commsExceptionRaised(new BiNuException(errorCode));
    }

    public void onSocketDisconnect() {
        observer.disconnectedFromServer();
    }

    /**
     * Main receive entry from the socket. Reads arriving after stopSystem are discarded before
     * they reach the PacketQueue. Otherwise the byte count and the read's wall-clock time go into
     * Statistics; the time covers decoding and every observer callback made for the packets this
     * read completes. If decoding throws, the byte count has already been added but the read count
     * and time are not. Out-of-memory errors and exceptions are reported to the observer instead
     * of propagating back to the socket.
     */
    public synchronized void onSocketReceive(byte[] buffer, int bytesRead) {
        try {
            if (this.state != CommsSys.SHUTTING_DOWN) {

                Statistics.numberBytesReceived += bytesRead;

                long read_start = System.currentTimeMillis();

                this._processBytes(buffer, bytesRead);

                long time_taken_read = System.currentTimeMillis() - read_start;
                Statistics.numberCommsReads++;
                Statistics.totalTimeCommsReads += time_taken_read;
            }
        } catch (OutOfMemoryError oom) {
            observer.commsSysOutOfMemory(oom);
        } catch (BiNuException be) {
            observer.commsExceptionRaised(be);
        } catch (Exception e) {
            observer.commsExceptionRaised(e);
        }
    }

    /**
     * Delivery callbacks are forwarded to the observer without checking state; the RUNNING gate
     * applies only to packets dispatched through processPacket.
     */
    public void impressionReceived(Impression impression) throws BiNuException {
        observer.impressionReceived(impression);
    }

    public void segmentReceived(SegmentBase segment) throws BiNuException {
        observer.segmentReceived(segment);
    }

    public void imageReceived(PUPPayloadPacket packet) throws BiNuException {
        observer.imageReceived(packet);
    }

    public void textPayloadReceived(PUPPayloadPacket payloadPacket) throws BiNuException {
        observer.textPayloadReceived(payloadPacket);
    }

    public void audioPayloadReceived(PUPPayloadPacket payloadPacket) throws BiNuException {
        observer.audioPayloadReceived(payloadPacket);
    }

    /**
     * Same path as onSocketReceive but without touching Statistics, for callers that hand bytes in
     * directly.
     */
    public synchronized void processBytes(byte[] buffer, int bytesRead) {
        try {
            if (this.state != CommsSys.SHUTTING_DOWN) {
                this._processBytes(buffer, bytesRead);
            }
        } catch (OutOfMemoryError oom) {
            observer.commsSysOutOfMemory(oom);
        } catch (BiNuException be) {
            observer.commsExceptionRaised(be);
        } catch (Exception e) {
            observer.commsExceptionRaised(e);
        }
    }

    /**
     * Route failures to the same observer callbacks that the receive path uses, for parts that
     * hold this instance.
     */
    public void handleOutOfMemory(OutOfMemoryError error) {
        this.observer.commsSysOutOfMemory(error);
    }

    public void handleException(BiNuException be) {
        this.observer.commsExceptionRaised(be);
    }

    public void handleException(Exception e) {
        this.observer.commsExceptionRaised(e);
    }

    /**
     * Becomes true in stopSystem and false again only when startSystem or completeSystemReset sets
     * RUNNING.
     */
    public boolean isShuttingDown() {
        return this.state == CommsSys.SHUTTING_DOWN;
    }

    /**
     * Prefixes the message with the current thread's name and the class name after its last dot; a
     * name with no dot is kept whole because lastIndexOf gives -1 and the substring starts at 0.
     * For example CommsSys logging "Reset done" sends "<thread name> CommsSys - Reset done".
     */
    public void logCommsMessage(String className, String message) {

        StringBuffer logMessage = new StringBuffer(Thread.currentThread().getName());
        logMessage.append(" ");
        logMessage.append(className.substring(className.lastIndexOf('.') + 1));
        logMessage.append(" - ");
        logMessage.append(message);

        this.observer.logCommsMessage(logMessage.toString());
    }

    /**
     * Starts or restarts the link. The PacketQueue and assembler are cleared first so bytes left
     * from an earlier connection cannot join packets from the new one. The state becomes RUNNING
     * before the transmitter starts and the socket connects, so packets arriving right after
     * connecting are dispatched rather than dropped. Failures are caught at the end and reported
     * to the observer; if socket creation fails, the state keeps its previous value.
     */
    public synchronized void startSystem() throws BiNuException {
        PacketQueue.reset();
        this.assembler.reset();
        try {
            if (socket != null) {
                socket.stop();
                socket = null;
            }
            // A missing class maps to ERROR_SOCKET_IMPL_NOT_FOUND; any other reflective failure,
            // including a class that does not implement ICommsSocket and so fails the cast, maps
            // to ERROR_SOCKET_IMPL_CREATION_FAILED.
            try {
                Class<?> clazz = Class.forName(this.socketClassName);
                socket = (ICommsSocket) clazz.newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new BiNuException(ErrorCodes.ERROR_SOCKET_IMPL_NOT_FOUND);
            } catch (Exception e) {
                throw new BiNuException(ErrorCodes.ERROR_SOCKET_IMPL_CREATION_FAILED);
            }
            // The socket gets this instance as its callback target before the Transmitter is built
            // around it.
            socket.initialise(this, this.host, this.port, this.threadPriority);
            if (transmitter != null) {
                transmitter.stop();
                transmitter = null;
            }
            transmitter = new Transmitter(this, socket);
            this.state = CommsSys.RUNNING;
            transmitter.start();
            socket.connect();
        } catch (OutOfMemoryError oom) {
            observer.commsSysOutOfMemory(oom);
        } catch (Exception e) {
            observer.commsExceptionRaised(e);
        }
    }

    /**
     * State is set first, so any read that takes the lock after this returns without touching the
     * PacketQueue. The transmitter is stopped before the socket is shut down. Neither field is
     * cleared; startSystem stops both again before replacing them.
     */
    public synchronized void stopSystem() {
        this.state = CommsSys.SHUTTING_DOWN;
        if (transmitter != null) {
            transmitter.stop();
        }
        if (socket != null) {
            socket.shutDown();
        }
    }

    /**
     * Not synchronized, so it takes effect even while a read holds the lock, and later packets in
     * that same read are dropped by the handlers' state checks. Bytes are still queued and parsed
     * while RESETTING; only dispatch is suppressed, apart from reset acknowledgements.
     */
    public void tripReset() {
        // put ourselves into reset mode - no packets will get processed
        this.state = CommsSys.RESETTING;
    }

    /**
     * Does nothing unless tripReset ran first. Clears partly assembled components and the
     * transmitter's unsent queue; the state stays RESETTING until completeSystemReset.
     */
    public synchronized void startSystemReset(int resetAction, int resetReason) throws BiNuException {
        if (this.state == CommsSys.RESETTING) {
            this.logMessage("Reset starting...");
            this.assembler.reset();
            this.transmitter.clearSendQueue();
            this.logMessage("Reset done");
        }
    }

    /**
     * Resumes normal dispatch: the next packet handled after this is processed rather than
     * dropped.
     */
    public void completeSystemReset() {
        this.state = CommsSys.RUNNING;
        this.logMessage("Reset complete");
    }

    /**
     * Passes every login field to the Transmitter in the same order, with no state check, so
     * startSystem must already have created the Transmitter.
     */
    public void sendLogin(String host, long deviceID,
            long loadBalanceId, boolean sessionStoreDeleted,
            int displayWidth, int displayHeight, int glyphCount,
            boolean supportsJPEG, boolean firstRenderPending,
            int major, int minor,
            int build, String timeZoneId,
            int timeZoneOffset, long localTime,
            String platformIdentifier, String homePageUrl,
            String startPageUrl, boolean supportsLocation,
            boolean clientIsReconnecting, String supportedAudioTypes,
            long lastKnownLatitude, long lastKnownLongitude, boolean useHTTP) throws BiNuException {
        this.transmitter.login(host, deviceID,
                loadBalanceId,
                sessionStoreDeleted,
                displayWidth, displayHeight, glyphCount,
                supportsJPEG, firstRenderPending,
                major, minor, build,
                timeZoneId, timeZoneOffset, localTime,
                platformIdentifier, homePageUrl, startPageUrl,
                supportsLocation, clientIsReconnecting,
                supportedAudioTypes, lastKnownLatitude, lastKnownLongitude, useHTTP);
    }

    /**
     * Skipped while IDLE, the state from construction until startSystem has created the
     * Transmitter.
     */
    public void sendLogout(boolean useHTTP) throws BiNuException {
        if (this.state != CommsSys.IDLE) {
            this.transmitter.logout(useHTTP);
        }
    }

    /**
     * The remaining send methods forward to the Transmitter with no state check.
     */
    public void sendPingReply(int sequenceNumber, boolean useHTTP) throws BiNuException {
        transmitter.sendPingReply(sequenceNumber, useHTTP);
    }

    public void sendParameter(int paramType, int paramValue, boolean useHTTP) throws BiNuException {
        transmitter.sendParameter(paramType, paramValue, useHTTP);
    }

    public void sendStatistics(int[][] statistics, boolean useHTTP) throws BiNuException {
        transmitter.sendStatistics(statistics, useHTTP);
    }

    public void sendNavigationNotification(int impressionId, boolean navigatingBack, boolean useHTTP) throws BiNuException {
        transmitter.sendNavNotification(impressionId, navigatingBack, useHTTP);
    }

    public void sendStatus(int reasonCode, long[] storageInfo, boolean useHTTP) throws BiNuException {
        transmitter.sendStatus(reasonCode, storageInfo, useHTTP);
    }

    public void sendResetNotification(int resetAction, int resetReason, boolean useHTTP) throws BiNuException {
        transmitter.sendResetNotification(resetAction, resetReason, useHTTP);
    }

    public void sendSizeChangedNotification(int newWidth, int newHeight, boolean useHTTP) throws BiNuException {
        transmitter.sendSizeChangedNotification(newWidth, newHeight, useHTTP);
    }

    public void sendTextEntrySubmission(int impressionId, boolean actionKeyPressed, String[] txtValues, boolean useHTTP) throws BiNuException {
        transmitter.sendTextEntrySubmission(impressionId, actionKeyPressed, txtValues, useHTTP);
    }

    public void sendBackStackRequest(int impressionId, boolean useHTTP) throws BiNuException {
        transmitter.requestBackStack(impressionId, useHTTP);
    }

    public void sendPayloadRequests(int payloadCount, short[] payloadIds, boolean useHTTP) throws BiNuException {
        transmitter.requestPayloads(payloadCount, payloadIds, useHTTP);
    }

    public void sendSegmentRequests(int segmentCount, short[] segmentIds, boolean useHTTP) throws BiNuException {
        transmitter.requestSegments(segmentCount, segmentIds, useHTTP);
    }

    public void sendGlyphRequests(int glyphCount, short[] glyphIds, boolean useHTTP) throws BiNuException {
        transmitter.requestGlyphs(glyphCount, glyphIds, useHTTP);
    }

    public void sendDictionaryRequests(int dictionaryCount, short[] dictionaryIds, boolean useHTTP) throws BiNuException {
        transmitter.requestDictionaries(dictionaryCount, dictionaryIds, useHTTP);
    }

    public void sendImpressionRequest(int impressionId, boolean useHTTP) throws BiNuException {
        transmitter.requestImpression(impressionId, useHTTP);
    }

    public void sendLocationInfo(double latitude, double longitude, boolean useHTTP) throws BiNuException {
        transmitter.sendLocationInfo(latitude, longitude, useHTTP);
    }

    /**
     * Appends the new bytes to the static PacketQueue, then handles packets in the order getPacket
     * returns them until it returns null. The out-of-memory check is skipped while RESETTING. An
     * exception from one packet ends the loop, so packets after it are not handled in this call.
     */
    private synchronized void _processBytes(byte[] buffer, int bytesRead) throws BiNuException, OutOfMemoryError, Exception {
        PUPPacket packet;
        PacketQueue.addBytes(buffer, bytesRead);
        if (this.state != CommsSys.RESETTING) {
            Utilities.checkForOOM();
        }
        while ((packet = PacketQueue.getPacket()) != null) {
            Statistics.numberPacketsReceived++;
            processPacket(packet);
        }
    }

    /**
     * Dispatches on the type code. Handlers for PUPCommsPacket types copy the fields they need and
     * hand the packet back through PUPUnMarshaller.returnPacket; raw, dictionary and payload
     * packets are instead passed on to the assembler or observer when accepted. BACKSTACK carries
     * no data, so its packet is not passed on.
     */
    private void processPacket(PUPPacket packet) throws BiNuException, OutOfMemoryError, Exception {
        int packetType = packet.iTypeCode;
        // Each type code must match the packet subclass being cast to. An unknown code throws
        // ERROR_INVALID_PACKET_TYPE, which stops the rest of this read.
        switch (packetType) {
            case PUPPacket.PAYLOAD:
                payloadPacketReceived((PUPPayloadPacket) packet);
                break;

            case PUPPacket.GLYPH:
                glyphReceived((PUPRawPacket) packet);
                break;

            case PUPPacket.DICTIONARY:
                dictionaryReceived((PUPDictPacket) packet);
                break;

            case PUPPacket.ARTIFACT:
                segmentArtifactReceived((PUPRawPacket) packet);
                break;

            case PUPPacket.BACKSTACK:
                backStackReceived();
                break;

            case PUPPacket.CONTROL:
                controlCommandReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.GEOMETRY:
                geometryDefinitionReceived((PUPRawPacket) packet);
                break;

            case PUPPacket.NAV_MAP:
                navMapReceived((PUPRawPacket) packet);
                break;

            case PUPPacket.COMPONENT_START:
                componentStartReceived((PUPRawPacket) packet);
                break;


            case PUPPacket.LOGIN_REPLY:
                loginReplyReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.RESET_COMMAND:
                resetPacketReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.IMPRESSION_PUSH:
                impressionPushReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.PARAMETER_CMD:
                parameterCommandReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.STATISTIC_QUERY:
                statisticCommandReceived((PUPCommsPacket) packet);
                break;

            case PUPPacket.COMPONENT_END:
                componentEndReceived((PUPCommsPacket) packet);
                break;

            default:
                throw new BiNuException(ErrorCodes.ERROR_INVALID_PACKET_TYPE);
        }
    }

    /**
     * Navigation map, geometry, artifact and payload packets feed the assembler only while
     * RUNNING; in any other state they are dropped.
     */
    private void navMapReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.navMapReceived(rawPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.NAV_MAP);
        }
    }

    private void geometryDefinitionReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.geometryDefinitionReceived(rawPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.GEOMETRY);
        }
    }

    private void segmentArtifactReceived(PUPRawPacket segDefPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.segmentArtifactReceived(segDefPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.ARTIFACT);
        }
    }

    /**
     * Dictionaries, glyphs and back-stack notices need no assembly and go to the observer
     * directly, again only while RUNNING.
     */
    private void dictionaryReceived(PUPDictPacket packet) throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.dictionaryReceived(packet);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.DICTIONARY);
        }
    }

    private void glyphReceived(PUPRawPacket packet) throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.glyphReceived(packet);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.GLYPH);
        }
    }

    private void payloadPacketReceived(PUPPayloadPacket payloadPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.payloadPacketReceived(payloadPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.PAYLOAD);
        }
    }

    private void backStackReceived() throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.backStackReceived();
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.BACKSTACK);
        }
    }

    /**
     * The sub-type splits component starts into one impression kind and seven segment kinds. An
     * unknown sub-type raises ERROR_INVALID_COMPONENT_START_SUB_TYPE only while RUNNING, since
     * other states drop the packet before the sub-type is read.
     */
    private void componentStartReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            switch (rawPacket.iSubType) {
                case ClientEnumerations.COMPONENT_IMPRESSION:
                    this.assembler.impressionStarted(rawPacket);
                    break;
                case ClientEnumerations.COMPONENT_DISPLAY_SEG:
                case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
                case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
                case ClientEnumerations.COMPONENT_SCROLL_AREA:
                case ClientEnumerations.COMPONENT_SCROLL_BAR:
                case ClientEnumerations.COMPONENT_EXTERNAL:
                case ClientEnumerations.COMPONENT_REPLACEMENT:
                    this.assembler.segmentStarted(rawPacket);
                    break;

                default:
                    throw new BiNuException(ErrorCodes.ERROR_INVALID_COMPONENT_START_SUB_TYPE);
            }
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.COMPONENT_START);
        }
    }

    /**
     * The end packet names the component kind in iInt0 and its id in iInt1; impressions also carry
     * flags in iInt2. The finally block returns the packet whether it is dispatched, dropped or
     * rejected.
     */
    private void componentEndReceived(PUPCommsPacket packet) throws BiNuException {
        try {
            // ok to go ahead with assembler
            if (this.state == CommsSys.RUNNING) {
                int type = packet.iInt0;

                switch (type) {

                    case ClientEnumerations.COMPONENT_IMPRESSION: {
                        int impressionId = packet.iInt1;
                        int flags = packet.iInt2;
                        this.assembler.impressionCompleted(impressionId, flags);
                        break;
                    }
                    case ClientEnumerations.COMPONENT_DISPLAY_SEG:
                    case ClientEnumerations.COMPONENT_SELECTABLE_SEG:
                    case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
                    case ClientEnumerations.COMPONENT_SCROLL_AREA:
                    case ClientEnumerations.COMPONENT_SCROLL_BAR:
                    case ClientEnumerations.COMPONENT_EXTERNAL:
                    case ClientEnumerations.COMPONENT_REPLACEMENT: {
                        int segmentId = packet.iInt1;

                        this.assembler.segmentCompleted(segmentId);
                        break;
                    }

                    default:
                        throw new BiNuException(ErrorCodes.ERROR_INVALID_COMPONENT_END_SUB_TYPE);
                }
            } // traffic in other states is just dropped
            else {
                printPacketDropped(PUPPacket.COMPONENT_END);
            }
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            PUPUnMarshaller.returnPacket(packet);
        }
    }

    /**
     * Every field is copied into locals before returnPacket, so nothing reads the packet after it
     * is handed back. A reply outside RUNNING is ignored with no dropped-packet message.
     */
    private void loginReplyReceived(PUPCommsPacket packet) throws BiNuException {
        int packetError = packet.iInt0;
        int coreProto = packet.iInt1;
        int major = packet.iInt2;
        int minor = packet.iInt3;
        int build = packet.iInt4;
        long deviceId = packet.iLong0;
        int impressionId = packet.iInt5;

        PUPUnMarshaller.returnPacket(packet);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.loginReplyReceived(packetError, coreProto, major,
                    minor, build, deviceId, impressionId);
        } // no else, traffic in other states is just ignored
    }

    /**
     * iSubType selects the command and iInt0 is its argument, used only as the ping number. An
     * unknown command raises ERROR_INVALID_CONTROL_COMMAND_TYPE only while RUNNING; in other
     * states the packet is ignored silently.
     */
    private void controlCommandReceived(PUPCommsPacket packet) throws BiNuException {
        int cmd = packet.iSubType;
        int parm = packet.iInt0;

        PUPUnMarshaller.returnPacket(packet);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            switch (cmd) {
                case PUPPacket.CTRL_SEND_PING:
                    this.observer.pingCommandReceived(parm);
                    break;
                case PUPPacket.CTRL_SEND_LOCATION:
                    this.observer.locationRequestReceived();
                    break;

                case PUPPacket.CTRL_SEND_STATUS:
                    this.observer.statusRequestReceived();
                    break;

                default:
                    throw new BiNuException(ErrorCodes.ERROR_INVALID_CONTROL_COMMAND_TYPE);
            }
        } // no else, traffic in other states is just ignored
    }

    /**
     * iBool0 separates a server command from an acknowledgement. Acknowledgements reach the
     * observer in every state that gets this far, including RESETTING, whereas commands are
     * accepted only while RUNNING.
     */
    private void resetPacketReceived(PUPCommsPacket packet) throws BiNuException {
        boolean isCommand = packet.iBool0;
        int resetAction = packet.iInt0;

        PUPUnMarshaller.returnPacket(packet);

        if (!isCommand) {
            this.observer.resetAcknowledgementReceived();
        }
        else if (this.state == CommsSys.RUNNING) {
            // ok to go straight to the observer
            this.observer.resetCommandReceived(resetAction);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.RESET_COMMAND);
        }
    }

    /**
     * iInt0 selects set or get, iInt1 names the parameter and iInt3 holds the value for a set. An
     * unknown command type raises ERROR_INVALID_PARAMETER_COMMAND_TYPE only while RUNNING.
     */
    private void parameterCommandReceived(PUPCommsPacket cmdPkt) throws BiNuException {
        int commandType = cmdPkt.iInt0;
        int parmID = cmdPkt.iInt1;
        int parmVal = cmdPkt.iInt3;

        PUPUnMarshaller.returnPacket(cmdPkt);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            switch (commandType) {
                case ClientEnumerations.PARAM_SUB_TYPE_SET:
                    this.observer.newParameterValueReceived(parmID, parmVal);
                    break;

                case ClientEnumerations.PARAM_SUB_TYPE_GET:
                    this.observer.parameterQueryReceived(parmID);
                    break;

                default:
                    throw new BiNuException(ErrorCodes.ERROR_INVALID_PARAMETER_COMMAND_TYPE);
            }
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.PARAMETER_CMD);
        }
    }

    /**
     * iInt0 names the statistic being queried.
     */
    private void statisticCommandReceived(PUPCommsPacket cmdPkt) throws BiNuException {
        int statID = cmdPkt.iInt0;

        PUPUnMarshaller.returnPacket(cmdPkt);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.statisticQueryReceived(statID);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.STATISTIC_QUERY);
        }
    }

    /**
     * iInt0 is the impression id and iInt1 the declared title length. A positive length is kept
     * only if iStrings has a first entry that is not blank; the observer then gets the trimmed
     * string with the original length, so length 5 with " Home " gives title "Home" and length 5.
     * Otherwise the length becomes 0 and the title null, and the push still goes through without a
     * title. A length of 0 or less never looks at iStrings and passes on unchanged with a null
     * title.
     */
    private void impressionPushReceived(PUPCommsPacket pushPacket) throws BiNuException, Exception {
        int impressionId = pushPacket.iInt0;
        int titleLength = pushPacket.iInt1;

        String title = null;
        try {
            if (titleLength > 0) {
                boolean valid = true;

                if (pushPacket.iStrings == null || pushPacket.iStrings.length == 0) {
                    valid = false;
                    logMessage("Invalid impression push : msg len = " + titleLength + " but no message payload found");
                }

                // only read the message when there is a payload to read it from
                String val = valid ? pushPacket.iStrings[0] : null;

                if (valid && (val == null || val.trim().length() == 0)) {
                    valid = false;
                    logMessage("Invalid impression push : msg len = " + titleLength + " but message is null");
                }

                if (valid) {
                    title = val.trim();
                } else {
                    titleLength = 0;
                    title = null;
                    logMessage("Impression push was invalid - ignoring message portion");
                }
            }

        } catch (Exception e) {
            // The exception propagates after the finally block returns the packet, so the observer
            // is not called.
            throw e;
        } finally {
            PUPUnMarshaller.returnPacket(pushPacket);
        }

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.impressionPushReceived(impressionId, titleLength, title);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(PUPPacket.IMPRESSION_PUSH);
        }
    }

    private void logMessage(String message) {
        this.logCommsMessage(this.getClass().getName(), message);
    }

    /**
     * Maps a packet type code to a readable name for a dropped-packet message; codes outside the
     * list become "invalid".
     */
    private void printPacketDropped(int type) throws BiNuException {
        String msg = "Comms processing disabled : ignored ";
        switch (type) {
            case PUPPacket.PAYLOAD:
                msg += "payload";
                break;
            case PUPPacket.GLYPH:
                msg += "glyph";
                break;
            case PUPPacket.DICTIONARY:
                msg += "dictionary";
                break;
            case PUPPacket.ARTIFACT:
                msg += "artifact";
                break;
            case PUPPacket.BACKSTACK:
                msg += "backStack";
                break;
            case PUPPacket.CONTROL:
                msg += "controlCommand";
                break;
            case PUPPacket.GEOMETRY:
                msg += "geometry";
                break;
            case PUPPacket.NAV_MAP:
                msg += "navMap";
                break;
            case PUPPacket.COMPONENT_START:
                msg += "componentStart";
                break;
            case PUPPacket.LOGIN_REPLY:
                msg += "loginReply";
                break;
            case PUPPacket.RESET_COMMAND:
                msg += "resetCommand";
                break;
            case PUPPacket.IMPRESSION_PUSH:
                msg += "impressionPush";
                break;
            case PUPPacket.PARAMETER_CMD:
                msg += "parameterCommand";
                break;
            case PUPPacket.STATISTIC_QUERY:
                msg += "statisticsQuery";
                break;
            case PUPPacket.COMPONENT_END:
                msg += "componentEnd";
                break;
            default:
                msg += "invalid";
                break;
        }
        msg += " packet";
    }
}
