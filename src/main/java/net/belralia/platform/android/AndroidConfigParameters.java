/*
 * Plain holder for the Android client's connection and splash-screen settings; callers fill the
 * public fields directly, and nothing here sets defaults or checks values.
 */
package net.belralia.platform.android;

public class AndroidConfigParameters	{
	public String serverAddress;
	public int serverPort;
	public String homePage;
	public String startPage;
	
	// Splash screen parameters
	
	public int splashBackgroundColour;
	public int splashTextColour;
	public String splashDescription1;
	public String splashDescription2;

	/**
	 * Builds one "Name = value" line per field, each ending in a newline; a null string field
	 * prints as "null".
	 */
	public String toString () {
		StringBuffer buff = new StringBuffer ();
		buff.append ("ServerAddress = ").append (serverAddress).append ("\n");
		buff.append ("ServerPort = ").append (serverPort).append ("\n");
		buff.append ("HomePage = ").append (homePage).append ("\n");
		buff.append ("StartPage = ").append (startPage).append ("\n");
		buff.append ("SplashBackgroundColour = ").append (splashBackgroundColour).append ("\n");
		buff.append ("SplashTextColour = ").append (splashTextColour).append ("\n");
		buff.append ("SplashDescription1 = ").append (splashDescription1).append ("\n");
		buff.append ("SplashDescription2 = ").append (splashDescription2).append ("\n");
		return buff.toString ();
	}
}
