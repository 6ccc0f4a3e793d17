package com.velsalin.rolo.ui.support;

/**
 * An empty row at the top of a list that keeps the first item clear of the toolbar.
 */
public class SupportPlaceholder {
}
