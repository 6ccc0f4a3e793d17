/*
 * A catalogue of numeric ad error codes and their titles: getErrorList() builds one shared
 * instance per row of the static table the first time it is called, keyed by code, and callers can
 * then attach a description or a blocked time to an entry.
 */
package com.dorvero.android.ads.exception;

import java.util.HashMap;

public class VmaxAdError {

	private String errorCode;
	private String errorDescription;
	private String errorTitle;
	private int requestBlockedTime;
	/**
	 * Starts as null and is filled by getErrorList() on its first call; every later call returns
	 * this same map.
	 */
	private static HashMap<String, VmaxAdError> errorList;
	private static String errorTable[][] =
		{
        {"1001","No Fill"},
        {"1002","Ad request not allowed/Ad Active/Block Ads enabled"},
        {"1003","Missing Manifest entry"},
        {"1004","Timeout"},
        {"1005","Internal Server error"},
        {"1006","SDK Initialization failed"},
        {"1007","UX Mismatch/Invalid markup "},
        {"1008","Network Error"},
        {"1009","Mandatory parameters missing"},
        {"1010","Ad rendition error"},
        {"1011","Parsing error"},
        {"1012","Unknown error"},
        {"1013","Invalid Ad request arguments"},
        {"1014","Ad expired"}
		};

	/**
	 * Entries carry only code and title, so description stays null and requestBlockedTime stays 0
	 * until set, and any setter call changes the entry every caller sees.
	 */
	public static HashMap<String, VmaxAdError> getErrorList() {
		if (errorList == null) {
			errorList = new HashMap<String, VmaxAdError>();
			for (int i = 0; i < errorTable.length; i++) {
				VmaxAdError errorData = new VmaxAdError();
				errorData.setErrorCode(errorTable[i][0]);
				errorData.setErrorTitle(errorTable[i][1]);
				errorList.put(errorTable[i][0], errorData);
			}
		}
		return errorList;
	}

	/**
	 * Parses the stored text, so "1004" gives 4; a code never set or not numeric makes parseInt
	 * throw NumberFormatException.
	 */
	public Integer getErrorCode() {
		return Integer.parseInt(errorCode);
	}

	public String getErrorDescription() {
		return this.errorDescription;
	}

	public String getErrorTitle() {
		return this.errorTitle;
	}

	public int getRequestBlockedTime() {
		return this.requestBlockedTime;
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

	public void setRequestBlockedTime(int requestBlockedTime) {
		this.requestBlockedTime = requestBlockedTime;
	}

}
