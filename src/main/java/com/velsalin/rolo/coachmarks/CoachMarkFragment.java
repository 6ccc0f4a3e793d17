/*
 * Shows one coach-mark page: it inflates the content layout, reads its type and pager position
 * from the arguments, and starts with its image fully transparent. The image fades in on creation
 * only when position equals stepIndex. fadeImage runs a 400 ms fade in either direction and can be
 * called again later.
 */
package com.velsalin.rolo.coachmarks;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsalin.rolo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The coachmark fragment to display coachmarks screens
 *
 */
public class CoachMarkFragment extends Fragment {

    private int coachMarkType, position, stepIndex;
    private ImageView image;
    private ArrayList<String> pagingNumbers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not here.
        return (ViewGroup) inflater.inflate(R.layout.coach_mark_content, container, false);
    }

    @Override
    public void onStop() {
        // Drops the image's bitmap when the page stops.
        image.setImageBitmap(null);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coachMarkType = getArguments().getInt("COACH_MARKS_TYPE");
        position = getArguments().getInt("COACH_MARKS_POSITION");
        // Bundle.getInt returns 0 for an absent key, so without a supplied step index only the
        // page at position 0 fades in here. getStringArrayList returns null when its key is
        // absent.
        stepIndex = getArguments().getInt("COACH_MARKS_STEP_INDEX");
        pagingNumbers = getArguments().getStringArrayList("PAGING_NUMBERS_CONTENT");

        image = (ImageView) getView().findViewById(R.id.coach_mark_image);
        image.setAlpha(0f);

        onReady();

        if(position == stepIndex) fadeImage(true, null);
    }

    private void onReady(){
    }

    public void fadeImage(boolean fadeIn, final Animator.AnimatorListener listener){
        AnimatorSet animSet = new AnimatorSet();
        List<Animator> anims = new ArrayList<Animator>();
        // Before the view exists, the set starts empty and nothing animates.
        if(image != null){
            if(fadeIn){
                ObjectAnimator fadeIn1 = ObjectAnimator.ofFloat(image, "alpha", 0.0f, 1f).setDuration(400);
                fadeIn1.setStartDelay(0);
                anims.add(fadeIn1);
            }else{
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(image, "alpha", 1f, 0.0f).setDuration(400);
                fadeOut.setStartDelay(0);
                anims.add(fadeOut);
            }
        }
        animSet.playTogether(anims);
        animSet.start();
        if(listener != null) animSet.addListener(listener);
    }

}
