/*
 * Draws a draggable floating bubble over other apps through the WindowManager, plus a trash target
 * along the bottom edge that appears while the bubble is dragged. showBubble builds both windows,
 * restores the saved position and binds the first bubble's contact data. The touch listener then
 * moves the bubble by rewriting bubbleParams; on release it dismisses everything through
 * RoloscopeManager if dropped on the trash, opens the overlay activity on a quick tap, or
 * otherwise snaps to the nearer side edge. Every show, and every release not dropped on the trash,
 * writes the position and orientation to preferences, which later shows and collapseToRo read
 * back. While the keyguard is locked, showing or refreshing posts a notification instead of
 * drawing anything.
 */
package com.velsalin.rolo.roloscope;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class BubbleWindow {
	public static final Object LOCK = new Object();
	/**
	 * Bubble window position. Gravity is START|TOP, so x and y are offsets from the screen's
	 * top-left corner; the touch listener, the trash hit test and the position saving all read
	 * them.
	 */
	private WindowManager.LayoutParams bubbleParams;
	private WindowManager.LayoutParams trashParams;
	private View trashView, normalView, intersectView, bubbleView, trashIcon;
	/**
	 * Bubble position captured at ACTION_DOWN. Each move adds the finger's whole raw displacement
	 * to these rather than to the current position, so rounding does not build up.
	 */
	private int startX, startY;
	private float touchRawX, touchRawY;
	/**
	 * Created on the constructing thread's looper. It delays showing the trash, and that callback
	 * must be removed again on release.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display size in pixels, read at construction and again on every showBubble, so a rotation
	 * since the last show is picked up.
	 */
	private Point screenSize;

	public BubbleWindow(){
		initScreenSize();
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		// Stays true from ACTION_DOWN until the finger travels more than 15 dp; decides on release
		// whether this was a tap or a drag.
		private boolean clickCandidate;
		private long downTime;

		@Override public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downTime = System.currentTimeMillis();
				clickCandidate = true;
				startY = bubbleParams.y;
				touchRawY = event.getRawY();
				startX = bubbleParams.x;
				touchRawX = event.getRawX();
				// A press held still for one second reveals the trash even without movement. A
				// drag past the slop cancels this and shows the trash at once.
				handler.postDelayed(showTrashDelayed, 1000);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Slop test in density-independent units: at density 2, a 30 px move is exactly 15
				// dp and still counts as a tap.
				if (clickCandidate
						&& distanceInDp(touchRawX, touchRawY, event.getRawX(), event.getRawY()) > 15) {
					clickCandidate = false;
					trashView.setVisibility(View.VISIBLE);
					handler.removeCallbacks(showTrashDelayed);
				}

				int endY = startY + (int) (event.getRawY() - touchRawY);
				int endX = startX + (int) (event.getRawX() - touchRawX);

				// A move that would put the bubble's top-left corner off screen is dropped, and
				// the bubble stays where it was. For example, from startX 0 a 20 px drag to the
				// left gives endX -20 and no update.
				if (endX < 0 || endY < 0 || endX > screenSize.x || endY > screenSize.y)
					return true;

				try {
					bubbleParams.y = endY;
					bubbleParams.x = endX;

					((WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE))
							.updateViewLayout(bubbleView, bubbleParams);

					// Switches the trash between its normal and highlighted look on each move, so
					// the user can see whether releasing would dismiss.
					if (isIntersectingTrash()) {
						intersectView.setVisibility(View.VISIBLE);
						normalView.setVisibility(View.GONE);
					} else {
						intersectView.setVisibility(View.GONE);
						normalView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			case MotionEvent.ACTION_UP:
				// The trash is hidden and its pending reveal is cancelled first, so releasing
				// within a second never leaves it showing.
				trashView.setVisibility(View.GONE);
				handler.removeCallbacks(showTrashDelayed);
				// Only a real drag can dismiss; a tap that lies over the trash goes on to the
				// click branch. Dismissal resets contact data, removes the bubbles, records event
				// 4 and dispatches it, and does not save the position.
				if (!clickCandidate && isIntersectingTrash()) {
					Utilities.log(5, "Bubble intersects with trash.");
					ContactDataUpdater.getInstance().enqueueReset(null);
					RoloscopeManager.getInstance().dismissBubbles();
					RoloscopeManager.getInstance().setEvent(4);
					RoloscopeManager.getInstance().dispatchAction();
					return true;
				}
				long upTime = System.currentTimeMillis();
				// A tap must stay within the slop and also end within one second. A still press
				// held longer falls to the snap branch, like a drag.
				if (upTime - downTime < 1000 && clickCandidate) {
					if (Utilities.isKeyguardLocked(ApplicationNekt.getAppContext()))
						Utilities.log(5, "### Device locked when clicking on bubble.");
					else {
						Utilities.log(5, "Bubble window clicked.");

						// Before the first open, the name card is shown next to the bubble. Here x
						// is shifted by the measured view width minus the card container width,
						// and then saved.
						if (!AppPreferences.getBoolean3("roloscope_coach_mark_shown")) {
							bubbleParams.x = bubbleParams.x + bubbleView.getMeasuredWidth() - (int) ApplicationNekt.getAppContext()
									.getResources().getDimension(R.dimen.bubble_container_width);
							saveBubblePosition();
						}
						openRoloscopeActivity();
					}
				} else {
					// Snap the bubble to the nearer screen edge.
					int middle = bubbleParams.x + (bubbleView.getMeasuredWidth() / 2);
					if (screenSize.x / 2 < middle)
						bubbleParams.x = screenSize.x - bubbleView.getMeasuredWidth();
					else
						bubbleParams.x = 0;
					WindowManager wm = (WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
					wm.updateViewLayout(bubbleView, bubbleParams);
				}
				// Reached after both a tap and a snap, so the stored position matches the last
				// release that was not on the trash.
				saveBubblePosition();

				return true;
			}
			// Any other action, ACTION_CANCEL included, returns false and changes no state.
			return false;
		}
	};

	private Runnable showTrashDelayed = new Runnable() {
		@Override
		public void run() {
			if(trashView != null)
				trashView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Straight-line distance between two raw screen points, converted from pixels to dp by
	 * dividing by the display density.
	 */
	private float distanceInDp(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
		return distanceInPx
				/ ApplicationNekt.getAppContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Picks the overlay window type by SDK level: TYPE_APPLICATION_OVERLAY from Android O onward,
	 * TYPE_PHONE on earlier releases.
	 */
	private int getOverlayType(){
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
			return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		else
			return WindowManager.LayoutParams.TYPE_PHONE;
	}

	private void initScreenSize() {
		Display display = ((WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenSize = new Point();
		display.getSize(screenSize);
	}

	/**
	 * Orientation is stored next to the coordinates so that showBubble can rescale y if the screen
	 * has rotated since.
	 */
	private void saveBubblePosition() {
		AppPreferences.putInt("bubble_x_position", bubbleParams.x);
		AppPreferences.putInt("bubble_y_position", bubbleParams.y);
		AppPreferences.putBoolean("bubble_is_landscape", isLandscape());
	}

	/**
	 * A rotation of 90 or 270 degrees counts as landscape.
	 */
	private boolean isLandscape(){
		WindowManager wm = (WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		return (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180);
	}

	/**
	 * Stops the manager's timer and sets state 2, then marks the coach mark as shown, so later
	 * shows hide the name card and bind contact text. NEW_TASK is required to start an activity
	 * from the application context.
	 */
	private void openRoloscopeActivity() {
		RoloscopeManager.getInstance().cancelTimer();
		RoloscopeManager.getInstance().setState(2);
		AppPreferences.putBoolean("roloscope_coach_mark_shown", true);
		Intent roloscope = new Intent(ApplicationNekt.getAppContext(), RoloscopeOverlay.class);
		roloscope.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		ApplicationNekt.getAppContext().startActivity(roloscope);
	}

	/**
	 * Replaces any existing trash window with a new full-width strip. It is added hidden, so it
	 * appears only during a drag or a long press.
	 */
	private void addTrashView() {
		if (trashView != null)
			removeTrashView();

		trashView = View.inflate(ApplicationNekt.getAppContext(), R.layout.trash_layout, null);
		intersectView = trashView.findViewById(R.id.intersect_view);
		normalView = trashView.findViewById(R.id.normal_view);
		trashIcon = trashView.findViewById(R.id.ro_trash_icon);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, getOverlayType(),
				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD),
				PixelFormat.TRANSLUCENT);
		trashParams = layoutParams;
		WindowManager windowManager = (WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		trashParams.gravity = Gravity.START | Gravity.TOP;
		// Uses the platform's input-method window animation for the trash showing and hiding.
		trashParams.windowAnimations = android.R.style.Animation_InputMethod;

		// Measured before adding, so its height is known and y can place the strip flush against
		// the bottom edge.
		trashView.measure(screenSize.x, screenSize.y);
		trashParams.y = screenSize.y - trashView.getMeasuredHeight();

		try {
			trashView.setVisibility(View.GONE);
			windowManager.addView(trashView, trashParams);
		} catch (Exception exc) {
			Utilities.log(5, "Exception while adding trash to window: " + exc.getMessage());
		}
	}

	private void removeTrashView() {
		try {
			((WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE)).removeView(trashView);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Hit test against an icon-sized box centred at the bottom of the screen, not against the
	 * trash view's own bounds. On a 1080x1920 screen with a 120x120 icon, the box is
	 * (480,1800)-(600,1920).
	 */
	private boolean isIntersectingTrash() {
		Rect rect1 = new Rect(bubbleParams.x, bubbleParams.y, bubbleParams.x + bubbleView.getMeasuredWidth(), bubbleParams.y
				+ bubbleView.getMeasuredHeight());
		int trashLeft = (screenSize.x / 2) - trashIcon.getMeasuredWidth() / 2;
		int trashRight = (screenSize.x / 2) + trashIcon.getMeasuredWidth() / 2;
		int trashTop = screenSize.y - trashIcon.getMeasuredHeight();
		int trashBottom = screenSize.y;
		Rect rect2 = new Rect(trashLeft, trashTop, trashRight, trashBottom);
		return Rect.intersects(rect1, rect2);
	}

	public void showBubble() {
		// No overlay is drawn while the keyguard is locked; the manager shows a notification
		// instead.
		if (Utilities.isKeyguardLocked(ApplicationNekt.getAppContext())) {
			RoloscopeManager.getInstance().showNotification();
		} else {
			// Any previous bubble and trash are removed first, so repeated calls do not stack
			// windows.
			if (bubbleView != null)
				removeBubble();

			initScreenSize();
			bubbleView = View.inflate(ApplicationNekt.getAppContext(), R.layout.bubble_with_name_card, null);
			if (AppPreferences.getBoolean3("roloscope_coach_mark_shown"))
				bubbleView.findViewById(R.id.bubble_card_container).setVisibility(View.GONE);
			else
				bubbleView.findViewById(R.id.bubble_card_container).setVisibility(View.VISIBLE);

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, getOverlayType(),
					(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD),
					PixelFormat.TRANSLUCENT);
			bubbleParams = layoutParams;
			WindowManager windowManager = (WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			bubbleParams.gravity = Gravity.START | Gravity.TOP;

			int bubbleX = AppPreferences.getInt2("bubble_x_position");
			int bubbleY = AppPreferences.getInt2("bubble_y_position");
			// A stored y of -1 means no saved position, and the bubble then starts at 45% of the
			// screen height.
			if (bubbleY != -1) {
				boolean wasLandscape = AppPreferences.getBoolean3("bubble_is_landscape");
				boolean isLandscape = isLandscape();
				if ((wasLandscape && isLandscape) || (!wasLandscape && !isLandscape)) {
					// Orientations same. Set bubble position.
					bubbleParams.y = bubbleY;
				} else {
					// Orientations changed. Position the bubble in previous relative position to the screen height.
					float bubbleLocationRatio = (float) bubbleY / screenSize.x;
					// Example: y 960 saved in portrait on a 1080x1920 screen. After rotating to
					// 1920x1080, the current width 1920 equals the old height, so the ratio is 0.5
					// and y becomes 540.
					bubbleParams.y = (int) (bubbleLocationRatio * screenSize.y);
				}
			} else
				bubbleParams.y = (int) (screenSize.y * 0.45f);
			// x is not restored as stored. A saved 0 leaves the bubble on the left edge; any other
			// value puts it flush against the right edge, matching the two snap positions.
			if (bubbleX != 0) {
					bubbleView.measure(screenSize.x, screenSize.y);
					bubbleParams.x = screenSize.x - bubbleView.getMeasuredWidth();
			}

			// Saved at once, so a later show or collapse reads the adjusted position and the
			// current orientation.
			saveBubblePosition();
			bubbleView.setOnTouchListener(touchListener);
			bindBubbleContent(bubbleView);

			try {
				// The trash must exist before the bubble can be touched, because the touch
				// listener reads trashView, intersectView, normalView and trashIcon.
				addTrashView();
				windowManager.addView(bubbleView, bubbleParams);
			} catch (Exception exc) {
				Utilities.log(5, "Exception while adding bubble to window: " + exc.getMessage());
			}
		}
	}

	/**
	 * Binds the manager's first bubble into whatever bubble view it is given, which lets
	 * collapseToRo reuse it for its animated copy. With no first bubble it only logs and leaves
	 * the view unbound.
	 */
	public void bindBubbleContent(View bubble) {
		RoloBubble firstEventData = RoloscopeManager.getInstance().getFirstBubble();
		if (firstEventData == null) {
			Utilities.log(5, "Invalid case. Bubble data should not be null in setBubbleContent.");
			return;
		}
		int badgeCount = RoloscopeManager.getInstance().getBubbleCount();

		ImageView profileImage = bubble.findViewById(R.id.profile_image);
		ImageView sourceImage = bubble.findViewById(R.id.source_img);
		RelativeLayout profileTileLayout = bubble.findViewById(R.id.profile_tile_layout);
		TextView profileLetterTile = bubble.findViewById(R.id.profile_letter_tile);
		RelativeLayout badgeTileLayout = bubble.findViewById(R.id.badge_tile_layout);
		TextView badgeLetterTile = bubble.findViewById(R.id.badge_letter_tile);

		String name = null;
		// Only a known contact, one with a photo URI, passes a name to the avatar helper. Unknown
		// numbers reach it with a null name.
		if (firstEventData.getPhotoUri() != null) {
			// Show profile image from photo uri if exists.
			String imageUrl = Utilities.getContactPhotoUrl(firstEventData.getPhotoUri());
			if (!Utilities.isEmpty2(imageUrl)) {
				ImageUtils.loadImageUncached(imageUrl, ApplicationNekt.getAppContext(), profileImage,
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				profileImage.setVisibility(View.VISIBLE);
			} else
				profileImage.setVisibility(View.GONE);

			name = firstEventData.getDisplayName();
		} else {
			// Unknown number. Hide profile image.
			profileImage.setVisibility(View.GONE);
		}

		AvatarHelper.setAvatarInitialThemed(ApplicationNekt.getAppContext(), profileTileLayout, profileLetterTile, name, null,
				ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_bubble_corner_radius), true);

		// A single pending bubble shows the logo badge. Any other count, zero included, shows the
		// numeric badge tile.
		if (badgeCount == 1) {
			sourceImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.logo_badge));
			sourceImage.setVisibility(View.VISIBLE);
			badgeTileLayout.setVisibility(View.GONE);
		} else {
			AvatarHelper.setBadge(ApplicationNekt.getAppContext(), badgeTileLayout, badgeLetterTile, badgeCount);
			sourceImage.setVisibility(View.GONE);
			badgeTileLayout.setVisibility(View.VISIBLE);
		}

		bindCardText(bubble, firstEventData);
	}

	/**
	 * After the coach mark, the card shows the contact's name and number, or the number and an
	 * add-to-contact prompt for an unknown caller. Before it, the card shows fixed introductory
	 * strings. In the first case the container is hidden, but the texts are still set.
	 */
	private void bindCardText(View bubble, RoloBubble firstEventData) {
		TextView mainText = bubble.findViewById(R.id.bubble_card_main_text);
		TextView subText = bubble.findViewById(R.id.bubble_card_sub_text);
		mainText.setVisibility(View.VISIBLE);
		subText.setVisibility(View.VISIBLE);

		if (AppPreferences.getBoolean3("roloscope_coach_mark_shown")) {
			bubble.findViewById(R.id.bubble_card_container).setVisibility(View.GONE);
			if (firstEventData.getPhotoUri() != null) {
				mainText.setText(firstEventData.getDisplayName());
				subText.setText(firstEventData.getRawNumber());
			} else {
				mainText.setText(firstEventData.getRawNumber());
				subText.setText(ApplicationNekt.getAppContext().getString(R.string.add_to_contact));
			}
		} else {
			mainText.setText(ApplicationNekt.getAppContext().getString(R.string.tap_to_see_more));
			subText.setText(ApplicationNekt.getAppContext().getString(R.string.roloscope));
		}
	}

	/**
	 * Rebinds the existing bubble in place without adding windows again; does nothing if no bubble
	 * view exists.
	 */
	public void refreshBubble() {
		if (Utilities.isKeyguardLocked(ApplicationNekt.getAppContext())) {
			RoloscopeManager.getInstance().showNotification();
		} else {
			if (bubbleView != null)
				bindBubbleContent(bubbleView);
		}
	}

	/**
	 * Detaches the touch listener, then removes both windows, swallowing any exception. The view
	 * fields keep their references afterward.
	 */
	public void removeBubble() {
		try {
			if (bubbleView != null) {
				bubbleView.setOnTouchListener(null);
				((WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE)).removeView(bubbleView);
			}
			if(trashView != null)
				removeTrashView();
		} catch (Exception e) {
		}
	}

	/**
	 * Plays a 400 ms slide of a temporary copy of the bubble to the saved position, then shows the
	 * real bubble. The copy starts at the manager's X offset and a margin below the status bar.
	 * Example: a start of (40,150) and a saved (880,860) translate it by 840 and 710.
	 */
	public void collapseToRo() {
		int statusBarHeight = Utilities.getStatusBarHeight(ApplicationNekt.getAppContext());
		int yMargin = ((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.med_margin)) + statusBarHeight;
		int[] start = {RoloscopeManager.getInstance().getBubbleOffsetX(), yMargin};
		int[] end = {AppPreferences.getInt2("bubble_x_position"), AppPreferences.getInt2("bubble_y_position")};

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, getOverlayType(),
				(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD),
				PixelFormat.TRANSLUCENT);

		FrameLayout dummyContainer = new FrameLayout(ApplicationNekt.getAppContext());
		View dummyBubble = View.inflate(ApplicationNekt.getAppContext(), R.layout.bubble_with_name_card, null);
		dummyBubble.findViewById(R.id.bubble_card_container).setVisibility(View.GONE);
		// These local FrameLayout params shadow the bubbleParams field, which this method leaves
		// alone; the margins place the copy at the start point.
		FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		bubbleParams.setMargins(start[0], start[1], 0, 0);
		dummyBubble.setLayoutParams(bubbleParams);
		dummyContainer.addView(dummyBubble);

		WindowManager windowManager = (WindowManager) ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			// The full-screen container lets the copy move anywhere without resizing the window.
			windowManager.addView(dummyContainer, layoutParams);
		} catch (Exception exc) {
			Utilities.log(5, "RO collapse. Exception while adding dummy bubble to window: " + exc.getMessage());
		}

		bindBubbleContent(dummyBubble);
		// Each translation runs from zero to the end-minus-start difference, so the copy lands on
		// the saved coordinates.
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(dummyBubble, "translationY", 0, (float) (end[1] - start[1]));
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(dummyBubble, "translationX", 0, (float) (end[0] - start[0]));
		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim3, anim2);
		set.setDuration(400);
		set.start();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				try {
					// The real bubble is added before the copy is removed, so one of the two stays
					// on screen throughout the switch.
					showBubble();
					windowManager.removeView(dummyContainer);
				} catch (Exception exc) {
					Utilities.log(5, "RO collapse. Exception while removing dummy bubble to window: "
							+ exc.getMessage());
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

}
