package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import com.velsalin.rolo.ui.activities.SyncResultActivity;

/**
 * Adds no behaviour of its own to SyncResultActivity.
 */
public class ComposeSmsActivity extends SyncResultActivity {

    /**
     * Restores SMS - Dummy class - does nothing
     */
}
