/*
 * Shows a full-screen layout that finishes on any tap of its root view, optionally showing the
 * image resource passed in the BG_IMAGE extra.
 */
package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;

public class ActivityTransparent extends android.support.v7.app.AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        if(getIntent() != null) {
            // With no extra the default 0 applies, the setImageResource call is skipped, and the
            // layout's own image is kept.
            int imageId = getIntent().getIntExtra("BG_IMAGE", 0);
            if(imageId != 0) {
                ImageView imageView = (ImageView)findViewById(R.id.bg_image);
                imageView.setImageResource(imageId);
            }
        }
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
        // A tap anywhere on the root layout closes the activity.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
