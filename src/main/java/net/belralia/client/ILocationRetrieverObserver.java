/*
 * Receives from an ILocationRetriever either a latitude and longitude pair or an error code with
 * an explanation.
 */
package net.belralia.client;

import net.belralia.shared.BiNuException;

public interface ILocationRetrieverObserver 
{
	public void onLocationRetrieved(double aLatitude, double aLongitude) throws BiNuException;
	
	public void onLocationRetrievalError(int anErrorCode, String anExplanation);
}
