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

/**
 * Owns the socket and transmitter, feeds received bytes through PacketQueue and dispatches each
 * packet by its type code. Only RUNNING lets inbound traffic through; RESETTING and SHUTTING_DOWN
 * drop or ignore it, and SHUTTING_DOWN also stops byte processing.
 */
public class CommsSys implements ICommsSys {

    private static final int IDLE = 0;
    private static final int RESETTING = 2;
    private static final int RUNNING = 1;
    private static final int SHUTTING_DOWN = 3;
    private ICommsSocket socket;
    private Transmitter transmitter;
    private String host;
    private int port;
    private int threadPriority;
    private String socketClassName;
    private ICommSysObserver observer;
    /**
     * Volatile because socket and transmitter threads read it while tripReset and
     * completeSystemReset write it without holding the lock.
     */
    volatile private int state;
    private StreamAssembler assembler;

    public CommsSys(String host, int port, int threadPriority, String socketClassName,
            ICommSysObserver observer) {
        this.host = host;
        this.port = port;
        this.threadPriority = threadPriority;
        this.socketClassName = socketClassName;
        this.observer = observer;
        this.state = IDLE;
        // The assembler calls back into this object for finished impressions, segments and
        // payloads, which are then passed on to the observer.
        this.assembler = new StreamAssembler(this);
    }

    public void onSocketConnect(int port, boolean connectedToFallbackPort) {
        observer.connectedToServer(port, connectedToFallbackPort);
    }

    public void onSocketError(int errorCode) {
        observer.commsExceptionRaised(new BiNuException(errorCode));
    }

    public void onSocketDisconnect() {
        observer.disconnectedFromServer();
    }

    /**
     * Synchronized so reads from the socket thread never interleave with processBytes; both share
     * the static PacketQueue and the assembler. Every failure goes to the observer, so nothing is
     * thrown back into the socket thread.
     */
    public synchronized void onSocketReceive(byte[] buffer, int bytesRead) {
        try {
            if (this.state != CommsSys.SHUTTING_DOWN) {

                // Counted before processing, so bytes are tallied even if parsing then throws.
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
     * Same as onSocketReceive but without updating the read statistics.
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

    public void handleOutOfMemory(OutOfMemoryError error) {
        this.observer.commsSysOutOfMemory(error);
    }

    public void handleException(BiNuException be) {
        this.observer.commsExceptionRaised(be);
    }

    public void handleException(Exception e) {
        this.observer.commsExceptionRaised(e);
    }

    public boolean isShuttingDown() {
        return this.state == CommsSys.SHUTTING_DOWN;
    }

    public void logCommsMessage(String className, String message) {

        // Output has the form "<thread> <simple class name> - <message>". A name with no dot gives
        // lastIndexOf of -1, so substring(0) keeps the whole name.
        StringBuffer logMessage = new StringBuffer(Thread.currentThread().getName());
        logMessage.append(" ");
        logMessage.append(className.substring(className.lastIndexOf('.') + 1));
        logMessage.append(" - ");
        logMessage.append(message);

        this.observer.logCommsMessage(logMessage.toString());
    }

    /**
     * Restarts from scratch: queued bytes and partial assemblies are cleared before any old socket
     * or transmitter is replaced. Failures are reported to the observer rather than thrown.
     */
    public synchronized void startSystem() throws BiNuException {
        PacketQueue.reset();
        this.assembler.reset();
        try {
            if (socket != null) {
                socket.stop();
                socket = null;
            }
            try {
                // The socket implementation is picked by name at run time and must have a public
                // no-argument constructor.
                Class<?> clazz = Class.forName(this.socketClassName);
                socket = (ICommsSocket) clazz.newInstance();
            } catch (ClassNotFoundException cnfe) {
                throw new BiNuException(-17);
            } catch (Exception e) {
                throw new BiNuException(-18);
            }
            // Initialise must run before the transmitter is built around the socket and before
            // connect.
            socket.initialise(this, this.host, this.port, this.threadPriority);
            if (transmitter != null) {
                transmitter.stop();
                transmitter = null;
            }
            transmitter = new Transmitter(this, socket);
            // Set to RUNNING before connect, so packets arriving right after the connection are
            // not dropped.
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
     * SHUTTING_DOWN is set first, so bytes still arriving during the stop are skipped rather than
     * processed.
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
     * Not synchronized, so it can switch the state while a read holds the lock; packets still
     * being dispatched then fail their RUNNING checks.
     */
    public void tripReset() {
        // put ourselves into reset mode - no packets will get processed
        this.state = CommsSys.RESETTING;
    }

    /**
     * Does nothing unless tripReset was called first. The state stays RESETTING until
     * completeSystemReset, so packets keep being dropped in between.
     */
    public synchronized void startSystemReset(int resetAction, int resetReason) throws BiNuException {
        if (this.state == CommsSys.RESETTING) {
            this.logMessage("Reset starting...");
            this.assembler.reset();
            // Assumes startSystem has already created the transmitter.
            this.transmitter.clearSendQueue();
            this.logMessage("Reset done");
        }
    }

    public void completeSystemReset() {
        this.state = CommsSys.RUNNING;
        this.logMessage("Reset complete");
    }

    public void sendLogin(String host, long deviceID,
            long loadBalanceId, boolean sessionHasReset,
            int displayWidth, int displayHeight, int glyphCount,
            boolean _JPEGSupported, boolean errorFlag,
            int major, int minor,
            int build, String timeZoneId,
            int timeZoneOffset, long localTime,
            String platformIdentifier, String homePageUrl,
            String startPageUrl, boolean supportsLocation,
            boolean clientIsReconnecting, String supportedAudioTypes,
            long lastKnownLatitude, long lastKnownLongitude, boolean useHTTP) throws BiNuException {
        this.transmitter.login(host, deviceID,
                loadBalanceId,
                sessionHasReset,
                displayWidth, displayHeight, glyphCount,
                _JPEGSupported, errorFlag,
                major, minor, build,
                timeZoneId, timeZoneOffset, localTime,
                platformIdentifier, homePageUrl, startPageUrl,
                supportsLocation, clientIsReconnecting,
                supportedAudioTypes, lastKnownLatitude, lastKnownLongitude, useHTTP);
    }

    /**
     * Skipped while IDLE because startSystem has not yet created a transmitter.
     */
    public void sendLogout(boolean useHTTP) throws BiNuException {
        if (this.state != CommsSys.IDLE) {
            this.transmitter.logout(useHTTP);
        }
    }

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

    private synchronized void _processBytes(byte[] buffer, int bytesRead) throws BiNuException, OutOfMemoryError, Exception {
        PUPPacket packet;
        // Bytes are always queued, even while resetting, so the stream framing stays in step; only
        // the dispatched packets get dropped.
        PacketQueue.addBytes(buffer, bytesRead);
        if (this.state != CommsSys.RESETTING) {
            Utilities.checkForOOM();
        }
        // One read may hold several whole packets or none; a partial packet stays queued until
        // more bytes arrive.
        while ((packet = PacketQueue.getPacket()) != null) {
            Statistics.numberPacketsReceived++;
            processPacket(packet);
        }
    }

    private void processPacket(PUPPacket packet) throws BiNuException, OutOfMemoryError, Exception {
        int packetType = packet.iTypeCode;
        // Each type code must match the packet subclass being cast to. An unknown code throws
        // -220, which stops the rest of this read.
        switch (packetType) {
            case 0:
                payloadPacketReceived((PUPPayloadPacket) packet);
                break;

            case 1:
                glyphReceived((PUPRawPacket) packet);
                break;

            case 2:
                dictionaryReceived((PUPDictPacket) packet);
                break;

            case 3:
                segmentArtifactReceived((PUPRawPacket) packet);
                break;

            case 4:
                backStackReceived();
                break;

            case 5:
                controlCommandReceived((PUPCommsPacket) packet);
                break;

            case 6:
                geometryDefinitionReceived((PUPRawPacket) packet);
                break;

            case 7:
                navMapReceived((PUPRawPacket) packet);
                break;

            case 8:
                componentStartReceived((PUPRawPacket) packet);
                break;


            case 9:
                loginReplyReceived((PUPCommsPacket) packet);
                break;

            case 10:
                resetPacketReceived((PUPCommsPacket) packet);
                break;

            case 11:
                impressionPushReceived((PUPCommsPacket) packet);
                break;

            case 12:
                parameterCommandReceived((PUPCommsPacket) packet);
                break;

            case 14:
                statisticCommandReceived((PUPCommsPacket) packet);
                break;

            case 15:
                componentEndReceived((PUPCommsPacket) packet);
                break;

            default:
                throw new BiNuException(-220);
        }
    }

    private void navMapReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.navMapReceived(rawPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(7);
        }
    }

    private void geometryDefinitionReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.geometryDefinitionReceived(rawPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(6);
        }
    }

    private void segmentArtifactReceived(PUPRawPacket segDefPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.segmentArtifactReceived(segDefPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(3);
        }
    }

    private void dictionaryReceived(PUPDictPacket packet) throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.dictionaryReceived(packet);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(2);
        }
    }

    private void glyphReceived(PUPRawPacket packet) throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.glyphReceived(packet);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(1);
        }
    }

    private void payloadPacketReceived(PUPPayloadPacket payloadPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            this.assembler.payloadPacketReceived(payloadPacket);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(0);
        }
    }

    private void backStackReceived() throws BiNuException {
        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.backStackReceived();
        } // traffic in other states is just dropped
        else {
            printPacketDropped(4);
        }
    }

    private void componentStartReceived(PUPRawPacket rawPacket) throws BiNuException {
        // ok to go ahead with assembler
        if (this.state == CommsSys.RUNNING) {
            // Subtype 0 starts an impression and 1 to 7 start segments; anything else throws -221.
            switch (rawPacket.iSubType) {
                case 0:
                    this.assembler.impressionStarted(rawPacket);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    this.assembler.segmentStarted(rawPacket);
                    break;

                default:
                    throw new BiNuException(-221);
            }
        } // traffic in other states is just dropped
        else {
            printPacketDropped(8);
        }
    }

    private void componentEndReceived(PUPCommsPacket packet) throws BiNuException {
        // The packet goes back to the unmarshaller on every path, including the throw for an
        // unknown type.
        try {
            // ok to go ahead with assembler
            if (this.state == CommsSys.RUNNING) {
                int type = packet.iInt0;

                switch (type) {

                    case 0: {
                        int impressionId = packet.iInt1;
                        int flags = packet.iInt2;
                        this.assembler.impressionCompleted(impressionId, flags);
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        int segmentId = packet.iInt1;

                        this.assembler.segmentCompleted(segmentId);
                        break;
                    }

                    default:
                        throw new BiNuException(-222);
                }
            } // traffic in other states is just dropped
            else {
                printPacketDropped(15);
            }
        } catch (OutOfMemoryError oom) {
            throw oom;
        } finally {
            // The fields have already been read. After this point the packet must not be touched,
            // since it may be reused.
            PUPUnMarshaller.returnPacket(packet);
        }
    }

    private void loginReplyReceived(PUPCommsPacket packet) throws BiNuException {
        int packetError = packet.iInt0;
        int coreProto = packet.iInt1;
        int major = packet.iInt2;
        int minor = packet.iInt3;
        int build = packet.iInt4;
        long deviceId = packet.iLong0;
        int impressionId = packet.iInt5;

        // Fields are copied out before the packet is returned, because the returned object may be
        // reused.
        PUPUnMarshaller.returnPacket(packet);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.loginReplyReceived(packetError, coreProto, major,
                    minor, build, deviceId, impressionId);
        } // no else, traffic in other states is just ignored
    }

    private void controlCommandReceived(PUPCommsPacket packet) throws BiNuException {
        int cmd = packet.iSubType;
        int parm = packet.iInt0;

        PUPUnMarshaller.returnPacket(packet);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            switch (cmd) {
                case 0:
                    int pingNumber = parm;
                    this.observer.pingCommandReceived(pingNumber);
                    break;
                case 1:
                    this.observer.locationRequestReceived();
                    break;

                case 2:
                    this.observer.statusRequestReceived();
                    break;

                default:
                    throw new BiNuException(-224);
            }
        } // no else, traffic in other states is just ignored
    }

    private void resetPacketReceived(PUPCommsPacket packet) throws BiNuException {
        boolean isCommand = packet.iBool0;
        int resetAction = packet.iInt0;

        PUPUnMarshaller.returnPacket(packet);

        // Acknowledgements are passed on in any state, so a reset in progress can still see its
        // acknowledgement.
        if (!isCommand) {
            this.observer.resetAcknowledgementReceived();
        }
        else if (this.state == CommsSys.RUNNING) {
            // ok to go straight to the observer
            this.observer.resetCommandReceived(resetAction);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(10);
        }
    }

    private void parameterCommandReceived(PUPCommsPacket cmdPkt) throws BiNuException {
        int commandType = cmdPkt.iInt0;
        int parmID = cmdPkt.iInt1;
        // The value comes from iInt3; iInt2 is not read.
        int parmVal = cmdPkt.iInt3;

        PUPUnMarshaller.returnPacket(cmdPkt);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            switch (commandType) {
                case 0:
                    this.observer.newParameterValueReceived(parmID, parmVal);
                    break;

                case 1:
                    this.observer.parameterQueryReceived(parmID);
                    break;

                default:
                    throw new BiNuException(-225);
            }
        } // traffic in other states is just dropped
        else {
            printPacketDropped(12);
        }
    }

    private void statisticCommandReceived(PUPCommsPacket cmdPkt) throws BiNuException {
        int statID = cmdPkt.iInt0;

        PUPUnMarshaller.returnPacket(cmdPkt);

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.statisticQueryReceived(statID);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(14);
        }
    }

    private void impressionPushReceived(PUPCommsPacket pushPacket) throws BiNuException, Exception {
        int impressionId = pushPacket.iInt0;
        int titleLength = pushPacket.iInt1;

        String title = null;
        try {
            // A positive length with no usable string is logged and reduced to length 0 with a
            // null title, so the push is still delivered without its message.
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
            throw e;
        } finally {
            // The packet is returned before the observer runs, so only the copied values are
            // passed on.
            PUPUnMarshaller.returnPacket(pushPacket);
        }

        // this one can go straight to the observer
        if (this.state == CommsSys.RUNNING) {
            this.observer.impressionPushReceived(impressionId, titleLength, title);
        } // traffic in other states is just dropped
        else {
            printPacketDropped(11);
        }
    }

    private void logMessage(String message) {
        this.logCommsMessage(this.getClass().getName(), message);
    }

    /**
     * Type numbers follow processPacket's type codes. The message is built but never used after
     * this point.
     */
    private void printPacketDropped(int type) throws BiNuException {
        String msg = "Comms processing disabled : ignored ";
        switch (type) {
            case 0:
                msg += "payload";
                break;
            case 1:
                msg += "glyph";
                break;
            case 2:
                msg += "dictionary";
                break;
            case 3:
                msg += "artifact";
                break;
            case 4:
                msg += "backStack";
                break;
            case 5:
                msg += "controlCommand";
                break;
            case 6:
                msg += "geometry";
                break;
            case 7:
                msg += "navMap";
                break;
            case 8:
                msg += "componentStart";
                break;
            case 9:
                msg += "loginReply";
                break;
            case 10:
                msg += "resetCommand";
                break;
            case 11:
                msg += "impressionPush";
                break;
            case 12:
                msg += "parameterCommand";
                break;
            case 14:
                msg += "statisticsQuery";
                break;
            case 15:
                msg += "componentEnd";
                break;
            default:
                msg += "invalid";
                break;
        }
        msg += " packet";
    }
}
