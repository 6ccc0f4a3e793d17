/*
 * Defines two access kinds, READ and WRITE, with no further state.
 */
package com.velsalin.rolo.contacts2;

public enum AccessMode {
    READ,
    WRITE
}
