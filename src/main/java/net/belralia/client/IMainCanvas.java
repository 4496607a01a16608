/*
 * Contract for the main drawing surface. It is initialised with the controller, impression manager
 * and event mapper, and it is told about new impressions, inflated images, client state changes
 * and errors. It also shows and closes popup segments and exposes animation, reset, resume and
 * shutdown control.
 */
package net.belralia.client;

public interface IMainCanvas 
{
    // Public
    // ------

	public void initialise(Controller aController, ImpressionManager anImpMgr, EventMapper aMapper);
	
    public void tripReset();
    
    public void resetComplete();	

	public void reset() throws Exception,OutOfMemoryError;
	
	public void startAnimation();
	
	public void stopAnimation();
	
	public void resume();

	public void updateScreen();
	
	public void shutDown();
	

	public int getWidth();
	public int getHeight();

	
    public boolean isVisible();
    
    // Model update
    
    public void onNewImpression(Impression aImpression);
    public void imageInflationCompleted(Img[] anImages);

    public void onClientStateChanged(String aMessage);
    
    public void onErrorCondition(String aMessage, boolean anIncludeExitButton);
    
    // Logical view
    
    public void openPopUp(SegmentBase aPopUpSegment);
    public void closePopUp();
}
