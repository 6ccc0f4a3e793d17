/*
 * Single-method callback contract run when an action happens, with no arguments.
 */
package com.velsalin.rolo.ui.support;

public interface ActionListener {
    void onAction();
}
