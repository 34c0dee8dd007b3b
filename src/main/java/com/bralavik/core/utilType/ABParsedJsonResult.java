/*
 * Holds the outcome of handling a JSON server response, with the parsed objects and an optional
 * server error code. setSuccess, setFailure and setParsingFailure each set one of three states,
 * and getUserMsg turns that state into text for display.
 */
package com.bralavik.core.utilType;

import java.util.ArrayList;

import org.json.JSONObject;

public class ABParsedJsonResult extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED = true;
	
	/**
	 * Both flags start false, so before any setter runs getUserMsg reports a parsing failure with
	 * a null code, which is the generic message without a code.
	 */
	private boolean mParsingSucceeded=false;
	private boolean mSuccess=false;
	private String mErrorCode;
	private String mErrorMsg;
	private ArrayList<JSONObject> mData; 
	private String mServerErrorCode=null;
	
	
	public void setData(ArrayList<JSONObject> data) {
		mData=data;
	}
	
	public ArrayList<JSONObject> getData() {
		return mData;
	}
	
	public void setSuccess() {
		mParsingSucceeded=true;
		mSuccess=true;
	}
	
	public void setFailure(String errorMsg) {
		mParsingSucceeded=true;
		mSuccess=false;
		mErrorMsg=errorMsg;
	}
	
	public void setServerErrorCode(String errorCode) {
		mServerErrorCode = errorCode;
	}
	
	public String getServerErrorCode() {
		return mServerErrorCode;
	}	
	
	public void setParsingFailure(String errorCode) {
		mParsingSucceeded=false;
		mSuccess=false;
		mErrorCode=errorCode;
		   
	}
	
	/**
	 * For example "E12" gives the generic sentence followed by " Error code:E12", while null or ""
	 * gives the bare sentence.
	 */
	public String getErrorMsgForCode(final String errorCode) {
		String errorMsg="An error occurred while communicating with the server.";
		if (errorCode!=null && !errorCode.equals("")) {
			errorMsg+= " Error code:"+ errorCode;
		}
		return errorMsg;
	}
	
	/**
	 * Returns "" on success. A parsing failure gives the generic text with mErrorCode. Any other
	 * failure gives mErrorMsg, or the generic text with no code if that message is empty.
	 */
	public String getUserMsg() {
		String userMsg="";
		if (!isSuccess()) {
		if (!mParsingSucceeded) {
			userMsg = getErrorMsgForCode(mErrorCode);
		} else {
			if (mErrorMsg!=null && !mErrorMsg.equals("")) {
				userMsg=mErrorMsg;
			} else {
				userMsg = getErrorMsgForCode("");
			}
		}
		}
		return userMsg;
	}
	
	public boolean isSuccess() {
		return mSuccess;
	}
	
	@Override
	protected String getLogTag(){
		return "ABParsedJsonResult";
	}
	
	@Override
	protected boolean isLoggingEnabled(){
		return DEBUG_LOGGING_ENABLED;
	}
}
