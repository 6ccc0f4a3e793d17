package com.velsalin.rolo.Notifications;

/**
 * Listens to changes in the tab
 * notification counts
 */
public interface ChangeListener {
    /**
     * Called when the tab counts
     * are changed
     */
    public void onChanged();
}
