/*
 * Presents pairs of likely duplicate contacts as two cards and lets the user merge, reject, skip
 * (by button or swipe), delete one of them, or undo the last step. Every data operation is a
 * BackgroundTask tagged with a request number, and all results come back through resultListener
 * into onResponse. The 729 response fills contactSet: its head is the primary contact, and the
 * first of that contact's tags names the secondary one. Each user action first detaches input and
 * records itself through saveMergeAction, then starts an exit animation; the animation's end posts
 * a message to messageHandler, whose handlers show a result view if needed and call refreshCards.
 * refreshCards binds the next pair and runs an entry animation that re-attaches the input
 * listeners, while undo fetches the stored previous action (737) and the stored action is run
 * (738) when the set runs out or the activity is destroyed.
 */
package com.velsalin.rolo.ui.activities;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.animation.ViewAnimations;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.support.SwipeListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivityMergeAnimation extends SyncResultActivity implements
        OnClickListener {

    /**
     * Lottie view shown after a merge; hideAnimationListener is attached to it for one run and
     * removed again in onHandleMsgAnimHide.
     */
    private LottieAnimationView animationView;
    /**
     * Single callback handed to every BackgroundTask and routed to onResponse by request number.
     * It is created in onCreate before the first request is made, since each task receives it at
     * construction.
     */
    private ValueCallback resultListener;
    /**
     * Stays null until the first 729 response. Index 0 is the contact on the left card;
     * advanceContactSet removes it and addContactToSet pushes an undone contact back in front.
     */
    ArrayList<ContactItem> contactSet = null;
    private ContactItem primaryContact;
    private ContactItem secondaryContact;
    /**
     * Set by an undo click and consumed by the next refreshCards, which then plays the back-in
     * animation instead of the forward one.
     */
    boolean undoPending = false;
    /**
     * Cleared by a skip and set by a cancelled swipe; onHandleMsgSwipeDelay reads it and then
     * inverts it.
     */
    boolean swipeActive = false;
    /**
     * Card the user last tapped: 1 for the left, 2 for the right, 0 before any tap. It is recorded
     * before the async lookup so that the delete dialog's dismiss handler knows which card to save
     * and fade.
     */
    private int pressedSlot = 0;
    private LinearLayout swipeLayout;
    private SwipeListener swipeListener;
    /**
     * hint1/hint2 show up to two numbers from the primary contact's note, and hint3/hint4 (the
     * secondary fields) do the same for the secondary contact.
     */
    private TextView primaryHint1;
    private TextView primaryHint2;
    private TextView secondaryHint1;
    private TextView secondaryHint2;

    /**
     * Request 739, logged as REMOVE_PREV_MERGE_ACTION, sent only after a 737 response returned a
     * contact. It carries no data and shares the serial executor with the other previous-action
     * requests.
     */
    private void removePrevMergeAction() {
        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                null, 739).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR,
                new Void[0]);
    }

    /**
     * Request 738, logged as RUN_PREV_MERGE_ACTION, issued when the duplicate set comes back empty
     * and from onDestroy. Its Boolean result is only logged.
     */
    private void runPrevMergeAction() {
        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                null, 738).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR,
                new Void[0]);
    }

    // Normalizes phone numbers to digits only and drops duplicates
    private ArrayList<String> parsePhoneNumbers(JSONArray numbers) {
        // Keeps first-seen order, so hint1 shows the first distinct entry of the note and hint2
        // the second.
        ArrayList<String> phoneNumbers = new ArrayList<>();
        for (int index = 0; index < numbers.length(); index++) {
            // Entries that fail isPhoneNumber are kept as their plain string, without normalizing.
            String number = numbers.opt(index).toString();
            if (Utilities.isPhoneNumber(number)) {
                number = Utilities.normalizeNumber(number);
                if (!Utilities.isEmpty2(number)) {
                    // Removes every non-digit character, so a normalized "+1-555" becomes "1555".
                    // This step is skipped when normalizeNumber returns an empty value.
                    number = number.replaceAll("\\D", "");
                }
            }
            // Duplicates are compared as exact strings after normalizing. Two spellings that
            // reduce to the same digits therefore keep only the first.
            if (!phoneNumbers.contains(number)) {
                phoneNumbers.add(number);
            }
        }
        return phoneNumbers;
    }

    /**
     * Detaches every click and touch listener the cards use, so no second action can start while a
     * save or undo and its animation are running. isInstallIdPopupShown attaches the same set
     * again once an entry animation ends.
     */
    private void onReload() {
        findViewById(R.id.merge_button).setOnClickListener(null);
        findViewById(R.id.unmerge_button).setOnClickListener(null);
        findViewById(R.id.first_profile_image_container).setOnClickListener(null);
        findViewById(R.id.second_profile_image_container).setOnClickListener(null);
        findViewById(R.id.undo_button).setOnClickListener(null);
        this.swipeLayout.setOnTouchListener(null);
        findViewById(R.id.bottom_layout).setOnTouchListener(null);
    }

    /**
     * Hands the swipe progress, or 0 to reset, to ViewAnimations.slideHorizontally for both cards.
     * No listener is given, so nothing follows its end.
     */
    private void setContactsAlpha(float alpha) {
        ViewAnimations.slideHorizontally(null,
                findViewById(R.id.contact_one),
                findViewById(R.id.contact_two), alpha);
    }

    /**
     * Records the user's decision on the shown pair as request 736 (SAVE_PREV_MERGE_ACTION).
     * Without both contacts it only logs and returns, and it leaves input attached.
     */
    private void saveMergeAction(int action, int lastPressedSlot) {
        if (this.primaryContact == null || this.secondaryContact == null) {
            Utilities.log(5, "@saveMergeAction Primary or secondary contact is null");
            return;
        }

        // Input stays detached until the entry animation started by refreshCards finishes.
        onReload();

        // The set is advanced before the pair's keys are read. This is safe because
        // advanceContactSet changes only contactSet and the primary's tags, not the primaryContact
        // or secondaryContact fields, so the keys below are still those of the pair on screen.
        advanceContactSet(action);

        ArrayList<Object> data = new ArrayList<>();
        data.add(this.primaryContact.getKey());
        data.add(this.secondaryContact.getKey());
        data.add(action);
        // The slot is appended only when a card was tapped, so the list holds 3 or 4 entries.
        // Deleting from the right card sends [primaryKey, secondaryKey, 43, 2], while a merge
        // sends [primaryKey, secondaryKey, 40].
        if (lastPressedSlot != 0) {
            data.add(lastPressedSlot);
        }

        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                data, 736).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR,
                new Void[0]);
    }

    /**
     * Fades out a single card and then sends message 22, which ends in refreshCards. The
     * zero-delay post queues the message behind the current animation callback instead of
     * refreshing inside it.
     */
    private void animateThenRefresh(View view) {
        ViewAnimations.fadeOut(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(22);
                    }
                }, 0);
            }
        }, view);
    }

    /**
     * Opens the detail dialog for the contact found by the 136 lookup. When its dismiss listener
     * fires, the step is saved as action 43 with the tapped slot and only that card is faded. A
     * slot of 0 saves without animating.
     */
    private void showDeleteDialog(Publication contact) {
        new DialogHelper().showDetailDialogWithListener(this, contact, new Listeners.DismissListener() {
            @Override
            public void onDismiss() {
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_delete_contact");
                ActivityMergeAnimation.this.saveMergeAction(43, ActivityMergeAnimation.this.pressedSlot);
                if (ActivityMergeAnimation.this.pressedSlot == 1) {
                    ActivityMergeAnimation.this.animateThenRefresh(ActivityMergeAnimation.this.findViewById(R.id.contact_one));
                } else if (ActivityMergeAnimation.this.pressedSlot == 2) {
                    ActivityMergeAnimation.this.animateThenRefresh(ActivityMergeAnimation.this.findViewById(R.id.contact_two));
                }
            }
        });
    }

    /**
     * Puts the contact returned by an undo back at the head of contactSet, unless the head already
     * has the same key (compared ignoring case). In either case the cards are refreshed. A null
     * set or item returns before refreshing.
     */
    private void addContactToSet(ContactItem item) {
        if (this.contactSet == null || item == null) {
            return;
        }
        if (this.contactSet.size() > 0) {
            ContactItem storedContact = (ContactItem) this.contactSet.get(0);
            if (item.getKey().equalsIgnoreCase(storedContact.getKey())) {
                Utilities.log(5, "both contact id is matching, ");
            } else {
                Utilities.log(5, "contact id is not matching");
                this.contactSet.add(0, item);
            }
        } else {
            Utilities.log(5, "contactSet.size() is 0 so adding new");
            this.contactSet.add(0, item);
        }
        refreshCards();
    }

    /**
     * Draws one card: the initials avatar is set first with the unknown-contact drawable as
     * fallback, then the photo is loaded over it when a URL exists. Tapping the card reaches this
     * activity's onClick.
     */
    private void bindContactView(ContactImageView contactImageView, ContactItem item) {
        String imageUrl = Utilities.getPhotoUrl(item);
        String title = item.getTitle();
        TextView initialView = contactImageView.avatarInitial;
        AvatarHelper.setAvatarInitial(this, contactImageView.avatarLayout, initialView, title,
                String.valueOf(R.drawable.unknown_contact));
        // With no photo URL the image is cleared and set GONE (8), leaving only the initials.
        // Otherwise it is loaded uncached at the avatar size and made VISIBLE (0).
        if (Utilities.isEmpty2(imageUrl)) {
            ImageUtils.clearImage(contactImageView.avatarImage);
            contactImageView.avatarImage.setVisibility(8);
        } else {
            ImageUtils.loadImageUncached(imageUrl,
                    ApplicationNekt.getAppContext(), contactImageView.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            contactImageView.avatarImage.setVisibility(0);
        }
        contactImageView.setTag(R.drawable.unknown_contact);
        contactImageView.setOnClickListener(this);
        // The badge uses INVISIBLE (4) rather than GONE, so the card keeps the same layout whether
        // or not the badge shows.
        if (item.isVisible()) {
            contactImageView.badgeView.setVisibility(0);
        } else {
            contactImageView.badgeView.setVisibility(4);
        }
    }

    /**
     * Single entry point for every BackgroundTask result; requestId is the number the task was
     * created with.
     */
    private void onResponse(Object result, int requestId) {
        switch (requestId) {
            case 729:
                Utilities.log(5, "GET_DUPLICATES_CONTACT_SET response");
                // A null result only logs, so the cards stay at alpha 0 and no input listener is
                // re-attached.
                if (result != null) {
                    this.contactSet = (ArrayList) result;
                    // An empty set means no pairs remain: the stored previous action is run and
                    // the "no more" view is shown instead of cards.
                    if (this.contactSet.size() == 0) {
                        Utilities.log(5, "Assume as all possible matches are reviewed");
                        runPrevMergeAction();
                        showNoMoreMerge();
                        return;
                    }
                    // Binds the head pair, then the slide-in animation re-attaches input when it
                    // ends.
                    loadPrimaryContact();
                    fadeInContacts();
                    return;
                }
                Utilities.log(5, "GET_DUPLICATES_CONTACT_SET response is null");
                return;
            case 736:
                Utilities.log(5, "SAVE_PREV_MERGE_ACTION response");
                return;
            case 737:
                Utilities.log(5, "GET_PREV_MERGE_ACTION response");
                // A null result leaves input detached, because requestPreviousMergeAction called
                // onReload and only a refresh re-attaches it.
                if (result != null) {
                    removePrevMergeAction();
                    addContactToSet((ContactItem) result);
                    return;
                }
                return;
            case 738:
                Utilities.log(5, "RUN_PREV_MERGE_ACTION response");
                // Result is expected to be a Boolean; the outcome is logged either way and changes
                // nothing on screen.
                if (((Boolean) result).booleanValue()) {
                    Utilities.log(5, "Previous action completed");
                    return;
                } else {
                    Utilities.log(5, "Previous action failled");
                    return;
                }
            case 739:
                Utilities.log(5, "REMOVE_PREV_MERGE_ACTION response");
                return;
            case 136:
                // Result of queryContactByNumber: a Publication opens the delete dialog for the
                // card recorded in pressedSlot.
                if (result != null) {
                    showDeleteDialog((Publication) result);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Looks up the tapped contact by its key with the "ctcid" parameter as request 136. It runs on
     * the thread-pool executor, not the serial one used for merge actions.
     */
    private void queryContactByNumber(String key, int pressedSlot) {
        this.pressedSlot = pressedSlot;
        String[] params = new String[]{key, "ctcid"};
        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                params, 136).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                new Void[0]);
    }

    /**
     * Attaches the listeners that onReload removes: the card and button clicks go to this
     * activity's onClick and the touches go to swipeListener. It runs at the end of each entry
     * animation and once in onCreate.
     */
    private void isInstallIdPopupShown() {
        findViewById(R.id.merge_button).setOnClickListener(this);
        findViewById(R.id.unmerge_button).setOnClickListener(this);
        findViewById(R.id.first_profile_image_container).setOnClickListener(this);
        findViewById(R.id.second_profile_image_container).setOnClickListener(this);
        findViewById(R.id.undo_button).setOnClickListener(this);
        this.swipeLayout.setOnTouchListener(this.swipeListener);
        findViewById(R.id.bottom_layout).setOnTouchListener(this.swipeListener);
    }

    /**
     * Moves past the pair just handled. An empty or null set triggers a new 729 request instead.
     */
    private void advanceContactSet(int action) {
        if (this.contactSet == null || this.contactSet.size() <= 0) {
            Utilities.log(5, "primaryContact contact is null");
            Utilities.log(5, "All local contcats are reviewed request for new contact set");
            requestDuplicateSet();
            return;
        }
        // The first tag is the one loadPrimaryContact paired with the primary, so dropping it
        // exposes the next candidate. With tags [A, B], merging with A leaves [B] and the primary
        // stays at index 0 paired with B.
        ArrayList tags = this.primaryContact.getTags();
        if (tags.size() > 0) {
            tags.remove(0);
        }
        // The primary leaves the set once its tags are used up, or at once for action 43, since
        // deleting a contact ends all of its pairings.
        if (tags.size() == 0 || action == 43) {
            this.contactSet.remove(0);
        }
    }

    /**
     * Makes undo available. It is called only after the forward swipe-out animation, so a pair
     * reached by undo does not offer undo again.
     */
    private void onRefresh() {
        findViewById(R.id.undo_button).setVisibility(0);
        findViewById(R.id.undo_button).setOnClickListener(this);
    }

    /**
     * INVISIBLE plus a null listener, so the button keeps its space but cannot be tapped.
     */
    private void hideUndoButton() {
        findViewById(R.id.undo_button).setVisibility(4);
        findViewById(R.id.undo_button).setOnClickListener(null);
    }

    /**
     * GONE collapses the secondary hints; bindContacts hides them before refilling them.
     */
    private void hideSecondaryHints() {
        this.secondaryHint1.setVisibility(8);
        this.secondaryHint2.setVisibility(8);
    }

    private void hidePrimaryHints() {
        this.primaryHint1.setVisibility(8);
        this.primaryHint2.setVisibility(8);
    }

    private void showNoMoreMerge() {
        findViewById(R.id.no_more_merge).setVisibility(0);
    }

    /**
     * Fills both cards and their number hints. If either contact is missing it requests a fresh
     * duplicate set instead.
     */
    private void bindContacts() {
        if (this.primaryContact == null || this.secondaryContact == null) {
            Utilities.log(5, "Primary or secondary contact is null");
            requestDuplicateSet();
            return;
        }
        ((TextView) findViewById(R.id.first_contact_name)).setText(this.primaryContact.getTitle());
        ((TextView) findViewById(R.id.second_contact_name)).setText(this.secondaryContact.getTitle());
        ContactImageView firstContact = (ContactImageView) findViewById(R.id.first_profile_image_container);
        ContactImageView secondContact = (ContactImageView) findViewById(R.id.second_profile_image_container);
        bindContactView(firstContact, this.primaryContact);
        bindContactView(secondContact, this.secondaryContact);
        // Hints are hidden first, so a contact with an empty note or fewer than two numbers shows
        // no stale values from the previous pair.
        hidePrimaryHints();
        if (!Utilities.isEmpty2(this.primaryContact.getNote())) {
            try {
                TextView[] hints = new TextView[]{this.primaryHint1, this.primaryHint2};
                // The note is read as a JSON array of numbers. For a note of three distinct
                // numbers only the first two get labels, because the loop stops at index 2.
                ArrayList<String> values = parsePhoneNumbers(new JSONArray(this.primaryContact.getNote()));
                for (int index = 0; index < values.size() && index < 2; index++) {
                    Utilities.setSourceLabel(hints[index], values.get(index), this.primaryContact.getTitle());
                }
            } catch (JSONException e) {
                // A note that is not a JSON array leaves both hints hidden.
                hidePrimaryHints();
            }
        }
        hideSecondaryHints();
        if (!Utilities.isEmpty2(this.secondaryContact.getNote())) {
            try {
                TextView[] hints2 = new TextView[]{this.secondaryHint1, this.secondaryHint2};
                ArrayList<String> values2 = parsePhoneNumbers(new JSONArray(this.secondaryContact.getNote()));
                for (int index2 = 0; index2 < values2.size() && index2 < 2; index2++) {
                    Utilities.setSourceLabel(hints2[index2], values2.get(index2), this.secondaryContact.getTitle());
                }
            } catch (JSONException e2) {
                hideSecondaryHints();
            }
        }
    }

    /**
     * Makes the head of contactSet the primary and resolves its first tag through ContactCache as
     * the secondary. An empty or null set requests a new one and binds nothing.
     */
    private void loadPrimaryContact() {
        if (this.contactSet == null || this.contactSet.size() <= 0) {
            Utilities.log(5, "primaryContact contact is null");
            Utilities.log(5, "All local contcats are reviewed request for new contact set");
            requestDuplicateSet();
            return;
        }
        this.primaryContact = (ContactItem) this.contactSet.get(0);
        ArrayList<String> tags = this.primaryContact.getTags();
        // With no tags, secondaryContact is not reassigned and keeps whatever value it had before.
        if (tags == null || tags.size() <= 0) {
            Utilities.log(5, "secondaryContact contact is null or empt");
        } else {
            this.secondaryContact = ContactCache.getInstance().getContactById((String) tags.get(0));
            if (this.secondaryContact != null) {
                Utilities.log(5, "secondaryContact = " + this.secondaryContact.getTitle());
            } else {
                Utilities.log(5, "secondaryContact contact is null");
            }
        }
        bindContacts();
    }

    /**
     * Entry animation for a newly loaded set; input is re-attached only when it ends.
     */
    private void fadeInContacts() {
        ViewAnimations.slideInFromRight(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.isInstallIdPopupShown();
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Exit animation for a merge; its end sends message 10, which plays the merge success view.
     */
    private void animateMergeOut() {
        ViewAnimations.slideApartVertically(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(10);
                    }
                }, 0);
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Exit animation for a reject; its end sends message 12, which shows the "unmerged" result and
     * refreshes after resultDelay.
     */
    private void animateUnmergeOut() {
        ViewAnimations.fadeOutAndSlide(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(12);
                    }
                }, 0);
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Exit animation for a skip, whether by button or by swipe; its end sends message 20, which
     * leads straight to refreshCards.
     */
    private void animateSkipOut() {
        ViewAnimations.slideInFromLeft(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(20);
                    }
                }, 0);
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Entry animation used after an undo. It re-attaches input but leaves the undo button hidden.
     */
    private void animateSwipeBackIn() {
        ViewAnimations.slideInFromLeftReset(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.isInstallIdPopupShown();
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Forward entry animation: when it ends, the undo button is shown and input is re-attached.
     */
    private void animateSwipeOut() {
        ViewAnimations.slideInFromRight(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ActivityMergeAnimation.this.onRefresh();
                ActivityMergeAnimation.this.isInstallIdPopupShown();
            }
        }, findViewById(R.id.contact_one), findViewById(R.id.contact_two));
    }

    /**
     * Binds the pair now at the head of contactSet, hides the result view and shows the card
     * container with both cards at alpha 0, so the entry animation starts from invisible.
     */
    private void refreshCards() {
        loadPrimaryContact();
        findViewById(R.id.response_layout).setVisibility(8);
        findViewById(R.id.contact_one).setAlpha(0.0f);
        findViewById(R.id.contact_two).setAlpha(0.0f);
        findViewById(R.id.card_view_container).setVisibility(0);
        // With an empty set, loadPrimaryContact has already requested a new one. The cards stay
        // invisible and input stays detached until that 729 response fades them in.
        if (this.contactSet == null || this.contactSet.size() <= 0) {
            return;
        }
        // The flag is cleared here, so only the first refresh after an undo uses the back-in
        // animation.
        if (this.undoPending) {
            this.undoPending = false;
            animateSwipeBackIn();
            return;
        }
        animateSwipeOut();
    }

    private void playMergeSuccess() {
        // MediaPlayer.create returns an already prepared player, so the start() call below begins
        // playback. The completion listener releases the player when the sound ends.
        MediaPlayer mp = MediaPlayer.create(this, R.raw.swoosh_bubble_pop_v2);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });

        mp.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
            }
        });
        mp.start();

        // Replaces the cards with the Lottie animation and the "merged" text at full alpha.
        findViewById(R.id.animation_view).setVisibility(0);
        findViewById(R.id.response_icon).setVisibility(8);
        findViewById(R.id.card_view_container).setVisibility(8);
        this.animationView.playAnimation();
        // The listener is added for this run only; its end sends message 14, which removes it and
        // refreshes the cards.
        this.animationView.addAnimatorListener(this.hideAnimationListener);
        ((TextView) findViewById(R.id.response_text)).setText(R.string.merged);
        findViewById(R.id.response_layout).setAlpha(1.0f);
        findViewById(R.id.response_layout).setVisibility(0);
    }

    /**
     * Shows the "unmerged" icon and text instead of the animation. The layout starts at alpha 0 so
     * that fadeInStaggered can bring it in.
     */
    private void showUnmergedResponse() {
        findViewById(R.id.card_view_container).setVisibility(8);
        findViewById(R.id.animation_view).setVisibility(8);
        findViewById(R.id.response_icon).setVisibility(0);
        ((TextView) findViewById(R.id.response_text)).setText(R.string.unmerged);
        findViewById(R.id.response_layout).setAlpha(0.0f);
        findViewById(R.id.response_layout).setVisibility(0);
        ViewAnimations.fadeInStaggered(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        }, new View[]{findViewById(R.id.response_layout)});
    }

    /**
     * Starts both cards invisible before the first set arrives, so that fadeInContacts reveals
     * them.
     */
    private void hideContacts() {
        findViewById(R.id.contact_one).setAlpha(0.0f);
        findViewById(R.id.contact_two).setAlpha(0.0f);
    }

    /**
     * Request 729, logged as GET_DUPLICATES_CONTACT_SET, on the thread-pool executor. It is sent
     * from onCreate and whenever the local set or pair runs out.
     */
    private void requestDuplicateSet() {
        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                null, 729).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                new Void[0]);
    }

    /**
     * Starts an undo: input is detached and request 737 (GET_PREV_MERGE_ACTION) is queued on the
     * same serial executor as the save request. A non-null result is put back at the head of the
     * set.
     */
    private void requestPreviousMergeAction() {
        onReload();
        new BackgroundTask(ApplicationNekt.getAppContext(), this.resultListener,
                null, 737).executeOnExecutor(BackgroundTask.SERIAL_EXECUTOR,
                new Void[0]);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Each card action saves first and then animates, so the refresh at
        // the animation's end reads the already advanced set.
        switch (view.getId()) {
            case R.id.first_profile_image_container:
                if (this.primaryContact == null) {
                    return;
                }
                queryContactByNumber(this.primaryContact.getKey(), 1);
                return;
            case R.id.merge_button:
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_merge");
                // A slot of 0 means the saved list carries no slot for merge, reject or skip.
                saveMergeAction(40, 0);
                animateMergeOut();
                return;
            case R.id.next_icon:
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_skip");
                // The swipe flag is cleared so a pending swipe-delay message does not reset the
                // cards during the skip animation.
                this.swipeActive = false;
                saveMergeAction(735, 0);
                animateSkipOut();
                return;
            case R.id.previous_icon:
            case R.id.undo_button:
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_undo");
                hideUndoButton();
                // Set before the request so that the refresh triggered by the undo result picks
                // the back-in animation.
                this.undoPending = true;
                requestPreviousMergeAction();
                return;
            case R.id.second_profile_image_container:
                if (this.secondaryContact == null) {
                    return;
                }
                queryContactByNumber(this.secondaryContact.getKey(), 2);
                return;
            case R.id.unmerge_button:
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_reject");
                saveMergeAction(42, 0);
                animateUnmergeOut();
                return;
            default:
                return;
        }
    }

    /**
     * Milliseconds between a cancelled swipe and message 24.
     */
    private int swipeDelay = 100;
    /**
     * Milliseconds the "unmerged" result stays visible before message 18 refreshes the cards.
     */
    private int resultDelay = 500;

    private void onHandleMsgMergeDone() {
        playMergeSuccess();
    }

    /**
     * Shows the result view, then after resultDelay (500 ms) sends message 18 to bring in the next
     * pair.
     */
    private void onHandleMsgUnmergeDone() {
        showUnmergedResponse();
        this.messageHandler.postDelayed(new Runnable() {
            public void run() {
                ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(18);
            }
        }, (long) this.resultDelay);
    }

    /**
     * Removes the listener added in playMergeSuccess, so the next merge does not fire message 14
     * twice, and then loads the next pair.
     */
    private void onHandleMsgAnimHide() {
        if (this.animationView != null) {
            this.animationView.removeAnimatorListener(this.hideAnimationListener);
        }
        refreshCards();
    }

    private void onHandleMsgRefreshOne() {
        refreshCards();
    }

    private void onHandleMsgSkipDone() {
        refreshCards();
    }

    private void onHandleMsgRefresh() {
        refreshCards();
    }

    // After a cancelled swipe, the second pass resets the cards' position
    private void onHandleMsgSwipeDelay() {
        // After one cancel the flag is true, so the cards are reset to 0 and the flag drops to
        // false. If a skip cleared it within swipeDelay, nothing is reset and the flag flips to
        // true.
        if (this.swipeActive) {
            setContactsAlpha(0.0f);
        }
        this.swipeActive = !this.swipeActive;
    }

    /**
     * Named values of the message codes; the senders and the switch below use the same numbers as
     * literals.
     */
    private final int msgMergeDone = 10;
    private final int msgUnmergeDone = 12;
    private final int msgAnimHide = 14;
    private final int msgRefreshOne = 18;
    private final int msgSkipDone = 20;
    private final int msgRefresh = 22;
    private final int msgSwipeDelay = 24;
    // Each message marks the end of one step of the card animations
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    ActivityMergeAnimation.this.onHandleMsgMergeDone();
                    return;
                case 12:
                    ActivityMergeAnimation.this.onHandleMsgUnmergeDone();
                    return;
                case 14:
                    ActivityMergeAnimation.this.onHandleMsgAnimHide();
                    return;
                case 18:
                    ActivityMergeAnimation.this.onHandleMsgRefreshOne();
                    return;
                case 20:
                    ActivityMergeAnimation.this.onHandleMsgSkipDone();
                    return;
                case 22:
                    ActivityMergeAnimation.this.onHandleMsgRefresh();
                    return;
                case 24:
                    ActivityMergeAnimation.this.onHandleMsgSwipeDelay();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Field rather than inline listener, so onHandleMsgAnimHide can remove this same instance once
     * the merge animation has ended.
     */
    private AnimatorListener hideAnimationListener = new AnimatorListener() {
        public void onAnimationCancel(Animator arg0) {
        }

        public void onAnimationEnd(Animator arg0) {
            ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                public void run() {
                    ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(14);
                }
            }, 0);
        }

        public void onAnimationRepeat(Animator arg0) {
        }

        public void onAnimationStart(Animator arg0) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_animation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.primaryHint1 = (TextView) findViewById(R.id.hint1);
        this.primaryHint2 = (TextView) findViewById(R.id.hint2);
        this.secondaryHint1 = (TextView) findViewById(R.id.hint3);
        this.secondaryHint2 = (TextView) findViewById(R.id.hint4);
        // Swipe gestures mirror the skip button: progress drives the cards' slide, and a completed
        // swipe saves action 735 and plays the skip animation.
        this.swipeListener = new SwipeListener(this) {
            @Override
            public void onSwipeProgress(float deltaPercent) {
                ActivityMergeAnimation.this.setContactsAlpha(deltaPercent);
            }

            @Override
            public void onSwiped() {
                AnalyticsTracker.getInstance().trackEvent("merge_card_action_skip");
                ActivityMergeAnimation.this.swipeActive = false;
                ActivityMergeAnimation.this.saveMergeAction(735, 0);
                ActivityMergeAnimation.this.animateSkipOut();
            }

            @Override
            public void onSwipeCancelled() {
                // Arms the reset that onHandleMsgSwipeDelay performs swipeDelay ms later.
                ActivityMergeAnimation.this.swipeActive = true;
                ActivityMergeAnimation.this.messageHandler.postDelayed(new Runnable() {
                    public void run() {
                        ActivityMergeAnimation.this.messageHandler.sendEmptyMessage(24);
                    }
                }, (long) ActivityMergeAnimation.this.swipeDelay);
            }
        };

        // Must exist before requestDuplicateSet below, because each BackgroundTask receives the
        // listener when it is constructed.
        this.resultListener = new ValueCallback() {
            @Override
            public void onResult(Object componentUsed, int gatewayID) {
                ActivityMergeAnimation.this.onResponse(componentUsed, gatewayID);
            }
        };
        this.swipeLayout = (LinearLayout) findViewById(R.id.swipeableLayout);
        this.swipeLayout.setOnTouchListener(this.swipeListener);
        this.animationView = (LottieAnimationView) findViewById(R.id.animation_view);
        this.animationView.setImageAssetsFolder("images/");
        // Input is attached before any pair is shown; the taps on missing contacts are ignored by
        // the null checks in onClick.
        isInstallIdPopupShown();
        hideUndoButton();
        // The set is requested and the cards hidden; the 729 response fades them in.
        requestDuplicateSet();
        hideContacts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_merge_view, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs the stored previous action when the screen goes away, including after the switch to
        // the list view finishes this activity.
        runPrevMergeAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the list-switch item is handled here; it opens ActivityReviewDuplicates and closes
        // this screen.
        if (item.getItemId() != R.id.menu_list_switch) {
            return super.onOptionsItemSelected(item);
        }
        AnalyticsTracker.getInstance().trackEvent("merge_card_action_switch_to_list_view");
        startActivity(new Intent(this, ActivityReviewDuplicates.class));
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Swipes are ignored while paused; onResume attaches the same listener again.
        this.swipeLayout.setOnTouchListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.swipeLayout.setOnTouchListener(this.swipeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
