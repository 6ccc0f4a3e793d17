/*
 * Twelve constants, all lowercase except Gmail, so valueOf lookups must match that case exactly.
 */
package com.velsalin.rolo.feed;

public enum Network {
    Gmail,
    facebook,
    linkedin,
    twitter,
    fabric,
    androidphonebook,
    google,
    whatsapp,
    iosphonebook,
    yahoo,
    nekt,
    outlook,
}
