/*
 * Names four kinds of call; the values carry no fields or behaviour.
 */
package com.velsalin.rolo.calllog;

public enum CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    INVALID
}
