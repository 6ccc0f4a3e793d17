package com.velsalin.rolo.ui.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's full-screen tools opened over the home screen (search, dialer, find and
 * merge, coach marks, subscription): an AppCompat activity themed by each screen itself.
 */
public class BaseActivity extends AppCompatActivity {
}
