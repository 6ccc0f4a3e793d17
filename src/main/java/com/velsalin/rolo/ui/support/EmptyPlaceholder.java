/*
 * Declares an empty public class with no fields or methods.
 */
package com.velsalin.rolo.ui.support;

public class EmptyPlaceholder {
}
