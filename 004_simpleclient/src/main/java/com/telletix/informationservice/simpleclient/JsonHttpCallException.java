/*
 * Holds the details of a failed HTTP call: the status code, an optional SWIS error code where 0
 * means none, and the parsed JSON body, which may be null. getMessage adds the error code to the
 * text when it is non-zero.
 */
package com.telletix.informationservice.simpleclient;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * the HTTP status code wasn't 200
 *
 * @see Swis
 */

public class JsonHttpCallException extends RuntimeException {
    public static final int HTTPSTATUS_FORBIDDEN = 403;
    public static final int HTTPSTATUS_NOTFOUND = 404;
    private static final long serialVersionUID = -8412199791919127818L;
	private final int statusCode;
    private final int errorCode;
    // may be null!
    private final JsonNode response;

    /**
     * The error code defaults to 0, which getMessage treats as absent.
     */
    public JsonHttpCallException(String message, int statusCode, JsonNode response) {
    	this(message, statusCode, 0, response);
    }
    
    public JsonHttpCallException(String message, int statusCode, int errorCode, JsonNode response) {
        super(message);
        this.statusCode = statusCode;
        this.response = response;
        this.errorCode = errorCode;
    }
    
    /**
     * received HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * if non-zero, a SWIS error code
     */
    public int getErrorCode() {
    	return errorCode;
    }

    /**
     * response JSON; may be null!
     */
    public JsonNode getResponse() {
        return response;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // With message "Call failed" and errorCode 5, the result is "Call failed (errorCode: 5)".
        // With errorCode 0 the message is returned unchanged.
        if (errorCode != 0)
        	message += " (errorCode: " + errorCode + ')';
        return message;
    }
}
