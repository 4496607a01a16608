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
    public void sendLogin(String aHost, long aDeviceId, long aLoadBalanceId, boolean aSessionStoreDeleted, int aDisplayWidth, int aDisplayHeight, int aGlyphCount, boolean aSupportsJPEG, boolean aFirstRenderPending, int aMajorVersion, int aMinorVersion, int aBuildVersion, String aTimeZoneId, int aTimeZoneOffset, long aLocalTime, String aPlatformId, String aHomePageUrl, String aStartPageUrl, boolean aSupportsLocation, boolean aClientIsReconnecting, String aSupportedAudioTypes, long aLastLatitude, long aLastLongitude, boolean useHTTP) throws BiNuException;
    
    /**
     * Every send method takes a useHTTP flag, which the Transmitter leaves unused.
     */
    public void sendLogout(boolean useHTTP) throws BiNuException;
    public void sendStatus(int aStatusCode, long[] aStorageStatus, boolean useHTTP) throws BiNuException;
    public void sendParameter(int aParameterId, int aParameterValue, boolean useHTTP) throws BiNuException;
    
    /**
     * Each entry is a [statistic id, value] pair, matching what
     * PEPMarshaller.marshalStatisticsSet expects.
     */
    public void sendStatistics(int[][] aEntries, boolean useHTTP) throws BiNuException;
    public void sendSizeChangedNotification(int aWidth, int aHeight, boolean useHTTP) throws BiNuException;
    public void sendResetNotification(int aResetAction, int aResetReason, boolean useHTTP) throws BiNuException;
    public void sendNavigationNotification(int anImpressionId, boolean aNavigatingBack, boolean useHTTP) throws BiNuException;
    public void sendLocationInfo(double aLatitude, double aLongitude, boolean useHTTP) throws BiNuException;

    public void sendImpressionRequest(int aImpressionId, boolean useHTTP) throws BiNuException;
    /**
     * The four resource request methods share one shape: a count plus a list of 16-bit ids.
     */
    public void sendGlyphRequests(int aCount, short[] anIds, boolean useHTTP) throws BiNuException;
    public void sendDictionaryRequests(int aCount, short[] anIds, boolean useHTTP) throws BiNuException;
    public void sendSegmentRequests(int aCount, short[] anIds, boolean useHTTP) throws BiNuException;
    public void sendPayloadRequests(int aCount, short[] anIds, boolean useHTTP) throws BiNuException;
    public void sendBackStackRequest(int anImpressionId, boolean useHTTP) throws BiNuException;

    public void sendTextEntrySubmission(int anImpressionId, boolean anActionKeyFlag, String[] aTextValues, boolean useHTTP) throws BiNuException;
    /**
     * The sequence number must echo the one from the PING request it answers.
     */
    public void sendPingReply(int sequenceNumber, boolean useHTTP) throws BiNuException;
}
