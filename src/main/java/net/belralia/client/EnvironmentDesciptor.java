/*
 * Holds device and configuration settings as public fields, alongside a fixed core version number.
 * The time zone is captured once, from the default at construction. Field initialisers run in
 * declaration order, so timeZone is set before timeZoneId and timeZoneOffset read it.
 */
package net.belralia.client;

import java.util.TimeZone;

public class EnvironmentDesciptor 
{
    public int versionMajor;
    public int versionMinor;
    public int versionBuild;
    
    public String startPageUrl;
    public String homePageUrl;
    public String startPageUrlFallback;
    public String homePageUrlFallback;
    public boolean useHTTPComms;
    public int commsPriority;
    public String commsSocketImpl;
    public String storageImpl;
    public int storagePriority;
    
    public String serverAddress;
    public int serverPort;
    public String platformIdentity;
    
    public String locale;
    public String audioEngineImpl;
    public String supportedAudioTypes;
    public String locationRetrieverImpl;

    public long deviceIdFromConfigFile;
    private TimeZone timeZone = TimeZone.getDefault();
    public String timeZoneId = timeZone.getID();
    /**
     * Raw offset from UTC in milliseconds, not counting daylight saving.
     */
    public int timeZoneOffset = timeZone.getRawOffset();
    
    public boolean supportsJPEG;
    public boolean supportsLocation;

    public boolean hasQWERTY;
    public boolean hasTouchScreen;
    public int screenWidth;
    public int screenHeight;
    
    public boolean sendStatus;
    
    private int coreVersionMajor = 1;
    private int coreVersionMinor = 1;
    private int coreVersionBuild = 2;
  
    public int getCoreMajorVersion()
    {
		return coreVersionMajor;
    }

    public int getCoreMinorVersion()
    {
		return coreVersionMinor;
    }

    public int getCoreBuildVersion()
    {
		return coreVersionBuild;
    }

    public String getVersionString()
    {
		// Built from the core fields only, giving "1.1.2", and independent of versionMajor,
		// versionMinor and versionBuild.
		return new StringBuffer(String.valueOf(coreVersionMajor)).append(".").append(coreVersionMinor).append(".").append(coreVersionBuild).toString();
    }
}
