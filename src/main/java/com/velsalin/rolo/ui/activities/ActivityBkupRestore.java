package com.velsalin.rolo.ui.activities;

import android.os.Bundle;

import com.velsalin.rolo.ui.support.BackupController;

/**
 * Sign-up screen shown while the user's backup is restored; BackupController keeps it attached.
 */
public class ActivityBkupRestore extends SyncResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupController.getInstance().attachActivity(this);
    }
}
