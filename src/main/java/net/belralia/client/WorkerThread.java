package net.belralia.client;

import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientStates;
import net.belralia.shared.ErrorCodes;

/**
 * The Controller's background worker: times page requests, inflates images
 * in the client's own format, asks the server for the parts a page lacks and
 * runs scheduled resets, all on its own thread.
 */
public class WorkerThread implements Runnable
{
	// the longest wait between two rounds of work
	private static final int PERIOD = 100;

	// the most images waiting for inflation at once
	private static final int INFLATION_QUEUE_SIZE = 10;

	// the controller to call back
	private Controller controller;

	// the source of the missing resource lists
	private ImpressionManager impressionManager;

	// the priority of the worker thread
	private int priority;

	// the running thread, null once asked to stop
	private volatile Thread workerThread;

	// the time a timed request expires, -1 when none is timed
	private long requestTimeoutTime;

	// the images waiting for inflation
	private Img[] inflationQueue;
	/**
	 * Slots 0 to inflationCount-1 hold queued images; the slots after them are null.
	 */
	private int inflationCount;

	// the reset waiting to run, action -1 when none
	private int resetAction;
	/**
	 * Only meaningful while resetAction is not -1.
	 */
	private int resetReason;

	// the request length returned by the impression manager
	private int[] requestLength;

	/**
	 * Construct the WorkerThread; nothing runs until start() is called.
	 * @param a_controller The controller.
	 * @param a_impressionManager The impression manager.
	 * @param a_priority The priority of the worker thread.
	 */
	public WorkerThread(Controller a_controller, ImpressionManager a_impressionManager, int a_priority)
	{
		controller = a_controller;
		impressionManager = a_impressionManager;
		priority = a_priority;
		requestTimeoutTime = -1;
		inflationQueue = new Img[INFLATION_QUEUE_SIZE];
		resetAction = -1;
		// Out parameter: each get...Requests call in requestMissingResources writes its count into
		// element 0.
		requestLength = new int[1];
	}

	/**
	 * Start a fresh worker thread unless one is running.
	 */
	public synchronized void start()
	{
		// After stop() this makes a new thread; the old one still ends, since it no longer matches
		// workerThread.
		if (workerThread == null)
		{
			workerThread = new Thread(this, AppParameters.WORKER_THREAD_NAME);
			workerThread.setPriority(priority);
			workerThread.start();
			logMessage("Worker thread started");
		}
	}

	/**
	 * Ask the worker thread to end, without waiting for it.
	 */
	public synchronized void stop()
	{
		// run() compares this field with its own thread, so clearing it ends the loop after the
		// current round; notifyAll cuts short a wait.
		workerThread = null;
		requestTimeoutTime = -1;
		notifyAll();
	}

	/**
	 * Time the request just sent for AppParameters.APPLICATION_TIMEOUT.
	 */
	public synchronized void startRequestTimeout()
	{
		requestTimeoutTime = System.currentTimeMillis() + AppParameters.APPLICATION_TIMEOUT;
	}

	/**
	 * The timed request has been answered or has failed.
	 */
	public synchronized void clearRequestTimeout()
	{
		requestTimeoutTime = -1;
	}

	/**
	 * Queue an image for inflation, once per image id.
	 * @throws BiNuException If the queue is full.
	 */
	public synchronized void addInflationRequest(int a_imageId, Img a_image) throws BiNuException
	{
		for (int i = 0; i < inflationCount; i++)
		{
			// A repeated id is dropped even when a different Img is given with it.
			if (inflationQueue[i].iId == a_imageId)
			{
				return;
			}
		}
		// At most 10 images wait at once; the 11th distinct id is refused.
		if (inflationCount == inflationQueue.length)
		{
			throw new BiNuException(ErrorCodes.ERROR_INFLATION_REQUEST_QUEUE_FULL);
		}
		inflationQueue[inflationCount++] = a_image;
		// Wakes the worker so that inflation need not wait out the 100 ms period.
		notifyAll();
	}

	/**
	 * Drop the inflation requests not yet started.
	 */
	public synchronized void resetInflationQueue()
	{
		for (int i = 0; i < inflationCount; i++)
		{
			inflationQueue[i] = null;
		}
		inflationCount = 0;
	}

	/**
	 * Run a reset of the systems on the worker thread.
	 */
	public synchronized void scheduleReset(int a_resetAction, int a_resetReason)
	{
		// A second call before the worker runs replaces the first; only the latest reset runs.
		resetAction = a_resetAction;
		resetReason = a_resetReason;
		notifyAll();
	}

	/**
	 * Run the worker thread.
	 */
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		while (workerThread == thisThread)
		{
			try
			{
				// A scheduled reset runs before this round's timeout check and inflation.
				runScheduledReset();
				checkRequestTimeout();
				inflateImages();

				// resources are only requested once the application is started
				if (Controller.getAppState() == ClientStates.APPLICATION_STARTED)
				{
					requestMissingResources();
				}

				synchronized (this)
				{
					// Checked again under the lock so that a stop, image or reset that arrives
					// during the round is not slept through; wait releases the lock for up to 100
					// ms.
					if (workerThread == thisThread && inflationCount == 0 && resetAction == -1)
					{
						wait(PERIOD);
					}
				}
			}
			catch (InterruptedException ie)
			{
				// ignored, the stop flag is checked again
			}
			catch (BiNuException be)
			{
				// Exceptions go to the controller and the loop goes on, so one failing round does
				// not end the thread.
				controller.handleException(be);
			}
			catch (Exception e)
			{
				controller.handleException(e);
			}
		}
		logMessage("Worker thread stopped");
	}

	private void runScheduledReset() throws BiNuException
	{
		int action;
		int reason;
		synchronized (this)
		{
			// Taken and cleared under the lock, then run outside it; a reset scheduled meanwhile
			// waits for the next round.
			action = resetAction;
			reason = resetReason;
			resetAction = -1;
		}
		if (action != -1)
		{
			controller.resetAllSystems(action, reason);
		}
	}

	private void checkRequestTimeout()
	{
		boolean expired = false;
		synchronized (this)
		{
			// Cleared before the callback so that one expiry is reported only once.
			if (requestTimeoutTime != -1 && System.currentTimeMillis() >= requestTimeoutTime)
			{
				requestTimeoutTime = -1;
				expired = true;
			}
		}
		if (expired)
		{
			logMessage("Request timed out");
			controller.requestTimeoutExpired();
		}
	}

	/**
	 * Inflate the queued images and hand them all to the controller, outside this lock.
	 */
	private void inflateImages()
	{
		Img[] images;
		synchronized (this)
		{
			if (inflationCount == 0)
			{
				return;
			}
			// Copied and emptied under the lock so that inflating does not block
			// addInflationRequest; images queued meanwhile go to the next round.
			images = new Img[inflationCount];
			System.arraycopy(inflationQueue, 0, images, 0, inflationCount);
			resetInflationQueue();
		}
		for (int i = 0; i < images.length; i++)
		{
			try
			{
				images[i].inflate();
			}
			catch (BiNuException be)
			{
				// A failed image is logged and still handed to the controller with the rest.
				logMessage("Failed to inflate image " + images[i].iId + " : " + be.getCode());
			}
		}
		controller.imageInflationCompleted(images);
	}

	private void requestMissingResources() throws BiNuException
	{
		short[] ids = impressionManager.getSegmentRequests(requestLength);
		// The ids are read only when the count is above zero.
		if (requestLength[0] > 0)
		{
			controller.requestSegments(requestLength[0], ids);
		}
		ids = impressionManager.getDictionaryRequests(requestLength);
		if (requestLength[0] > 0)
		{
			controller.requestDictionaries(requestLength[0], ids);
		}
		ids = impressionManager.getPayloadRequests(requestLength);
		if (requestLength[0] > 0)
		{
			controller.requestPayloads(requestLength[0], ids);
		}
		ids = impressionManager.getGlyphRequests(requestLength);
		if (requestLength[0] > 0)
		{
			controller.requestGlyphs(requestLength[0], ids);
		}
	}

	/**
	 * Logs a message.
	 * @param a_msg The message.
	 */
	private void logMessage(String a_msg)
	{
		Controller.logMessage(getClass().getName(), a_msg);
	}
}
