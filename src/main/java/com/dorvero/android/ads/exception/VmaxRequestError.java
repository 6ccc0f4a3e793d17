/*
 * A catalogue of request-level error codes and titles, built the same way: the first call to
 * getErrorList() turns each row of the static table into one instance, keyed by its code, and
 * every later call returns that same map.
 */
package com.dorvero.android.ads.exception;

import java.util.HashMap;

public class VmaxRequestError {

	private String errorCode;
	private String errorTitle;
	private String errorDescription;
	private static HashMap<String, VmaxRequestError> errorList;
	/**
	 * Each row is a code and its title.
	 */
	private static String errorTable[][] = { { "2001", "Request not allowed" }, { "2002", "Invalid Request arguments" } };

	/*
	 * --------------------Public Methods--------------------
	 */
	public static HashMap<String, VmaxRequestError> getErrorList() {
		// Built only once; the map and its objects are shared, so a description set on one entry
		// is seen by all callers, and unlike VmaxAdError the code is returned as text.
		if (errorList == null) {
			errorList = new HashMap<String, VmaxRequestError>();
			for (int i = 0; i < errorTable.length; i++) {
				VmaxRequestError errorData = new VmaxRequestError();
				errorData.setErrorCode(errorTable[i][0]);
				errorData.setErrorTitle(errorTable[i][1]);
				errorList.put(errorTable[i][0], errorData);
			}
		}
		return errorList;
	}

	/*
	 * --------------------Public Getters and Setters--------------------
	 */

	public String getErrorCode() {
		return this.errorCode;
	}

	public String getErrorDescription() {
		return this.errorDescription;
	}

	public String getErrorTitle() {
		return this.errorTitle;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setErrorTitle(String errorTitle) {
		this.errorTitle = errorTitle;
	}

}
