/*
 * Contract for the platform services the shared client calls: popups, the browser, error messages,
 * text entry, key translation, environment setup, version and message strings, and lifecycle
 * notices.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;

public interface IPlatformController
{
	public void openPopUp(SegmentBase aPopUpSegment);

	public void closePopUp();
	
	public void setControllerDelegator(Controller aController);
	
	/**
	 * EventMapper calls this with aPromptIfDelayed set to true when it opens an encoded
	 * external-application link.
	 */
	public void openBrowser(String aUrlStr, boolean aPromptIfDelayed);

	public void showErrorMessage(String aTitle, String aMessage);

	public void showMainCanvas();

	public void onImpressionPush(int anImpressionId, String aMessage) throws BiNuException;

	public String getDescriptionLine1();

	public String getDescriptionLine2();
	
	public void resetComplete();
	
	public void tripReset();
	
	public void onOutOfDateClientDetected(long aDeviceId) throws BiNuException;
	
	public void onDataConnectionRefused();
	
	public boolean supportsInactivation();
	
	public void platformStarted(int anInitialImpressionId);
	
	public void platformShutDown();
	
	public EnvironmentDesciptor setupEnvironment(int aCommsPriority, int aStoragePriority);
	
	public String getVersion();
	
	public String getMessage(int key);
	
	public boolean showTextEntry(int anImpressionId,TextEntrySegment aSegment);
	
	/**
	 * EventMapper.mapKey passes platform key codes through this to get the application key codes
	 * used for keymap lookup.
	 */
	public int toApplicationKey(int aPlatformKey);
	
	public void logMessage(String aMessage);
	
}
