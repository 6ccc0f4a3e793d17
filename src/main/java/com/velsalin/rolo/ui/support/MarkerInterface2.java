package com.velsalin.rolo.ui.support;

/**
 * Marker interface.
 */
public interface MarkerInterface2 {

}
