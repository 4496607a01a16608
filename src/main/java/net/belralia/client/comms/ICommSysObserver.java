/*
 * Receives what CommsSys produces: connection events from the socket, decoded content such as
 * glyphs, dictionaries, impressions, segments and payloads, server commands and queries, log lines
 * and errors. CommsSys calls the packet-driven methods from inside its synchronized receive path,
 * so each implementation runs while that lock is held and before the next packet is dispatched.
 */
package net.belralia.client.comms;

import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;

public interface ICommSysObserver {

    public void glyphReceived(PUPRawPacket packet) throws BiNuException;

    public void dictionaryReceived(PUPDictPacket packet) throws BiNuException;

    public void backStackReceived() throws BiNuException;

    /**
     * Arguments arrive in the order CommsSys reads them from the reply packet: iInt0 to iInt4,
     * then iLong0, then iInt5.
     */
    public void loginReplyReceived(int loginReplyResponseCode,
            int dawnLightCoreProtocolVersion,
            int binuClientMajorVersion,
            int binuClientMinorVersion,
            int binuClientBuildVersion,
            long deviceId,
            int initialImpressionId);

    public void resetAcknowledgementReceived() throws BiNuException;

    public void pingCommandReceived(int pingNumber) throws BiNuException;

    public void locationRequestReceived() throws BiNuException;

    public void logCommsMessage(String message);

    public void commsSysOutOfMemory(OutOfMemoryError error);

    /**
     * Which overload runs depends on the caller's static type; CommsSys wraps socket error codes
     * so they reach the BiNuException form.
     */
    public void commsExceptionRaised(BiNuException be);

    public void commsExceptionRaised(Exception e);

    public void resetCommandReceived(int resetAction) throws BiNuException;

    public void parameterQueryReceived(int parmID) throws BiNuException;

    public void newParameterValueReceived(int parmID, int parmVal) throws BiNuException;

    /**
     * When the pushed title fails validation, CommsSys passes a length of 0 and a null title.
     */
    public void impressionPushReceived(int impressionId,
            int titleLength,
            String title) throws BiNuException;

    public void statusRequestReceived() throws BiNuException;

    public void statisticQueryReceived(int statID) throws BiNuException;

    public void connectedToServer(int port, boolean connectedToFallbackPort);

    public void disconnectedFromServer();

    public void impressionReceived(Impression baseImpression) throws BiNuException;

    public void segmentReceived(SegmentBase segment) throws BiNuException;

    public void imageReceived(PUPPayloadPacket payloadPacket) throws BiNuException;

    public void textPayloadReceived(PUPPayloadPacket payloadPacket) throws BiNuException;

    public void audioPayloadReceived(PUPPayloadPacket payloadPacket) throws BiNuException;
}
