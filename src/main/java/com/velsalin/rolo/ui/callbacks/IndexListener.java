/*
 * Callback carrying a single selected index to whoever implements it.
 */
package com.velsalin.rolo.ui.callbacks;

public interface IndexListener {
    public void onIndexSelected(int index);
}
