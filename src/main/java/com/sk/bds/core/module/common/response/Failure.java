/*
 * Carries the fields of an error reply that Jackson turns into JSON. Each constructor fills a
 * different subset of fields. Null fields are dropped from the output, and a statusCode of 0 is
 * dropped by its property-level NON_DEFAULT rule, so a Failure built from a sub code alone has no
 * statusCode key. Jackson reads and writes through the getters and setters, so renaming them
 * changes the JSON keys.
 */
package com.sk.bds.core.module.common.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

@JsonInclude(Include.NON_NULL)
public class Failure {

    @JsonInclude(Include.NON_DEFAULT)
    private int statusCode;

    
    @JsonInclude(Include.NON_DEFAULT)
    private String subErrorCode;

    @JsonInclude(Include.NON_NULL)
    private String message;

    @JsonInclude(Include.NON_NULL)
    private String exceptionMessage;

    public Failure() {}

    public Failure(String subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public Failure(String subErrorCode, String message) {
        this(subErrorCode);
        this.message = message;
    }
    
    public Failure(int statusCode, String message) {
        this.statusCode = statusCode; 
        this.message = message;     
        // exceptionMessage is set to an empty string rather than left null, so it is still written
        // as "exceptionMessage":"" despite the NON_NULL rule. HttpResponse uses this constructor
        // for its fallback 500 reply.
        exceptionMessage = "";   	
    }

    public Failure(int statusCode, String subErrorCode, String message) {
    	this.statusCode = statusCode; 
    	this.subErrorCode = subErrorCode;
        this.message = message;
    } 

    public Failure(String subErrorCode, String message, String exceptionMessage) {
        this.subErrorCode = subErrorCode;
        this.message = message;
        this.exceptionMessage = exceptionMessage;
    }

    public Failure(int statusCode, String subErrorCode, String message, String exceptionMessage)  {
        this.statusCode = statusCode; 
    	this.subErrorCode = subErrorCode;
        this.message = message;
        this.exceptionMessage = exceptionMessage;
    }

    /**
	 * @return the statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * @param statusCode the statusCode to set
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getSubErrorCode() {
        return subErrorCode;
    }

    public void setSubErrorCode(String subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    
}
