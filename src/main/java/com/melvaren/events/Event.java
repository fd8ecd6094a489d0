package com.melvaren.events;

import com.melvaren.ErrorCodes;

/**
 * With the two-argument constructor _errorCode stays 0, so getErrorDescription on a non-error
 * event reports an unknown error.
 */
public class Event {
	protected String _type;
	protected Object _data;
	protected int _errorCode;
	
	/**
	 * Initialize the event
	 * @param	type
	 * @param	data
	 */
	public Event(String type, Object data) {
		_type = type;
		_data = data;
	}
	
	/**
	 * Add Error code to the event and return the object
	 * @param	errorCode
	 * @return
	 */
	public Event addError(int errorCode) {
		// Returns this so a code can be chained onto a freshly built event.
		this._errorCode = errorCode;
		
		return this;
	}
	
	/**
	 * Intialize the Event as error.
	 * @param	type
	 * @param	data
	 * @param	errorCode
	 */
	public Event(String type, Object data, int errorCode) {
		_type = type;
		_data = data;
		_errorCode = errorCode;
	}
	
	/**
	 * Get the event type
	 * @return
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * Get the data
	 * @return
	 */
	public Object getData() {
		return _data;
	}
	
	/**
	 * Get the error code
	 * @return
	 */
	public int getErrorCode() {
		return _errorCode;
	}
	
	/**
	 * Get the error description
	 * @return
	 */
	public String getErrorDescription() {
		return ErrorCodes.getDescription(_errorCode);
	}
}
