/*
 * Holds the activity, contact and title given to the constructor so that showChooser can open a
 * ScheduleSmsDialog with them and pass the caller's DoneListener straight through. Each call to
 * showChooser creates and shows a new dialog.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;
import android.view.View;

import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.dialogs.ScheduleSmsDialog;
import com.velsalin.rolo.ui.support.DoneListener;

public class ChooserDialogHelper {
    private boolean isLocked = false;
    private boolean isPending = false;
    private boolean isDone = false;

    private Activity activity = null;
    private String title;
    private ContactItem owner = null;

    private View anchorView = null;
    private int sourceIndex = -1;
    private int targetIndex = -1;
    private long lastUpdate = 0;
    private boolean loaded = false;
    private boolean busy = false;

    /**
     * The activity is kept for the lifetime of this helper and serves as the dialog's context.
     */
    public ChooserDialogHelper(Activity activity, ContactItem owner, String title) {
        this.activity = activity;
        this.owner = owner;
        this.title = title;
    }

    public void showChooser(DoneListener callback) {
        new ScheduleSmsDialog(activity, owner, title, callback).show();
    }
}
