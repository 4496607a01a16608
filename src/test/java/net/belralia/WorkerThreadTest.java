package net.belralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.belralia.client.Img;
import net.belralia.client.WorkerThread;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;
import org.junit.Test;

/** The worker's inflation queue: once per image, refused when full, emptied by a new page. */
public class WorkerThreadTest {
	/**
	 * An image whose packet sets only iId; no other field is filled in.
	 */
	private static Img image(int id) {
		PUPPayloadPacket packet = new PUPPayloadPacket();
		packet.iId = id;
		return new Img(packet);
	}

	@Test
	public void inflationRequestsAreKeptOncePerImageAndRefusedWhenFull() throws Exception {
		// Only the queue methods are called here, so the constructor gets null for both of its
		// first two arguments.
		WorkerThread worker = new WorkerThread(null, null, Thread.NORM_PRIORITY);
		// Each of ten distinct ids is added twice. The eleventh id is still refused, so a repeated
		// id takes no extra place and the queue holds ten.
		for (int id = 1; id <= 10; id++) {
			worker.addInflationRequest(id, image(id));
			// the renderer asks again on every frame until it has the image
			worker.addInflationRequest(id, image(id));
		}
		try {
			worker.addInflationRequest(11, image(11));
			fail("a full queue takes no more");
		} catch (BiNuException e) {
			assertEquals(ErrorCodes.ERROR_INFLATION_REQUEST_QUEUE_FULL, e.getCode());
		}
		worker.resetInflationQueue();
		// The id that was refused before the reset is accepted after it.
		worker.addInflationRequest(11, image(11));
	}
}
