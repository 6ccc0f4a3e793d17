/*
 * Callback that receives a single int index when it is selected.
 */
package com.velsalin.rolo.ui.support;

public interface IndexListener {

    public void onIndexSelected(int index);

}
