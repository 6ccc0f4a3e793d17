/*
 * Full-screen activity that expands the call bubbles held by RoloscopeManager. Up to three bubble
 * views sit in a top row with an arrow under the selected one, and four fragments share the
 * screen, one shown at a time. onCreate registers this activity as the manager's listener, so
 * onShow, onHide and onDismiss keep the row in step with manager changes. Switching bubbles or
 * fragments, and pausing, first records any pending notes or reminder edit as a draft. Any pause
 * finishes the activity, clears the listener and has the manager dispatch its action.
 */
package com.velsalin.rolo.roloscope;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class RoloscopeOverlay extends AppCompatActivity implements RoloscopeListener { 
	private LinearLayout bubbleContainer;
	private FrameLayout rootLayout, animateLayout;

	/**
	 * Set by the attach methods and cleared by the detach methods; each of them then switches to
	 * the matching fragment.
	 */
	public ConversationInfo presenter;
	private RoloscopeTabsFragment defaultViewFragment;
	private MoreBubblesFragment otherBubblesFragment;
	private AddNotesFragment addNotesFragment;
	private AddReminderFragment addRemindersFragment;

	private ImageView selectArrow, moreBubblesIcon;

	/**
	 * Set on the first onPause so that a repeated onPause returns early instead of finishing,
	 * recording and dispatching a second time.
	 */
	private boolean paused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when the layout is
		// inflated.
		ThemeHelper.applyRoloscopeTheme(this);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.ro_enrty_anim, R.anim.ro_exit_anim);
		setContentView(R.layout.roloscope_overlay);

		RoloBubble firstBubble = RoloscopeManager.getInstance().getFirstBubble();
		// The manager's list may already be empty when the activity starts; with no bubble to
		// select, the activity closes at once.
		if(firstBubble == null) {
			Utilities.log(5, "### Bubble list cleared before overlay opened.");
			finish();
			return;
		}
		RoloscopeManager.getInstance().setSelectedNumber(firstBubble.getNormalizedNumber());

		RoloscopeManager.getInstance().setOverlayListener(this);
		RoloscopeManager.getInstance().setState(2);
		RoloscopeManager.getInstance().dismissBubbles();
		Utilities.log(5, "### Overlay opened.");

		ThemeHelper.applyWindowBackground(findViewById(R.id.ro_tabs_container));

		selectArrow = (ImageView) findViewById(R.id.select_arrow);
		moreBubblesIcon = (ImageView) findViewById(R.id.ro_more_bubbles_icon);
		bubbleContainer = (LinearLayout) findViewById(R.id.ro_top_layout);
		animateLayout = (FrameLayout) findViewById(R.id.animate_layout);
		moreBubblesIcon.setVisibility(View.GONE);

		addBubbleViews();
		// The arrow needs the laid-out position of the selected bubble, so it is placed from a
		// one-shot global layout listener rather than right away.
		bubbleContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

		rootLayout = (FrameLayout) findViewById(R.id.ro_root_layout);

		rootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.ro_trash_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The trash icon sets event 4, which onPause checks so that this close neither
				// records a draft nor sets event 5.
				ContactDataUpdater.getInstance().enqueueReset(null);
				RoloscopeManager.getInstance().setEvent(4);
				RoloscopeOverlay.this.finish();
			}
		});

		// All four fragments are added in one transaction, and showDefaultView then hides all but
		// the tabs fragment, so the show methods below can rely on each fragment being added.
		FragmentTransaction ft = beginFadeTransaction();

		defaultViewFragment = new RoloscopeTabsFragment();
		ft.add(R.id.default_view_fragment_container, defaultViewFragment, "DEFAULT_VIEW");

		addNotesFragment = new AddNotesFragment();
		ft.add(R.id.add_notes_fragment_container, addNotesFragment, "ADD_NOTES");

		addRemindersFragment = new AddReminderFragment();
		ft.add(R.id.add_reminders_fragment_container, addRemindersFragment, "ADD_REMINDERS");

		otherBubblesFragment = new MoreBubblesFragment();
		ft.add(R.id.other_bubbles_fragment_container, otherBubblesFragment, "OTHER_BUBBLES");

		ft.commit();

		showDefaultView();

		// When opened from the notification, the bubble fly-in is skipped and the content is shown
		// immediately.
		if(getIntent().getBooleanExtra("origin_notification", false))
			showRootLayout();
		else
			animateBubbleIntoPlace();

		AnalyticsTracker.getInstance().trackEvent("expand_roloscope");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(paused) {
			Utilities.log(5, "Due to FLAG_ACTIVITY_NEW_TASK for ActivitySend, onPause getting called twice.");
			return;
		}

		if(defaultViewFragment != null)
			defaultViewFragment.refreshFragments();

		paused = true;
		Utilities.log(5, "Overlay collapse in onPause");
		finish();
		overridePendingTransition(R.anim.ro_enrty_anim, R.anim.ro_exit_anim);
		rootLayout.setVisibility(View.GONE);

		// Clearing the listener stops manager callbacks from reaching this finishing activity;
		// unless the trash icon set event 4, the close is marked event 5 and pending edits become
		// a draft before the manager reorders and dispatches.
		RoloscopeManager.getInstance().setOverlayListener(null);
		if(RoloscopeManager.getInstance().getEvent() != 4) {
			RoloscopeManager.getInstance().setEvent(5);
			recordDraft();
		}
		RoloscopeManager.getInstance().bringSelectedToFront();
		RoloscopeManager.getInstance().dispatchAction();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			// Removing itself makes the listener run once per registration; it is added again
			// after a bubble is appended and after the fly-in ends, so the arrow follows the new
			// layout.
			bubbleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			final View v = findSelectedBubbleView();
			if(v != null)
				positionArrow(v);
		}
	};

	private void addBubbleViews() {	
		// The manager's read lock is held while the list is read and the views are built, and it
		// is released in finally even if building a view throws.
		RoloscopeManager.getInstance().readLock.lock();
		try {
			ArrayList<RoloBubble> bubbleList = RoloscopeManager.getInstance().getBubbles();
			int bCount = bubbleList.size();

			// Only the first three bubbles get views; a fourth or later one makes the more-bubbles
			// icon visible.
			if(bCount > 3)
				moreBubblesIcon.setVisibility(View.VISIBLE);

			for(int i = 0; i < 3 && i < bCount; i++) {
				View bubbleView = createBubbleView(bubbleList.get(i));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins((int) getResources().getDimension(R.dimen.ro_bubble_margin), 0, 0, 0);
				bubbleView.setLayoutParams(params);			
				// Inserting at index 0 reverses the order: a list A, B, C becomes children C, B,
				// A, so the first bubble of the list is the last child.
				bubbleContainer.addView(bubbleView, 0);
			}
		}finally {
			RoloscopeManager.getInstance().readLock.unlock();
		}
	}

	private View createBubbleView(RoloBubble bubble) {
		View bubbleView = View.inflate(this, R.layout.top_layout_bubble, null);
		String url = null;
		ImageView photoView = (ImageView) bubbleView.findViewById(R.id.profile_image);
		RelativeLayout tileLayout = (RelativeLayout)bubbleView.findViewById(R.id.profile_tile_layout);
		TextView letterTileView = (TextView) bubbleView.findViewById(R.id.profile_letter_tile);

		String displayName = bubble.getDisplayName();
		if(bubble.getPhotoUri() != null) {
			url = Utilities.getContactPhotoUrl(bubble.getPhotoUri());

			if(!Utilities.isEmpty2(url)) {
				ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), photoView,
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				photoView.setVisibility(View.VISIBLE);
			}else
				photoView.setVisibility(View.GONE);

			displayName = bubble.getDisplayName();
		}

		AvatarHelper.setAvatarInitialThemed(ApplicationNekt.getAppContext(), tileLayout, letterTileView, 
				displayName, null, ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_bubble_corner_radius), true);

		// The tag holds the normalized number; clicks, findViewWithTag lookups and the rotation
		// code all find a bubble view by it.
		bubbleView.setTag(bubble.getNormalizedNumber());
		bubbleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String normalizedNo = v.getTag().toString();
				// Tapping the already selected bubble while the more list is hidden closes the
				// overlay; any other tap records pending edits as a draft before the selection
				// changes, so the draft counts for the bubble being left.
				if(normalizedNo.equals(RoloscopeManager.getInstance().getSelectedNumber()) && !otherBubblesFragment.isVisible()) {
					finish();
				}else {
					Utilities.hideKeyboardFromActivity(RoloscopeOverlay.this);
					recordDraft();
					RoloscopeManager.getInstance().setSelectedNumber(normalizedNo);
					positionArrow(v);

					if(defaultViewFragment.isVisible())
						defaultViewFragment.reload(true);
					else
						showDefaultView();
				}
			}
		});

		return bubbleView;
	}

	private void positionArrow(View v) {
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int arrayForImage[] = new int[2];
		// The bubble's x in the window becomes the arrow's left margin, so the arrow lines up with
		// the bubble's left edge; this is why it runs after layout or from a click.
		v.getLocationInWindow(arrayForImage);

		arrowParams.setMargins(arrayForImage[0], (int)getResources().getDimension(R.dimen.ro_arrow_top_margin), 0, 0);

		selectArrow.setLayoutParams(arrowParams);		
	}

	/**
	 * Acts like a bubble tap for the more-bubbles icon: a second tap while that list is shown
	 * closes the overlay.
	 */
	public void moreBubblesClicked(View v) {
		if(otherBubblesFragment.isVisible())
			finish();
		else {
			Utilities.hideKeyboardFromActivity(this);
			recordDraft();
			showOtherBubblesFragment();
			positionArrow(v);
		}
	}

	public void detachNotesPresenter() {
		presenter = null;
		showNotesFragment();
	}

	public void detachRemindersPresenter() {
		presenter = null;
		showRemindersFragment();
	}

	private void showNotesFragment() {
		FragmentTransaction ft = beginFadeTransaction();
		ft.hide(defaultViewFragment);
		ft.hide(addRemindersFragment);
		ft.hide(otherBubblesFragment);
		ft.show(addNotesFragment);
		ft.commit();

		// Each show method shows one fragment and hides the other three; the more-bubbles list is
		// enabled only while its own fragment is shown, and findSelectedBubbleView reads that
		// flag.
		otherBubblesFragment.setListEnabled(false);
	}

	private void showRemindersFragment() {
		FragmentTransaction ft = beginFadeTransaction();
		ft.hide(defaultViewFragment);
		ft.hide(addNotesFragment);
		ft.hide(otherBubblesFragment);
		ft.show(addRemindersFragment);
		ft.commit();

		otherBubblesFragment.setListEnabled(false);
	}

	private void showOtherBubblesFragment() {
		FragmentTransaction ft = beginFadeTransaction();
		ft.hide(defaultViewFragment);
		ft.hide(addNotesFragment);
		ft.hide(addRemindersFragment);
		ft.show(otherBubblesFragment);
		ft.commit();

		otherBubblesFragment.setListEnabled(true);
	}

	public void showDefaultView() {
		FragmentTransaction  ft = beginFadeTransaction();
		ft.show(defaultViewFragment);
		ft.hide(addNotesFragment);
		ft.hide(addRemindersFragment);
		ft.hide(otherBubblesFragment);
		ft.commit();

		otherBubblesFragment.setListEnabled(false);
	}

	private FragmentTransaction beginFadeTransaction() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Entering fragments fade in; 0 means no exit animation.
		ft.setCustomAnimations(android.R.anim.fade_in, 0);
		return ft;
	}

	private void recordDraft() {
		//check flag and reset
		if(addNotesFragment.textEdited || addRemindersFragment.changed) {
			RoloBubble selectedBubble = RoloscopeManager.getInstance().getSelectedBubble();
			selectedBubble.setDraftCount(selectedBubble.getDraftCount()+1);
			Utilities.log(5, "Draft flag set for "+Utilities.maskPhoneNumber(selectedBubble.getNormalizedNumber()));
			addRemindersFragment.changed = false;
			addNotesFragment.textEdited = false;
		}
	}

	/* LISTENER METHODS */
	@Override
	public void onShow() {
		// With fewer than three views in the row, the new bubble is simply appended. Otherwise the
		// manager's rotateOldestBubble returns the number whose view is removed, the more icon is
		// shown, and the new bubble is appended.
		if(bubbleContainer.getChildCount() < 3)
			addAnotherBubble();
		else {
			String destBubble = RoloscopeManager.getInstance().rotateOldestBubble(otherBubblesFragment.isVisible(), 1,
					3);
			View v = (View) bubbleContainer.findViewWithTag(destBubble);
			bubbleContainer.removeView(v);
			moreBubblesIcon.setVisibility(View.VISIBLE);
			addAnotherBubble();
			if(otherBubblesFragment.isVisible())
				otherBubblesFragment.reloadBubbles();
		}
	}

	@Override
	public void onHide() {
		refreshSelectedBubbleView();
		// Redraws only the selected bubble's view and reloads the tabs with false, unlike
		// onDismiss, which redraws the whole row.
		defaultViewFragment.reload(false);
	}

	@Override
	public void onDismiss() {
		// Redraws every bubble view in the row and refreshes the tabs; the more-bubbles list is
		// reloaded only while it is visible.
		refreshAllBubbleViews();
		defaultViewFragment.refresh();
		if(otherBubblesFragment.isVisible())
			otherBubblesFragment.reloadBubbles();
	}

	public void attachNotesPresenter(ConversationInfo presenterObj) {
		this.presenter = presenterObj;
		showNotesFragment();
	}

	public void attachRemindersPresenter(ConversationInfo presenterObj) {
		this.presenter = presenterObj;
		showRemindersFragment();	
	}

	/**
	 * Swaps the given number into the row: returns to the tabs and removes the view whose number
	 * the manager's rotation returns (arguments 0 and 2 here, 1 and 3 in onShow). It then selects
	 * the number, moves it to the front and appends its view.
	 */
	public void replaceBubble(String number) {
		showDefaultView();

		String normNewNo = RoloscopeManager.getInstance().rotateOldestBubble(otherBubblesFragment.isVisible(), 
				0, 2);
		View v = (View) bubbleContainer.findViewWithTag(normNewNo);
		bubbleContainer.removeView(v);

		RoloscopeManager.getInstance().setSelectedNumber(number);
		RoloscopeManager.getInstance().bringSelectedToFront();
		addAnotherBubble();
	}

	private void addAnotherBubble() {
		// Appends a view for the manager's first bubble at the end of the row, unlike
		// addBubbleViews, which inserts at the start, and re-registers the layout listener so the
		// arrow moves once the row is laid out.
		RoloBubble newBubble = RoloscopeManager.getInstance().getFirstBubble();
		if(newBubble == null) {
			Utilities.log(5, "Invalid case. Bubble data should not be null in addAnotherBubble.");
			return;
		}else {
			View newBubbleView = createBubbleView(newBubble);

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bubbleContainer.getChildAt(bubbleContainer.getChildCount() -1).getLayoutParams();

			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			arrowParams.setMargins((int) getResources().getDimension(R.dimen.ro_bubble_margin), 0, 0, 0);
			newBubbleView.setLayoutParams(arrowParams);

			bubbleContainer.addView(newBubbleView);

			bubbleContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
	}

	private View findSelectedBubbleView() {
		// While the more-bubbles list is enabled, the arrow belongs under the more icon; otherwise
		// it goes under the row child whose tag equals the selected number, and null means no such
		// child exists.
		if(otherBubblesFragment.isListEnabled())
			return moreBubblesIcon;

		for(int i = 0; i < bubbleContainer.getChildCount(); i++) {
			View v = bubbleContainer.getChildAt(i);
			if(RoloscopeManager.getInstance().getSelectedNumber().equals(v.getTag()))
				return v;
		}
		return null;
	}

	public void refreshSelectedBubbleView() {
		// Returns without drawing when no row child carries the selected number.
		View bubbleView = bubbleContainer.findViewWithTag(RoloscopeManager.getInstance().getSelectedNumber());
		if(bubbleView == null)
			return;

		RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
		ImageView photoView = (ImageView) bubbleView.findViewById(R.id.profile_image);
		RelativeLayout tileLayout = (RelativeLayout)bubbleView.findViewById(R.id.profile_tile_layout);
		TextView letterTileView = (TextView) bubbleView.findViewById(R.id.profile_letter_tile);

		// Without a photo URI, the photo view's visibility is left unchanged and only the letter
		// tile is redrawn; a URI that maps to an empty URL hides the photo view.
		if(bubble.getPhotoUri() != null) {
			String url = Utilities.getContactPhotoUrl(bubble.getPhotoUri());

			if(!Utilities.isEmpty2(url)) {
				ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), photoView,Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				photoView.setVisibility(View.VISIBLE);
			}else
				photoView.setVisibility(View.GONE);
		}
		AvatarHelper.setAvatarInitialThemed(ApplicationNekt.getAppContext(), tileLayout, letterTileView, bubble.getDisplayName(), 
				null,  ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_bubble_corner_radius), true);
	}

	public void refreshAllBubbleViews() {
		for(int i = 0; i <  bubbleContainer.getChildCount(); i++) {
			View bubbleView = bubbleContainer.getChildAt(i);
			// Each child's data is looked up by its tag, so every view in the row needs a matching
			// bubble in the manager.
			RoloBubble bubble = RoloscopeManager.getInstance().findBubble(bubbleView.getTag().toString());

			ImageView photoView = (ImageView) bubbleView.findViewById(R.id.profile_image);
			RelativeLayout tileLayout = (RelativeLayout)bubbleView.findViewById(R.id.profile_tile_layout);
			TextView letterTileView = (TextView) bubbleView.findViewById(R.id.profile_letter_tile);

			if(bubble.getPhotoUri() != null) {
				String url = Utilities.getContactPhotoUrl(bubble.getPhotoUri());

				if(!Utilities.isEmpty2(url)) {
					ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), photoView, Utilities.getDimensionPixels
							(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
					photoView.setVisibility(View.VISIBLE);
				}else
					photoView.setVisibility(View.GONE);
			}
			AvatarHelper.setAvatarInitialThemed(ApplicationNekt.getAppContext(), tileLayout, letterTileView, bubble.getDisplayName(), null,
					ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_bubble_corner_radius), true);
		}
	}

	/* BUBBLE TRANSITION */
	private void animateBubbleIntoPlace() {
		animateLayout.setVisibility(View.VISIBLE);
		rootLayout.setVisibility(View.GONE);

		// The copy starts at the floating bubble's saved position and ends at the manager's x
		// offset and a medium margin from the top; the translations are the differences, e.g. from
		// (300, 900) to (40, 16) it moves -260 in x and -884 in y.
		int[] src = new int[]{AppPreferences.getInt2("bubble_x_position"),
				AppPreferences.getInt2("bubble_y_position")};

		View temp = View.inflate(ApplicationNekt.getAppContext(), R.layout.bubble_with_name_card, null);
		temp.findViewById(R.id.bubble_card_container).setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(src[0], src[1], 0, 0);
		animateLayout.addView(temp, params);

		// A temporary bubble copy, with its name card hidden, is placed at the saved position and
		// filled by BubbleWindow.
		new BubbleWindow().bindBubbleContent(temp);

		int dim = (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.med_margin);
		int[] dest = new int[]{RoloscopeManager.getInstance().getBubbleOffsetX(), dim};

		ObjectAnimator translateY = ObjectAnimator.ofFloat(temp, "translationY", 0F, dest[1]-src[1]); 
		ObjectAnimator translateX = ObjectAnimator.ofFloat(temp, "translationX", 0F, dest[0]-src[0]);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(translateX, translateY);
		set.setDuration(400);
		// The root layout stays hidden for the 400 ms fly-in; the end callback reveals it and
		// re-registers the layout listener so the arrow is placed against the final layout.
		set.start();

		set.addListener(new Animator.AnimatorListener() { 
			
			@Override
			public void onAnimationStart(Animator arg0) {
			}
			
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			
			@Override
			public void onAnimationEnd(Animator arg0) {
				showRootLayout();
				bubbleContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
			
			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});
	}

	/**
	 * Swaps the animation layer for the real content, both after the fly-in and when the overlay
	 * is opened from the notification.
	 */
	private void showRootLayout() {
		rootLayout.setVisibility(View.VISIBLE);
		animateLayout.setVisibility(View.GONE);
	}

}
