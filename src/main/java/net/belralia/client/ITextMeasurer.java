/*
 * Returns the rendered width of a string, for use in layout.
 */
package net.belralia.client;

public interface ITextMeasurer 
{
	public int getTextWidth(String aStr);
}
