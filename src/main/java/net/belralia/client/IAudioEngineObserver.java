/*
 * Observer type passed to IAudioEngine.play; it declares no methods.
 */
package net.belralia.client;

public interface IAudioEngineObserver
{
}
