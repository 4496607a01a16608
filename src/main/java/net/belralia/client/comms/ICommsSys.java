package net.belralia.client.comms;

import net.belralia.shared.BiNuException;

/**
 * Conforms to Interface class pattern for System
 */

public abstract interface ICommsSys
{
    // ---------------------------- I C O M M S  M E T H O D S Begin -----------
    public void startSystem() throws BiNuException;
    /**
     * Counterpart of startSystem; it declares no checked exception, so callers need no error
     * handling on shutdown.
     */
    public void stopSystem();
    public void completeSystemReset();
    /**
     * Takes the same action and reason codes that sendResetNotification carries to the server.
     */
    public void startSystemReset(int aResetAction, int aResetReason) throws BiNuException;
    public void tripReset();
    
    // Send packet methods.
    public void sendLogin(String aAcsHost, long aCDeviceId, long aLoadBalanceId, boolean aPreviouslyRegistered, int aDisplayWidth, int aDisplayHeight, int aCharsetCount, boolean aEncryptionEnabled, boolean doRestoreFactoryDefaults, int aMajorBinSeq, int aMinorBinSeq, int aBuildSeq, String aDefaultLanguage, int aTimeZoneOffset, long aLocalTime, String aPlatformId, String aDefaultPage, String aHomePage, boolean isHTTP, boolean allowCellTower, String aSupportedAudioTypes, long aLastLatitude, long aLastLongitude, boolean reTransmit) throws BiNuException;
    
    /**
     * Every send method takes a reTransmit flag that separates a first send from a repeat of the
     * same packet.
     */
    public void sendLogout(boolean reTransmit) throws BiNuException;
    public void sendStatus(int aStatusCode, long[] aStorageStatus, boolean reTransmit) throws BiNuException;
    public void sendParameter(int aParameterId, int aAmendmentCount, boolean reTransmit) throws BiNuException;
    
    /**
     * Each entry is an [event type, event time] pair, matching what
     * PEPMarshaller.marshalStatisticsSet expects.
     */
    public void sendStatistics(int[][] aEntries, boolean reTransmit) throws BiNuException;
    public void sendSizeChangedNotification(int aWidth, int aHeight, boolean aRetransmit) throws BiNuException;
    public void sendResetNotification(int aResetAction, int aResetReason, boolean reTransmit) throws BiNuException;
    public void sendNavigationNotification(int aToId, boolean aUserTriggered, boolean reTransmit) throws BiNuException;
    public void sendLocationInfo(double aLatitude, double aLongitude, boolean reTransmit) throws BiNuException;

    public void sendImpressionRequest(int aImpressionId, boolean reTransmit) throws BiNuException;
    /**
     * The four resource request methods share one shape: an impression id plus a list of 16-bit
     * ids.
     */
    public void sendGlyphRequests(int anImpressionId, short[] anIds, boolean reTransmit) throws BiNuException;
    public void sendDictionaryRequests(int anImpressionId, short[] anIds, boolean reTransmit) throws BiNuException;
    public void sendSegmentRequests(int anImpressionId, short[] anIds, boolean reTransmit) throws BiNuException;
    public void sendPayloadRequests(int anImpressionId, short[] anIds, boolean reTransmit) throws BiNuException;
    public void sendBackStackRequest(int anImpressionId, boolean reTransmit) throws BiNuException;

    public void sendTextEntrySubmission(int anImpressionId, boolean anActionKeyFlag, String[] aTextValues, boolean reTransmit) throws BiNuException;
    /**
     * The sequence number must echo the one from the PING request it answers.
     */
    public void sendPingReply(int sequenceNumber, boolean reTransmit) throws BiNuException;
}
