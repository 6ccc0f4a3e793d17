/*
 * Three result codes for an operation: success, failure and invalid.
 */
package com.velsalin.rolo.model;

public enum ErrorCode {
   ERR_CODE_SUCCESS,
   /** Indicates failure */
   ERR_CODE_FAILURE,
   ERR_CODE_INVALID;
}
