/*
 * Runs a TCP connection to the host and port given to initialise, which must come before connect.
 * The connect call starts a background thread that opens the socket, moving the state from
 * CONNECTING to CONNECTED. That thread then loops reading bytes and hands each chunk to CommsSys.
 * Callers send through transmit on their own thread, while _reset closes everything and sets
 * DISCONNECTED. Because each connect starts a fresh thread and run keeps looping only while it is
 * the current iThread, a replaced thread drops out of its loop.
 */
package net.belralia.platform.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

public class CommsSocket implements Runnable, ICommsSocket {
	
	private static final int
		IDLE             =  0,
	    DISCONNECTED     =  1,
	    CONNECTING       =  2,
	    CONNECTED        =  3;
	
    /**
     * Marks the single live reader thread; run compares itself against this on every pass and on
     * errors.
     */
    private volatile Thread iThread;
	private Socket socket;
	private InputStream inStream;
	private OutputStream outStream;
	private String host;
	private int port;
	private int threadPriority;
	private volatile boolean stopped;
	private CommsSys commsSys;
	/**
	 * Volatile because the reader thread writes it while caller threads read it through
	 * isConnected.
	 */
	private volatile int socketState;
	
	public void initialise(CommsSys ctrl, String _host, int _port, int _threadPriority)	{
		commsSys = ctrl;
		host = _host;
		port = _port;
		// Starting as stopped means no reader loop runs until connect clears this.
		stopped = true;
		socketState = IDLE;
		threadPriority = _threadPriority;
	}
	
	public boolean isConnected () {
		return socketState == CONNECTED;
	}
	
	/**
	 * Unlike shutDown, this closes the socket without calling onSocketDisconnect.
	 */
	public synchronized void stop () {
		_reset ();
	}
	
	public void connect () {
		logMessage ("connecting");
		
		// While CONNECTING this still starts another thread, and the older one then sees iThread
		// changed and stops.
		if (!isConnected ()) {
			stopped = false;
			socketState = CONNECTING;
			iThread = new Thread (this, "CommsThread");
			iThread.setPriority (threadPriority);
			iThread.start ();
		}
	}
	
	/**
	 * Loops until stopped is set or a later connect has started another thread, and leaves at once
	 * once CommsSys reports a shutdown.
	 */
	public void run () {
		while (!stopped && iThread == Thread.currentThread ())	{
			if (!commsSys.isShuttingDown ()) {
				int readAvail;
				
				switch (socketState) {
				case IDLE :
				case DISCONNECTED :
					Thread.yield ();
					break;
					
				case CONNECTING :
					try {
						// The blocking open happens outside the lock, so stop and transmit are not
						// held up meanwhile.
						Socket opened = new Socket ( host, port );
						synchronized (this) {
							// A stop while the socket was opening leaves nobody to read it
							if (stopped || iThread != Thread.currentThread ()) {
								opened.close ();
								// This leaves only the switch; the loop test then fails and the
								// thread ends.
								break;
							}
							this.socket = opened;
							this.outStream = socket.getOutputStream();
							this.inStream = socket.getInputStream();
							socketState = CONNECTED;
						}
						int szRxBuf = socket.getReceiveBufferSize ();
						int szTxBuf = socket.getSendBufferSize ();
						logMessage ("Rx Buf Sz = " + szRxBuf + " Tx Buf Sz = " + szTxBuf);
						// Called outside the lock, after the streams and CONNECTED state are in
						// place.
						commsSys.onSocketConnect (port, false);
					} catch ( IOException e ) {
						handleException (ErrorCodes.ERROR_SOCKET_CONNECT);
					}
					Thread.yield ();
					break;
					
				case CONNECTED :
					int BUF_LEN = 2144;

					try {
						byte buf[] = new byte[BUF_LEN];
						
						readAvail = inStream.available ();
						
						int nRead;
						
						// With 5000 bytes waiting, one read takes at most 2144; with 10 waiting,
						// it takes 10.
						if ( readAvail > 0 )
							// There is already some data available to read so grab as much
							// as possible now
							nRead = inStream.read ( buf, 0, Math.min (readAvail, BUF_LEN ) );
						else
							// Read a single byte - if no data is ready
							// then the thread is blocked
							nRead = inStream.read ( buf, 0, 1 );

						// End of stream becomes a BiNuException so the catch below reports it
						// through handleException, which resets and calls onSocketError.
						if ( nRead == -1 ) {
							logMessage ("\n*** No data available - EOS detected ***");
							throw new BiNuException (ErrorCodes.ERROR_SOCKET_END_OF_STREAM_DETECTED);
						}
						else
							commsSys.onSocketReceive (buf, nRead);
					}	catch ( IOException e ) {
						// A read that fails after stop has closed the streams counts as -206,
						// which is dropped quietly instead of being reported as an error, also
						// when a new connect has already started another thread.
						if (stopped || iThread != Thread.currentThread ())
							handleException (ErrorCodes.ERROR_SOCKET_INTERRUPTED);
						else
							handleException (ErrorCodes.ERROR_SOCKET_RX);
					} 	catch (OutOfMemoryError oom)	{
						// The state is left unchanged, so the loop tries to read again.
						commsSys.handleOutOfMemory (oom);
					}	catch (BiNuException be) {
						// Once another thread has taken over, the end-of-stream error is dropped
						// as an interrupt.
						handleException (iThread != Thread.currentThread () ? ErrorCodes.ERROR_SOCKET_INTERRUPTED : be.getCode ());
					}	catch ( Exception e ) {
						// Any other failure is treated as an interrupt: nothing is reset or
						// reported.
						handleException (ErrorCodes.ERROR_SOCKET_INTERRUPTED);
					}
					break;
				}
			}
			else {
				logMessage ("CommsSocket completing - shutting down");
				break;
			}
		}
	}
	
	/**
	 * Resets and then notifies onSocketDisconnect, but only from CONNECTED.
	 */
	public synchronized void shutDown ()	{
		if ( isConnected () )
			disconnect ();
	}
	
	/**
	 * Synchronized with stop, so _reset cannot null the stream mid-write; nothing is sent when not
	 * connected.
	 */
	public synchronized void transmit (byte[] buffer, int size)	{
		if (socket != null && isConnected())	{
			try	{
				outStream.write (buffer, 0, size);
				outStream.flush ();
				logMessage ("Sent " + size + " bytes");
				// Logs the whole array, not only the first size bytes.
				printBuffer (buffer);
				}	catch (Exception e)	{
				logMessage ("Transmit exception : " + e.getMessage ());
				printBuffer (buffer);
				handleException (ErrorCodes.ERROR_SOCKET_TX);
				}
			}
		}
	
	private void printBuffer (byte[] buff)	{
		if (buff == null || buff.length == 0)	{
			logMessage ("printBuffer - no data supplied");
			}
		else	{
			String sbuff = "";
			
			// toHexString widens the signed byte, so byte 10 prints as 0xa and byte -1 as
			// 0xffffffff.
			for (int i = 0; i < buff.length; i++)
				sbuff +=  "0x" + Integer.toHexString (buff[i]) + " ";
			
			logMessage ("printBuffer contents : " + sbuff);
		}
	}
	
	private void logMessage (String message)	{
		commsSys.logCommsMessage (getClass ().getName (), message);
	}

	private void disconnect ()	{
		_reset ();
		commsSys.onSocketDisconnect ();
	}
	
	private void handleException (int code) {
		// If we are shutting down, we don't process the exception
		if (!commsSys.isShuttingDown ())	{
			logMessage ("CommsSock Ex Code " + code);
		
			switch (code) {
			case ErrorCodes.ERROR_SOCKET_INTERRUPTED :
				// Disconnects are handled silently
				break;
				
			default :
				// Reset comes before onSocketError, so the callback already sees the socket as
				// disconnected.
				_reset ();
				commsSys.onSocketError (code);
				break;
			}
		}	
	}
	
	private void _reset ()	{
		// These are set before closing, so a read that the close breaks in the reader thread is
		// counted as an interrupt.
		stopped = true;
		socketState = DISCONNECTED;

		try {
			if ( outStream != null ) {
				// Each close has its own try, so one failure still lets the rest close, and
				// finally nulls the field either way.
				try {
					outStream.close ();
				} catch ( IOException e ) { } finally { outStream = null; }
			}
			
			if ( inStream != null ) {
				try {
					inStream.close ();
				} catch ( IOException e ) { } finally { inStream = null; }
			}
			
			if ( socket != null ) {
				try {
					socket.close ();
				} catch ( IOException e ) { } finally { socket = null; }
			}
		} catch (Exception e) {
			logMessage ("Exception occured during socket reset : " + e.getMessage ());
		}

		if ( iThread != null ) {
			try { iThread.interrupt (); } catch (Exception ignored) { }
		}

		// With iThread null, run's identity check fails for every thread started so far.
		iThread = null;
	}

}
