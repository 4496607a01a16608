package net.belralia.client;

/**
 * The class to keep an eye on biNu client activity and call back
 * controller if client is inactive for too long.
 */
public class InactivityTimer implements Runnable
{
	// timer period
	private static final int PERIOD = 2000;

	// the timer thread
	private Thread timerThread;

	// the timeout period in milli seconds
	private int timeOutMilliSecs;

	// the controller to call back
	private Controller controller;

	// the stop flag
	private volatile boolean stopped;

	// the start time
	private long startTime;

	// the last inactivity alert time
	private long lastInactiveAlertTime;

	/**
	 * Construct the InactivityTimer and set initial values
	 * @param a_timeout_milli The timeout in milli seconds.
	 * @param a_controller The controller.
	 */
	public InactivityTimer(int a_timeout_milli, Controller a_controller)
	{
		timeOutMilliSecs = a_timeout_milli;
		controller = a_controller;
		// The timer begins stopped, so the first start() creates the thread.
		stopped = true;
		startTime = -1;

		// init the alert time
		lastInactiveAlertTime = -1;
	}

	/**
	 * Start a timer looking for activity from the biNu stream
	 */
	public synchronized void start()
	{
		if (stopped)
		{
			startTime = System.currentTimeMillis();

			// reset the alert time
			lastInactiveAlertTime = -1;

			// make sure the last activity time is not set
			Statistics.lastActivityTime = -1;

			stopped = false;

			// start the thread as it was not running
			timerThread = new Thread(this, "Inactivity");
			timerThread.setPriority(4);
			timerThread.start();
			logMessage("Inactivity thread started");
		}
	}

	/**
	 * Stop the currently running Inactivity timer
	 */
	public synchronized void stop()
	{
		// Setting the flag before the join lets run() leave its loop. The join can take up to one
		// PERIOD of 2000 ms while the thread sleeps.
		stopped = true;
		try
		{
			if (timerThread != null)
				timerThread.join();
			logMessage("Inactivity thread stopped ok");
		}
		catch(InterruptedException ie)
		{
			ie.printStackTrace();
			Thread.currentThread().interrupt();
		}
		finally
		{
			timerThread = null;
		}
		startTime = -1;
	}

	/**
	 * Run the inactivity thread.
	 */
	public void run()
	{
		long currTime;
		while (!stopped)
		{
			try
			{
				currTime = System.currentTimeMillis();

				// check last activity timer
				boolean timedOut = checkActivityTimeout(currTime);

				if (timedOut)
				{
					// The thread clears its own state before the callback, so the controller can
					// call start() again. After a timeout the thread ends and no longer watches.
					timerThread = null;
					stopped = true;
					controller.onInactivityExpired();
					break;
				}

				// no activity so sleep for a period
				Thread.sleep(PERIOD);
			}
			catch (InterruptedException naex)
			{
				// ignored, the stop flag is checked again
			}
		}
	}

	/**
	 * Returns true at most once after each start(). Once lastInactiveAlertTime is set, every later
	 * check returns false. Only the timer thread calls it, and it takes no lock: stop() holds the
	 * lock while it joins that thread.
	 */
	private boolean checkActivityTimeout(long currTime)
	{
		boolean activityTimeout = false;

		// find the comp time
		long compTime = -1;
		// if inactivity alert not set then keep checking
		boolean keepCheckingInactivityAlert = true;

		// check last active timeout
		if (lastInactiveAlertTime != -1)
		{
			// we have had last active timeout so dont care about last activity from client
			keepCheckingInactivityAlert = false;
		}

		// if we are keeping on checking for inactivity timeout
		if (keepCheckingInactivityAlert)
		{
			// get the latest time the client did something
			compTime = Statistics.lastActivityTime;

			// if no last activity time then use start time
			if (compTime == -1)
			{
				if (lastInactiveAlertTime > startTime)
				{
					// no last activity time yet so use the inactivity alert time
					compTime = lastInactiveAlertTime;
				}
				else
				{
					compTime = startTime;
				}
			}

			// we now have our last activity time to compare with curr time
			long deltaTime = currTime - compTime;
			// The check runs only every PERIOD, so a timeout can be noticed up to about 2000 ms
			// after it passes.
			if (deltaTime > timeOutMilliSecs)
			{
				// inactivity alert/timeout
				activityTimeout = true;

				// record the alert time to start the timer again
				lastInactiveAlertTime = currTime;
			}
		}
		return activityTimeout;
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
