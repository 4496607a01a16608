/*
 * Checked exception that carries an integer error code and an optional message, and lets both be
 * changed after construction. The message sits in its own field rather than going to Exception, so
 * getMessage and toString return it. isStopError sorts the code by ErrorCodes category to say
 * whether the client must stop.
 */
package net.belralia.shared;

public class BiNuException extends Exception {
	private int code;
	private String exceptionMessage;
	  
	public BiNuException(){
		this(ErrorCodes.ERROR_GENERAL,null);
	}
    public BiNuException(int code) {
        this(code,null);
    }
  
    public BiNuException(int code, String message) {
        // Null is passed up, so only exceptionMessage holds the text, and setMessage can replace
        // it.
        super((String)null); 
		this.code = code;
        this.exceptionMessage = message;
    }  
    public int getCode() {
        return code;
    }
	  
	public void setCode(int code){
		this.code = code;
	}
	
	public String getMessage(){
		return exceptionMessage;
	}
	
	public void setMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
	
	public boolean isStopError(){
		boolean isStopError = false;
		
		if(ErrorCodes.isGeneralError(code))
			isStopError = true;
		else if(ErrorCodes.isProtocolError(code))
			isStopError = true;
		else if(ErrorCodes.isStorageError(code))
			isStopError = true;
		else if(ErrorCodes.isCommsError(code)){
			// A request timeout is the one comms error that does not stop the client.
			if(code == ErrorCodes.ERROR_REQUEST_TIMEOUT)
				isStopError = false;	
			else
				isStopError = true;
		}
		
		return isStopError;
	}
	
	public String toString(){
		return new StringBuffer(String.valueOf(code)).append(" ").append(exceptionMessage).toString();
	}

	
}
