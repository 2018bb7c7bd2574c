/*
 * Turns results and errors into JSON bodies by wrapping them in Success or Failure and serializing
 * through ConverterUtil. Each error builder returns a JSON string. If Jackson throws while
 * serializing, the builder instead returns the text of a fixed Failure with status 500 and a
 * generic message. createResult returns a JsonObject on success but that fallback String on
 * failure, which is why its return type is Object.
 */
package com.sk.bds.core.module.common.response;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.sk.bds.core.module.common.util.ConverterUtil;

import io.vertx.core.json.JsonObject;

public class HttpResponse {

    public static Object createResult(int statusCode, JsonObject data) {
        Success response = new Success(statusCode, data);
        try {
            return ConverterUtil.convertObjectToJsonObject(response);
        } catch (JsonProcessingException e) {

            return createDefaultError();
        }
    }

    public static String createError(String message) {
        // The empty sub code is passed as is. No status code is set, so statusCode stays 0 and is
        // left out of the JSON.
        Failure response = new Failure("", message);
        String error = null;
        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }

    public static String createError(int statusCode, String subErrorCode, String message) {
        Failure response = new Failure(statusCode, subErrorCode, message);
        String error = null;
        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }    

    public static String createError(String subErrorCode, String message) {
        Failure response = new Failure(subErrorCode, message);
        String error = null;
        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }

    public static String createError(String subErrorCode, String message, String exceptionMessage) {
        Failure response = new Failure(subErrorCode, message, exceptionMessage);
        String error = null;
        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }

    public static String createError(int statusCode, String subErrorCode, String message, String exceptionMessage) {

    	// A null exceptionMessage would be dropped by the NON_NULL rule, so turning it into ""
    	// keeps the exceptionMessage key present in every reply built by this overload.
    	if(exceptionMessage == null){
    		exceptionMessage = "";
    	}
    	 
        Failure response = new Failure(statusCode, subErrorCode, message, exceptionMessage);
        String error = null;
        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }
    
    private static String createDefaultError() {
        // Uses the statusCode and message constructor, so the fallback reply carries 500, the
        // message, and an empty exceptionMessage.
        Failure response = new Failure(500,"An unknown Error Occurred.");
        String error = null;

        try {
            error = ConverterUtil.convertObjectToString(response);
        } catch (JsonProcessingException e) {

            error = createDefaultError();
        }

        return error;
    }
}
