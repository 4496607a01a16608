/*
 * Contract for playing a payload packet, with progress reported to an observer, and for stopping
 * playback.
 */
package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;

public interface IAudioEngine
{
	void play(PUPPayloadPacket aPayload, IAudioEngineObserver aObserver) throws BiNuException;

	void stop();
}
