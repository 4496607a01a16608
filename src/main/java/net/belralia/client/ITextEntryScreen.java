/*
 * Contract for a text-entry screen that reports whether it is shown, is notified when it is
 * displayed or dismissed, and returns an id; two view id constants are defined here.
 */
package net.belralia.client;

public interface ITextEntryScreen
{
	public static final int GENERAL_TEXT_ENTRY_VIEW_ID=3;
	
	public static final int LARGE_TEXT_ENTRY_VIEW_ID=4;

	public boolean isShown();

	public void onDismiss();

	public void onDisplay();

	public int getId();
}
