/*
 * Callbacks a storage system uses to report log text, its own and each store's initialisation,
 * exceptions of either kind, and running out of memory.
 */
package net.belralia.client.caching;

import net.belralia.shared.BiNuException;

public interface IStorageSysObserver {

	public void logStorageMessage(String aMsg);
	
	public void storageSysInitialised();
	
	public void sessionStoreInitialised();
	
	public void mainStoreInitialised();
	
	public void payloadStoreInitialised();
	
	public void storageExceptionRaised(Exception ex);
	
	public void storageExceptionRaised(BiNuException ex);
	
	public void storageSysOutOfMemory(OutOfMemoryError err);
}
