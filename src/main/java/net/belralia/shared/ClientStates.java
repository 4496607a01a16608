/*
 * Integer codes for application lifecycle states, running 0x00 to 0x0f with no gaps, plus two
 * static helpers that accept any int. isAuxillaryState splits the codes into two sets, and
 * stateToString turns a code into its constant's name. The private constructor leaves the class
 * usable only through its static members.
 */
package net.belralia.shared;

public class ClientStates {
	public static final int APPLICATION_NONE				= 0x00;
	public static final int APPLICATION_STOP_ERROR			= 0x01;
	public static final int APPLICATION_CONNECTING			= 0x02;
	public static final int APPLICATION_CONNECTED			= 0x03;
	public static final int APPLICATION_LOGGING_IN			= 0x04;
	public static final int APPLICATION_LOGGED_IN			= 0x05;
	public static final int APPLICATION_INITIALISING_STORAGE = 0x06;
	public static final int APPLICATION_MAIN_STORAGE_INITIALISED = 0x07;
	public static final int APPLICATION_PAYLOAD_STORAGE_INITIALISED = 0x08;
	public static final int APPLICATION_SESSION_STORAGE_INITIALISED = 0x09;
	public static final int APPLICATION_INITIALISED			= 0x0a;
	public static final int APPLICATION_SHUTDOWN_COMPLETED	= 0x0b;
	public static final int APPLICATION_STARTED				= 0x0c;
	public static final int APPLICATION_PAUSED				= 0x0d;
	public static final int APPLICATION_INACTIVE			= 0x0e;
	public static final int APPLICATION_STOPPED				= 0x0f;
	
	private ClientStates()
	{
	}
	
	/**
	 * The switch cases are compile-time constants, so a new state needs a case here only if it
	 * should return false.
	 */
	public static boolean isAuxillaryState(int state)
	{
		boolean isAuxillary = false;
		
		// Only SHUTDOWN_COMPLETED, STARTED, PAUSED and STOPPED give false; every other code,
		// INACTIVE included, and any value outside the range gives true.
		switch(state)
		{
			case APPLICATION_SHUTDOWN_COMPLETED:
			case APPLICATION_STARTED:
			case APPLICATION_PAUSED:
			case APPLICATION_STOPPED:
				isAuxillary = false;
				break;
			default:
				isAuxillary = true;
				break;
		}
		
		return isAuxillary;
	}
	
	/**
	 * Each case returns the constant's identifier spelled out, so renaming a constant means
	 * updating its string by hand.
	 */
	public static String stateToString(int appState)
	{
		// Stays null when no case matches, so a value outside 0x00 to 0x0f returns null rather
		// than a name.
		String state = null;
		
		switch(appState)
		{
		case APPLICATION_NONE:
			state = "APPLICATION_NONE";
			break;
		case APPLICATION_STOP_ERROR:
			state = "APPLICATION_STOP_ERROR";
			break;
		case APPLICATION_CONNECTING:
			state = "APPLICATION_CONNECTING";
			break;
		case APPLICATION_CONNECTED:
			state = "APPLICATION_CONNECTED";
			break;
		case APPLICATION_LOGGING_IN:
			state = "APPLICATION_LOGGING_IN";
			break;
		case APPLICATION_LOGGED_IN:
			state = "APPLICATION_LOGGED_IN";
			break;
		case APPLICATION_INITIALISING_STORAGE:
			state = "APPLICATION_INITIALISING_STORAGE";
			break;
		case APPLICATION_MAIN_STORAGE_INITIALISED:
			state = "APPLICATION_MAIN_STORAGE_INITIALISED";
			break;
		case APPLICATION_PAYLOAD_STORAGE_INITIALISED:
			state = "APPLICATION_PAYLOAD_STORAGE_INITIALISED";
			break;
		case APPLICATION_SESSION_STORAGE_INITIALISED:
			state = "APPLICATION_SESSION_STORAGE_INITIALISED";
			break;
		case APPLICATION_INITIALISED:
			state = "APPLICATION_INITIALISED";
			break;
		case APPLICATION_SHUTDOWN_COMPLETED:
			state = "APPLICATION_SHUTDOWN_COMPLETED";
			break;
		case APPLICATION_STARTED:
			state = "APPLICATION_STARTED";
			break;
		case APPLICATION_PAUSED:
			state = "APPLICATION_PAUSED";
			break;
		case APPLICATION_INACTIVE:
			state = "APPLICATION_INACTIVE";
			break;
		case APPLICATION_STOPPED:
			state = "APPLICATION_STOPPED";
			break;	
		default:
			break;
		}
		
		
		return state;
	}
}
