/*
 * Declares record ids, store constants and bookkeeping fields, but its methods touch only
 * lastStatsSent: onStatisticsSent sets it and haveSentLastStats reads it.
 */
package net.belralia.platform.android;

import java.util.Date;

import net.belralia.client.ByteArrayReadWriter;

public class MetaStoreManager 
{
   private static final int MAIN_RECORD_ID = 1;
	
   private static final int PARAM_RECORD_ID = 2;
	   
   private static final int STATS_RECORD_ID = 3;
	
	private static final int INITIAL_STORE_MAGIC_NUMBER = 28031972;		
	private static final int STORE_MAGIC_NUMBER = 65536 ;	
	

	private String version ;
	private int receivedGlyphCount ;
	private int persistedGlyphCount ;
	
	
	private boolean payloadStoreDeleted ;

	private boolean sessionStoreDeleted ;
	
	private int lastState;
	
	private int reservedInt1 ;
	private int reservedInt2 ;
	private boolean reservedBool1 ;
	private boolean reservedBool2 ;
	
	
	private long deviceId;

	private Date lastLogin;
	
	private boolean lastSessionFirstRenderAchieved;
 

	
	private long deviceIdFromConfigFile;
	
	private ByteArrayReadWriter readWriter ;

	private byte[] dataBuffer;
	

	
	/**
	 * Volatile so that a value set by onStatisticsSent on one thread is seen by haveSentLastStats
	 * on another; once set, nothing in this class clears it.
	 */
	private volatile boolean lastStatsSent;

	public boolean haveSentLastStats()
	{
		return lastStatsSent;
	}
	
	public void onStatisticsSent()
	{
		lastStatsSent = true;
	}
	
	
	
}
