/*
 * Requests a location; the result or the error is delivered to the observer passed in.
 */
package net.belralia.client;

public interface ILocationRetriever
{		
	public void getLocation(ILocationRetrieverObserver aObserver);
    
}
