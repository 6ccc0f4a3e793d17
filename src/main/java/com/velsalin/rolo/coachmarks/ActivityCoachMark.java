/*
 * Shows a full-screen sequence of coach-mark steps whose type ids arrive in the intent's
 * "COACH_MARKS_TYPE" int array; the array must hold at least one entry, because setup reads index
 * 0. A pager holds one CoachMarkFragment per type and is moved by the next and prev buttons. Every
 * page change refreshes the title, hint and image through showStep, with a fade out then a fade
 * in. Moving forward saves the step just left as completed. Skip, okay, or back while
 * ApplicationNekt.isInitialized is set saves every type, clears the flag and finishes with
 * RESULT_OK.
 */
package com.velsalin.rolo.coachmarks;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.views.CustomViewPager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ActivityCoachMark extends AppCompatActivity {

	private int[] coachMarkTypes;
	private View rootView, navigationLayout;
	private TextView skipButton, okayButton, titleText, hintText;
	private ImageView nextButton, prevButton;
	private ImageView baseImage;
	private LinearLayout dotLayout, navPrevNextLayout;
	private FrameLayout bottomContent;
	private RelativeLayout topContent; 
	private View imageShade;

	/**
	 * Highest page reached so far; it only grows, so going back and then forward again does not
	 * save a step twice.
	 */
	private int currentPage;
	private CustomViewPager pager;
	private PagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = View.inflate(ApplicationNekt.getAppContext(), R.layout.coach_mark_container, null);
		setContentView(rootView);

		okayButton = (TextView) rootView.findViewById(R.id.okay_coach_mark);
		skipButton = (TextView) rootView.findViewById(R.id.skip_coach_mark);

		nextButton = (ImageView) rootView.findViewById(R.id.next_button);
		prevButton = (ImageView) rootView.findViewById(R.id.prev_button);

		titleText = (TextView) rootView.findViewById(R.id.coach_mark_title_text);
		hintText = (TextView) rootView.findViewById(R.id.coach_mark_hint_text);

		baseImage = (ImageView) rootView.findViewById(R.id.coach_mark_base_image);

		dotLayout = (LinearLayout) rootView.findViewById(R.id.coach_mark_navigation_dot_layout);
		navPrevNextLayout = (LinearLayout) rootView.findViewById(R.id.coach_mark_navigation_next_prev_layout);
		navigationLayout = rootView.findViewById(R.id.coach_mark_navigation_layout);
		navigationLayout.setVisibility(View.VISIBLE);

		imageShade = rootView.findViewById(R.id.coach_mark_image_shade);
		imageShade.setVisibility(View.INVISIBLE);

		// Half-transparent backdrop; step type 63 replaces it with white.
		rootView.setBackgroundColor(ApplicationNekt.getAppContext().getResources().getColor(R.color.half_transparent));

		topContent = (RelativeLayout) rootView.findViewById(R.id.coach_mark_top_content_base);
		bottomContent = (FrameLayout) rootView.findViewById(R.id.coach_mark_bottom_content_base);

		// Setup Fade-Animation
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(500);
		rootView.startAnimation(animation);

		coachMarkTypes = getIntent().getIntArrayExtra("COACH_MARKS_TYPE");

		// Returning true consumes every touch that reaches the container root without a child
		// handling it.
		rootView.findViewById(R.id.coach_mark_container_root).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		setUp();

		Utilities.log(5, "### coach marks added.");
	}


	/**
	 * Setup the contents and types of coach marks
	 */
	private void setUp() {
		setupPager();
		setupClickListeners();
	}

	/**
	 * Setup the view pager.
	 */
	private void setupPager() {
		pager = (CustomViewPager) rootView.findViewById(R.id.coach_mark_pager);
		// Paging is requested off on the custom pager; the buttons change pages through
		// setCurrentItem.
		pager.setPagingEnabled(false);
		pager.setPageTransformer(false, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View view, float position) {
				int pageWidth = view.getWidth();

				// Shifting each page back by its own offset cancels the pager's slide, so pages
				// stay in place and cross-fade. Alpha is 1 - |position|, e.g. a page at 0.25 shows
				// at 0.75, and pages a full width or more away are hidden.
				view.setTranslationX(-position*pageWidth);

				if (position <= -1.0f || position >= 1.0f) {
					view.setAlpha(0.0f);
				} else if( position == 0.0f ) {
					view.setAlpha(1.0f);
				} else {
					view.setAlpha(1.0f - Math.abs(position));
				}
			}
		});

		pagerAdapter = new CoachMarkPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only forward moves save. markPreviousSeen saves the type just before the pager's
				// current item, e.g. moving from page 0 to page 1 saves coachMarkTypes[0].
				if (currentPage < position) {
					markPreviousSeen();
					currentPage = position;
				}

				updateNavButtons();
				showStep(coachMarkTypes[position] ,false);
			}

		});

		// Several steps get the prev/next arrows and a skip button; a single step gets only the
		// okay button.
		if (coachMarkTypes.length > 1) {
			okayButton.setVisibility(View.GONE);
			navPrevNextLayout.setVisibility(View.VISIBLE);
			skipButton.setVisibility(View.VISIBLE);
		} else {
			okayButton.setVisibility(View.VISIBLE);
			navPrevNextLayout.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
		}

		updateNavButtons();
		// The first step skips the fade out, since there is no earlier text to hide.
		showStep(coachMarkTypes[0] ,true);
	}

	/**
	 * Set the click listeners for all the buttons in the view
	 */
	private void setupClickListeners() {
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishCoachMarks();
			}
		});

		okayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishCoachMarks();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewPager clamps an out-of-range index, and updateNavButtons disables the arrow
				// at each end.
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
	}

	/**
	 * Mark previous coach mark seen
	 */
	private void markPreviousSeen() {
		if (pager.getCurrentItem() > 0) {
			Utilities.saveCompletedCoachMarks(new int[]{coachMarkTypes[pager.getCurrentItem() - 1]});
		}
	}

	private void updateNavButtons() {

		// The last-page check comes first. With one step, page 0 is also the last, so next is
		// disabled and prev is enabled, though the arrows are hidden then.
		if (pager.getCurrentItem() == coachMarkTypes.length - 1) {
			disableNextButton();
			enablePrevButton();
		} else if (pager.getCurrentItem() == 0) {
			disablePrevButton();
			enableNextButton();
		} else {
			enableNextButton();
			enablePrevButton();
		}
	}

	private void enableNextButton() {
		nextButton.setEnabled(true);
		nextButton.setAlpha(1f);
	}

	private void disableNextButton() {
		nextButton.setEnabled(false);
		// Disabled arrows stay visible at 40% opacity.
		nextButton.setAlpha(0.4f);
	}

	private void enablePrevButton() {
		prevButton.setEnabled(true);
		prevButton.setAlpha(1f);
	}

	private void disablePrevButton() {
		prevButton.setEnabled(false);
		prevButton.setAlpha(0.4f);
	}

	public void finishWithResult() {
		// The launching intent itself is sent back as the result data.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	/**
	 * Finish the coachMarks and save the coach marks as seen
	 */
	public void finishCoachMarks() {
		// Saves every type, including ones never reached, before finishing. The pending-merge
		// check below still runs after finish(), because finish only schedules the activity's end.
		Utilities.saveCompletedCoachMarks(coachMarkTypes);
		resetBackFlag();
		finishWithResult();
		if(AppPreferences.getBoolean3("displayMergeBoastViewPending")){
			Utilities.log(5, "==== Merge boast is pending ");
			NotificationBuilder.getInstance().showPendingMergeNotification(ApplicationNekt.getAppContext());
			// Removing the preference keeps a later finish from showing the same notification
			// again.
			AppPreferences.remove("displayMergeBoastViewPending");
		}
	}

	/**
	 * Clear the global flag that is checked on back press
	 */
	public void resetBackFlag() {
		ApplicationNekt.isInitialized = false;
	}

	@Override
	public void onBackPressed() {
		// While the flag is set, back acts like skip and returns RESULT_OK; otherwise default back
		// handling applies.
		if (ApplicationNekt.isInitialized) {
			finishCoachMarks();
			return;
		}
		super.onBackPressed();
	}

	private void showStep(int coachMarkType, boolean firstCall){

		String title = null;
		String body = null;
		int topImageResourceID = 0;

		// Only type 63 has content. Any other type leaves title and body null and the image id 0,
		// and fadeInText still applies these values.
		switch (coachMarkType) {

		//##################contact share choose contact ##################
		case 63:
			title = ApplicationNekt.getAppContext().getString(R.string.contact_share_choose_contact_title);
			body = ApplicationNekt.getAppContext().getString(R.string.contact_share_choose_contact_hint);
			topImageResourceID = R.drawable.cm_contact_share_choose_bg;
			// Type 63 lets the top area take the spare height, centred, and hides the bottom area
			// while keeping its space. These layout and background changes stay in place for later
			// steps.
			LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams) topContent.getLayoutParams();
			topParam.gravity = Gravity.CENTER;
			topParam.weight = 1;
			topContent.setLayoutParams(topParam);
			bottomContent.setVisibility(View.INVISIBLE);
			rootView.setBackgroundColor(Utilities.getColor2(R.color.white));
			break;

		default:
			break;
		}


		if(firstCall){
			fadeInText(title, body, topImageResourceID);
		}else{
			fadeOutThenShow(title, body, topImageResourceID);
		}

	}

	private void fadeOutThenShow(final String title, final String body, final int topImageResourceID){

		AnimatorSet animSet = new AnimatorSet();
		List<Animator> anims = new ArrayList<Animator>();
		for(View view : new View[]{hintText, titleText}) {
			// Both texts fade out and shift 25 px down together over 500 ms; fadeInText plays the
			// reverse.
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f).setDuration(500);
			fadeOut.setStartDelay(0);
			ObjectAnimator transUp = ObjectAnimator.ofFloat(view, "translationY", 0.0f, 25).setDuration(500);
			transUp.setStartDelay(0);
			anims.add(transUp);
			anims.add(fadeOut);
		}
		animSet.playTogether(anims);

		animSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator paramAnimator) {
			}

			@Override
			public void onAnimationRepeat(Animator paramAnimator) {
			}

			@Override
			public void onAnimationEnd(Animator paramAnimator) {
				// New content is applied only after the fade out ends, so the old text is not
				// swapped mid-fade; a cancel also reaches onAnimationEnd.
				fadeInText(title, body, topImageResourceID);
			}

			@Override
			public void onAnimationCancel(Animator paramAnimator) {
			}
		});

		animSet.start();

	}

	private void fadeInText(String title, String body, int topImageResourceID){
		// Text and image change at once; only the two text views are animated.
		titleText.setText(title);
		hintText.setText(body);
		baseImage.setImageResource(topImageResourceID);

		AnimatorSet animSet = new AnimatorSet();
		List<Animator> animators = new ArrayList<Animator>();
		for(View view : new View[]{titleText, hintText}) {
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1f).setDuration(500);
			fadeIn.setStartDelay(0);
			ObjectAnimator transDown = ObjectAnimator.ofFloat(view, "translationY", 25, 0.0f).setDuration(500);
			transDown.setStartDelay(0);
			animators.add(transDown);
			animators.add(fadeIn);
		}
		animSet.playTogether(animators);
		animSet.start();
	}

	/**
	 * An adapter to connect the fragments of coach marks with the pagerView
	 *
	 */
	private class CoachMarkPagerAdapter extends FragmentStatePagerAdapter {

		public CoachMarkPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int pos) {

			Bundle args = new Bundle();
			CoachMarkFragment fragment = new CoachMarkFragment();
			// Only the type and position go into the arguments.
			args.putInt("COACH_MARKS_TYPE", coachMarkTypes[pos]);
			args.putInt("COACH_MARKS_POSITION", pos);
			fragment.setArguments(args);

			return fragment;

		}

		@Override
		public int getCount() {
			// A null array yields zero pages.
			return coachMarkTypes != null ? coachMarkTypes.length : 0;
		}

	}
}
