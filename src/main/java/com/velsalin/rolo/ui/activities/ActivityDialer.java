/*
 * Runs a dialer screen with two modes: a custom number pad that edits the number field, and a text
 * search toolbar. In both modes one contact result list is filtered through ContactSearchAdapter.
 * Text changes reach the filter through this activity's own TextWatcher methods, which use
 * searchMode to tell the two fields apart. The number field is locked against the soft keyboard,
 * so its edits come from the pad's callbacks. Background work runs as BackgroundTask instances;
 * each result comes back through loaderListener into onAsyncResult, switched on the integer code
 * the task was started with. Row taps and row menu actions look up a contact and then call,
 * message or share it according to DialMode. Actions that need a permission save their inputs so
 * onRequestPermissionsResult can replay them.
 */
package com.velsalin.rolo.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.contacts.MessageListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.PersonName2;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.DialpadAdapter;
import com.velsalin.rolo.ui.support.StatusListener;
import com.velsalin.rolo.ui.support.ContactSearchAdapter;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.permission.PermissionManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own listener for text changes, clicks, back-key long clicks and adapter and
 * contact-cache callbacks; initViews hands this activity to both the result adapter and the
 * dialpad adapter.
 */
public class ActivityDialer extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnLongClickListener, LifecycleListener, MessageListener

        , StatusListener {

    /**
     * Set only by startContactAction just before it launches the code-71 lookup, and read by
     * dispatchContact when that lookup returns, so it always describes the most recent lookup.
     */
    private DialMode mode;
    /**
     * Built in the "share" branch of onFailure; shareContact later adds the looked-up contact to
     * it and starts it.
     */
    private Intent pendingIntent;
    /**
     * Both item decorations are kept in fields so onDestroy can remove exactly the instances added
     * in onCreate.
     */
    private SpacingItemDecoration topDecoration;
    private DividerDecoration bottomDecoration;
    RecyclerView resultsList;
    EditText numberEditText;
    TextView headerText;
    DialpadAdapter contactAdapter;
    RelativeLayout searchToolbar;
    ViewGroup keyboardLayout;
    LinearLayout backKey;
    FloatingActionButton fab;
    FloatingActionButton dialerFab;
    RecyclerView gridView;
    RecyclerView.OnScrollListener scrollListener;
    LinearLayoutManager layoutManager;
    RelativeLayout closeButton = null;
    RelativeLayout backButton = null;


    /**
     * True while the search toolbar drives filtering, false while the number pad does; it decides
     * which EditText feeds the filter and is saved in onSaveInstanceState so it survives
     * recreation.
     */
    boolean searchMode = false;
    /**
     * Turns true only when the show animation ends and false only when the hide animation ends, so
     * during either animation it still holds the previous state.
     */
    boolean keyboardVisible = false;
    EditText searchEditText = null;
    /**
     * Contact list from the latest code-176 load, handed to the result adapter.
     */
    private ArrayList<ContactItem> resultItems = null;

    private ContactSearchAdapter adapter;

    /**
     * One callback shared by every BackgroundTask started here; it forwards each result and its
     * request code to onAsyncResult.
     */
    private ValueCallback loaderListener;

    /**
     * Holds only the most recently started task; each new start overwrites it, so onPause and
     * onPostResume flip the cancelled flag on that one task alone.
     */
    private BackgroundTask lookupTask;
    /**
     * Kept so the call can be retried for the same contact after permission request 121 is
     * granted.
     */
    private ProfileBundle selectedContact;
    /**
     * Together with pendingAction and pendingPosition, records the last row action so
     * onRequestPermissionsResult can replay onFailure after request 133 or 134 is granted.
     */
    private Object pendingData;

    /**
     * Contact given to the chooser in showSendDialog; the "message" branch of onFailure sets it
     * before either of its paths reaches that dialog.
     */
    private ContactItem pendingContact;
    private String pendingAction;
    private DialogHelper2 helper = null;
    /**
     * Number shown in the chooser, filled from a row title, the contact's receiver number, or an
     * entry the user picked.
     */
    private String phoneNumber =  null;
    /**
     * Stays -1 until a row action has run.
     */
    private int pendingPosition = -1;
    /**
     * Set by onResume so the next contact load refreshes without rewriting the fields; cleared
     * once that load has been applied.
     */
    private boolean refreshOnResume = false;

    private void handleDialerIntent(Uri uri) {
        try{
            Utilities.log(Log.WARN, "========= Intent from Phone " + uri);
            String scheme = uri.toString();
            // A URI without ':' has no element at index 1, so this throws and the catch below only
            // logs it, leaving the field unchanged. Example: "tel:%2B15551234" gives
            // "%2B15551234", which Uri.decode turns into "+15551234".
            scheme = scheme.split(":")[1];
            String phStr = Uri.decode(scheme);
            Utilities.log(Log.WARN, "========= Phone decoded " + phStr);
            numberEditText.setText(phStr);
            // Caret goes to the end so the next pad key appends to the number.
            numberEditText.setSelection(numberEditText.getText().length());
            AnalyticsTracker.getInstance().trackEvent("launched_from_intent");
        } catch (Exception e) {
            Utilities.log(Log.WARN, "While calling from dialer " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void lookupNumber(Section section) {
        // Starts a task for the picked section under request code 158 on the thread pool; this
        // also replaces the task held in lookupTask.
        lookupTask = new BackgroundTask(ApplicationNekt.getAppContext(), loaderListener, section, 158);
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Routes the selected contact to the appropriate action based on current {@link #mode}.
     */
    private void dispatchContact(ProfileBundle cacheData) {
        // mode cannot be null here, because the only code-71 task is started by
        // startContactAction, which sets mode first.
        switch (mode) {
            case DIALER:
                callContact(cacheData);
                break;
            case CONTACT_SHARE:
                shareContact(cacheData);
                break;
            case SMS:
                handleSms(cacheData);
                break;
        }
    }

    private void handleSms(ProfileBundle cacheData) {
        // getReceiverPhoneNumber is asked first. Only when it finds no number and the contact has
        // entries does the user pick one; with no entries at all, the chooser opens with a null
        // number.
        ArrayList<Section> entries = cacheData.getEntries();
        phoneNumber = Utilities.getReceiverPhoneNumber(entries, false);
        if (phoneNumber == null && entries.size() > 0) {
            Utilities.showRecipientDialog(this, entries, new Listeners.BindListener() {
                @Override
                public void onBind(Section section) {
                    lookupNumber(section);
                    // Assigned before showSendDialog because the chooser reads phoneNumber when it
                    // is built.
                    phoneNumber = section.getIdentifier();
                    showSendDialog();
                }
            },false);
        } else {
            showSendDialog();
        }
    }

    /**
     * Sets focus and opens the soft keyboard on the search field (when {@code newMode} is true).
     * Always clears the window flags that keep the soft keyboard away afterwards.
     *
     * @param newMode true to focus the search EditText and show the keyboard.
     */
    @SuppressLint("NewApi")
    private void setSearchFocus(boolean newMode) {
        if (newMode) {
            searchEditText.requestFocus();
            // setText fires the text watchers attached in initViews.
            searchEditText.setText("");
            // The keyboard is requested 200 ms later, after the focus request has been handled.
            searchEditText.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) ActivityDialer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, 1);
                }
            }, 200L);
        }
        // Undoes the FLAG_ALT_FOCUSABLE_IM that lockNumberInput sets, so the search field can
        // raise the soft keyboard again.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
    }

    /**
     * Launches the cached sharing entry point with the selected contact attached.
     */
    private void shareContact(ProfileBundle cacheData) {
        // Precondition: pendingIntent was built by the "share" branch of onFailure, which is the
        // only code that starts a CONTACT_SHARE lookup.
        pendingIntent.putExtra("rologram_origin_contact_detail", cacheData);
        startActivity(pendingIntent);
    }

    /**
     * Toggles visibility between number-entry mode and search mode. When switching to search we
     * seed the search field with any typed digits so the user can keep narrowing the results.
     *
     * @param newMode true when moving into search mode, false when returning to the numeric pad.
     */
    private void setSearchMode(boolean newMode) {
        searchMode = newMode;
        if (searchMode) {
            searchToolbar.setVisibility(View.VISIBLE);
            // Passing false only clears the window flags so the search field may take the
            // keyboard; it does not open the keyboard.
            setSearchFocus(false);
            hideKeyboardPanel();
            // Typed digits carry over: "555" becomes the search text "555", with the caret placed
            // after it.
            String currentText = numberEditText.getText().toString();
            searchEditText.setText(currentText);
            if (!Utilities.isEmpty2(currentText))
                searchEditText.setSelection(currentText.length());
            dialerFab.setVisibility(View.VISIBLE);
        } else {
            // On the way back to the pad, the number field is locked against the soft keyboard
            // before the pad slides up.
            lockNumberInput();
            searchToolbar.setVisibility(View.GONE);
            showKeyboardPanel();
            dialerFab.setVisibility(View.GONE);

            String editText = searchEditText.getText().toString();
            // Search text moves back into the number field only when the adapter does not class it
            // as a text query; otherwise the number field starts empty.
            if(!adapter.isTextQuery(editText)) {
                numberEditText.setText(editText);
                if (!Utilities.isEmpty2(editText))
                    numberEditText.setSelection(numberEditText.getText().length());
            } else {
                numberEditText.setText("");
            }
        }
    }

    /**
     * Places a call to the contact's primary number. Handles runtime permission and then either
     * dials the primary number or prompts the user to pick one when there is none.
     */
    private void callContact(ProfileBundle cacheData) {
        selectedContact = cacheData;
        // Stops when permission is not yet held. The answer for request 121 comes back in
        // onRequestPermissionsResult, which calls this method again with selectedContact.
        if (!PermissionManager.getInstance().requestPermissions(this, 121))
            return;
        String number = Utilities.getPrimaryNumber(cacheData.getEntries());
        // With no primary number, an empty entry list gets a toast; otherwise the user picks an
        // entry, and that entry's identifier is dialled.
        if (number == null) {
            Utilities.log(Log.WARN, "---> contact doesn't have a primary phone Number");
            if (cacheData.getEntries().isEmpty())
                Utilities.showToast(this, getString(R.string.phone_number_not_available));
            else
                Utilities.showRecipientDialog(ActivityDialer.this, cacheData.getEntries(), new Listeners.BindListener() {
                    @Override
                    public void onBind(Section item) {
                        lookupNumber(item);
                        dialNumber(item.getIdentifier());
                    }
                },true);
            return;
        }
        dialNumber(number);
    }

    private void dialNumber(String number) {
        // Passes no listener, so unlike onCallButtonClicked the activity stays open after the
        // call.
        Utilities.showSimSelectionForCall(this, number, null);
    }

    /**
     * Applies the latest digits/search text to the adapter filter. When {@code forceRefresh} is
     * true we rewrite the active EditText so it reflects the adapter's search text.
     *
     * @param forceRefresh if true, rewrite the active editable field with the adapter's search text.
     */
    private void refreshResults(boolean forceRefresh) {
        // Skips the work when the adapter already holds the current text, unless a forced refresh
        // is asked to rewrite the field.
        if(numberUnchanged() && !forceRefresh)
            return;
        if (searchMode) {
            if (forceRefresh) {
                // Rewriting the field also runs the TextWatcher callbacks registered in initViews
                // before the filter call below.
                searchEditText.setText(adapter.getSearchText());
            }
            adapter.getFilter().filter(searchEditText.getText());
            adapter.setQuery(searchEditText.getText().toString());
        } else {
            if (forceRefresh) {
                numberEditText.setText(adapter.getSearchText());
            }
            adapter.getFilter().filter(numberEditText.getText());
            adapter.setQuery(numberEditText.getText().toString());
            // The caret moves to the end only when there is search text, so an empty field is left
            // alone.
            if (!Utilities.isEmpty2(adapter.getSearchText())) {
                numberEditText.setSelection(numberEditText.getText().length());
            }
        }
    }

    /**
     * Inserts a dialpad value at the current caret position. Handles replacing selections and keeps
     * the cursor in the expected place even if there was no prior selection.
     *
     * @param digitsRes value (digit or symbol) to insert into the number EditText.
     */
    private void insertDigits(String digitsRes) {
        int start = numberEditText.getSelectionStart();
        int end = numberEditText.getSelectionEnd();

        // With no selection, the value is inserted at the caret (or at 0 when the field reports
        // -1) and the caret steps one place. Example: "555" with the caret at 3 and "1" gives
        // "5551" with the caret at 4.
        if (start == end) {
            if (start != -1) {
                numberEditText.getText().insert(start, digitsRes);
            } else {
                numberEditText.getText().insert(0, digitsRes);
            }

            numberEditText.setSelection(end + 1);
        } else {
            // A selection is replaced. Example: "12345" with 1..3 selected and "9" gives "1" + "9"
            // + "45" = "1945", with the caret at 2.
            String editText = numberEditText.getText().toString();
            String startString = editText.substring(0, start);
            String endString = editText.substring(end, editText.length());
            numberEditText.setText(startString + digitsRes + endString);
            numberEditText.setSelection(startString.length() + 1);
        }
    }

    /**
     * Produces a cleaned numeric string by keeping digits, '+', '#', '()' and '*' while mapping
     * letters to their keypad equivalents.
     */
    private String normalizeNumber(String number) {
        StringBuilder normalizedName = new StringBuilder();
        // Example: "(555) 123-4567" keeps the brackets and digits and drops the space and dash,
        // giving "(555)1234567".
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                normalizedName.append(c);
            } else if ((c == '+') || (c == '#') || (c == '(') || (c == ')') || (c == '*')) {
                normalizedName.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // Letters go through the dialpad adapter's letter-to-key lookup; any other
                // character, such as a space or '-', is dropped.
                normalizedName.append(contactAdapter.findKeyForLetter(c));
            }
        }
        return normalizedName.toString();
    }

    /**
     * Locks the number EditText and hides the soft keyboard so user input is controlled
     * exclusively via the custom dialpad.
     */
    @SuppressLint("NewApi")
    private void lockNumberInput() {
        searchEditText.clearFocus();
        // Both hides wait 200 ms so that the clearFocus above has been handled first.
        searchEditText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) ActivityDialer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }, 200L);

        numberEditText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) ActivityDialer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(numberEditText.getWindowToken(), 0);
            }
        }, 200L);

        // TYPE_NULL keeps the soft keyboard from opening for this field, while selectable text
        // keeps a caret for insertDigits and deleteBackward to work with.
        numberEditText.setInputType(InputType.TYPE_NULL);
        numberEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        numberEditText.setTextIsSelectable(true);
        // This flag stays set until setSearchFocus clears it on the way back to search.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Determines if the provided value is unsupported input (letters, whitespace, etc.). Uses the
     * dialpad-friendly character class [0-9()\.+#*].
     */
    private boolean hasInvalidChars(String name) {
        // The '*' quantifier lets an empty string match, so empty text counts as valid. Example:
        // "+1(555)" matches, while "555 1" fails on the space.
        Pattern p = Pattern.compile("[0-9()\\.+#*]*");
        Matcher m = p.matcher(name);
        return !m.matches();
    }

    /**
     * Animates the dialpad up from the bottom and reveals it when the animation completes. The
     * Dialer FAB is hidden to avoid overlap.
     */
    private void showKeyboardPanel() {
        Animation animation = AnimationUtils.loadAnimation(ApplicationNekt.getAppContext(), R.anim.bottom_up);
        // Made visible before the animation starts so the slide-up is drawn; keyboardVisible turns
        // true only at the end.
        keyboardLayout.setVisibility(View.VISIBLE);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keyboardLayout.setVisibility(View.VISIBLE);
                keyboardVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Hiding the dialer FAB while the pad is up keeps it from sitting over the keys.
        dialerFab.setVisibility(View.INVISIBLE);
        keyboardLayout.startAnimation(animation);
    }

    /**
     * Animates the dialpad out to the bottom and swaps the Dialer FAB back into view. Only runs if
     * the keyboard is currently visible.
     */
    private void hideKeyboardPanel() {
        // Does nothing while keyboardVisible is false, including while a show animation is still
        // running.
        if (keyboardVisible) {

            Animation animation = AnimationUtils.loadAnimation(ApplicationNekt.getAppContext(), R.anim.bottom_up_rev);
            animation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // INVISIBLE rather than GONE keeps the pad's space in the layout.
                            keyboardLayout.setVisibility(View.INVISIBLE);
                            keyboardVisible = false;
                            dialerFab.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    }
            );
            keyboardLayout.startAnimation(animation);
        }
    }

    /**
     * Spawns the background task that loads the contacts used by the search results.
     */
    private void loadContacts() {
        PrioritizedText task = new PrioritizedText();
        // Request code 176; onAsyncResult reads element 0 of the returned array as the contact
        // list.
        lookupTask = new BackgroundTask(this, loaderListener, task, 176);
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the Dialer-mode FAB press. If no number is entered we start the lookup that fills
     * in a number. Otherwise we show the SIM selection dialog with an "after-call" listener that
     * finishes the activity once a call is placed.
     */
    private void onCallButtonClicked() {
        String number = numberEditText.getText().toString();
        // An empty field starts the code-243 lookup, whose result is written into the number field
        // rather than dialled.
        if (Utilities.isEmpty2(number)) {
            startEmptyLookup();
        } else {
            // finish closes the dialer only when the SIM chooser reports success; onFailure leaves
            // the screen as it is.
            Utilities.showSimSelectionForCall(this, number, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    finish();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Shows the chooser dialog for the pending contact and the resolved phone number.
     */
    private void showSendDialog() {
        // Reads the fields at call time, so pendingContact and phoneNumber must be set first.
        ChooserDialogHelper helper = new ChooserDialogHelper(this, pendingContact, phoneNumber);
        helper.showChooser(null);
    }

    /**
     * Starts the background lookup used when the call button is pressed with no number entered.
     * The result is written into the number field.
     */
    private void startEmptyLookup() {
        lookupTask = new BackgroundTask(ApplicationNekt.getAppContext(), loaderListener, null, 243);
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes characters backwards, either deleting the selection or the previous digit. If the
     * caret is at position zero we do nothing.
     */
    private void deleteBackward() {
        int start = numberEditText.getSelectionStart();
        int end = numberEditText.getSelectionEnd();
        String editText = numberEditText.getText().toString();
        if (start == end) {
            // With the caret at 0 there is nothing before it to delete.
            if (start == 0) {

            } else {
                editText = numberEditText.getText().toString();
                // Example: "12345" with the caret at 3 gives "12" + "45" = "1245", with the caret
                // at 2.
                String startString = editText.substring(0, start - 1);
                String endString = editText.substring(end, editText.length());
                numberEditText.setText("" + startString + endString);
                numberEditText.setSelection(start - 1);
            }
        } else {
            editText = numberEditText.getText().toString();
            // Example: "12345" with 1..4 selected gives "1" + "5" = "15", with the caret at 1.
            String startString = editText.substring(0, start > 0 ? start : 0);
            String endString = editText.substring(end, editText.length());
            numberEditText.setText("" + startString + endString);
            numberEditText.setSelection(start);
        }
    }

    /**
     * Launches the carrier's voicemail dialing flow by triggering an intent on the "voicemail"
     * scheme.
     */
    private void placeVoicemailCall() {
        // ACTION_CALL places the call straight away rather than showing a number to confirm.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("voicemail", "", null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean numberUnchanged() {
        // Compares the adapter's last search text with the active field, chosen by searchMode. A
        // null on either side counts as changed, so the refresh goes ahead.
        String oldString = adapter.getSearchText();
        EditText number = searchMode ? searchEditText: numberEditText;
        String newSearch = number.getText().toString();
        if (oldString != null && newSearch != null) {
            return oldString.equals(newSearch); // number unchanged//
        }
        return false;
    }

    public void initViews() {
        // Starts with an empty result list until the code-176 load arrives.
        adapter.setItems(null);
        adapter.notifyDataSetChanged();
        adapter.setListener(this);
        gridView = ((RecyclerView) findViewById(R.id.recyclerGridview));
        // Three columns lay the dialpad keys out as a keypad grid.
        gridView.setLayoutManager(new GridLayoutManager(ApplicationNekt.getAppContext(), 3));
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        contactAdapter.setListener(this);
        gridView.setAdapter(contactAdapter);
        gridView.setItemViewCacheSize(0);

        backKey.setOnClickListener(this);
        backKey.setLongClickable(true);
        backKey.setOnLongClickListener(this);
        fab.setOnClickListener(this);
        dialerFab.setOnClickListener(this);
        // Both fields share this activity as their TextWatcher; afterTextChanged and onTextChanged
        // use searchMode to tell which field is active.
        numberEditText.addTextChangedListener(this);
        searchEditText.addTextChangedListener(this);
        // Any scroll state change closes open swipes. If the active field is empty, scrolling
        // finishes the activity. Otherwise, in search mode it hides the soft keyboard, and if the
        // pad is shown the screen switches to search mode.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                adapter.resetSwipe(false);
                if (searchMode) {
                    if (searchEditText.getText().toString().isEmpty()) {
                        finish();
                        return;
                    }
                    InputMethodManager imm = (InputMethodManager) ActivityDialer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                } else {
                    if (numberEditText.getText().toString().isEmpty()) {
                        finish();
                        return;
                    }
                }
                if (keyboardVisible) {
                    setSearchMode(true);
                }
            }
        };
        resultsList.addOnScrollListener(scrollListener);
        // searchMode here comes from the launch extra or from saved state, both read in onCreate.
        if (searchMode) {
            searchToolbar.setVisibility(View.VISIBLE);
            dialerFab.setVisibility(View.VISIBLE);
        } else {
            lockNumberInput();
            showKeyboardPanel();
            dialerFab.setVisibility(View.INVISIBLE);
        }
        // Tapping the search field hides the toolbar and brings the pad back without changing
        // searchMode.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.log(Log.WARN,"On Click ......... on search tool bar.... ");
                searchToolbar.setVisibility(View.GONE);
                showKeyboardPanel();
                dialerFab.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onStatusCode(int code) {
        // code is the tapped row's index in the adapter's items. A MessageSummary row looks up its
        // contact and calls it in DIALER mode; a PersonName2 row passes its getFirstName text to
        // onText to be dialled.
        if(searchMode) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");

        Object dataObj = adapter.getItems().get(code);
        if(dataObj == null)
            return;
        if (dataObj instanceof MessageSummary) {
            ContactItem message = ((MessageSummary) dataObj).getMessage();
            if (message == null) {
                Utilities.log(Log.WARN, "---> rowClicked(): *** Unexpected *** cacheData null");
                return;
            }
            startContactAction(message.getKey(), DialMode.DIALER);
        } else if(dataObj instanceof PersonName2) {
            Utilities.log(Log.WARN, "Number search row clicked....");
            PersonName2 view = ((PersonName2) dataObj);
            if(!Utilities.isEmpty2(view.getFirstName())) {
                onText(view.getFirstName());
            }
        }
    }

    @Override
    public void onMessageStatus(ContactItem message, int position) {
        // Opens the row's profile under request 678, with the position sent as a string;
        // onActivityResult refilters when that screen returns RESULT_OK.
        if(searchMode) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");


        if (message == null) {
            return;
        }
        // A null key leaves nothing to open, so the tap is dropped.
        if (message.getKey() == null) {
            Utilities.log(Log.WARN, "Contact id is null. may be because of Ez-add...");
            return;
        }
        Utilities.openProfileDetailsForResult(this, message, String.valueOf(position), 678);
    }

    public void onAsyncResult(Object dataObj, int code) {
        // Every BackgroundTask result arrives here through loaderListener, keyed by its start
        // code: 85 from onSent, 71 from startContactAction, 243 from startEmptyLookup and 176 from
        // loadContacts. Any other code matches no case, and each branch ignores a null result.
        switch (code) {
            case 85:
                if (dataObj != null) {
                    // The status is only logged and counted.
                    Boolean status = (Boolean) dataObj;
                    Utilities.log(Log.WARN, "Returned status " + status);
                    AnalyticsTracker.getInstance().trackEvent("ez_add");
                }
                break;
            case 71:
                if (dataObj != null) {
                    dispatchContact((ProfileBundle) dataObj);
                }
                break;
            case 243:
                if (dataObj != null) {
                    String phNumber = (String) dataObj;
                    numberEditText.setText(phNumber);
                    numberEditText.setSelection(numberEditText.getText().length());
                }
                break;
            case 176:
                if (dataObj != null) {
                    Object[] results = (Object[]) dataObj;
                    resultItems = (ArrayList<ContactItem>) results[0];
                    adapter.setContacts(resultItems);
                    // A load that follows onResume keeps the typed text; any other load forces the
                    // fields back to the adapter's search text.
                    if(refreshOnResume) {
                        refreshResults(false);
                        refreshOnResume = false;
                    } else {
                        refreshResults(true);
                    }
                }
                break;
        }
    }


    @Override
    public void onFailure(Object data, String action, int position) {
        // Runs a row menu action: "message", "notes", "reminder" or "share". data may be a
        // ContactItem or a MessageSummary, and the key comes from the item or from the summary's
        // message. The arguments are stored first so request 133 or 134 can replay this call once
        // it is granted.
        pendingData = data;
        pendingAction = action;
        pendingPosition = position;
        ContactItem item = null;

        MessageSummary bundle = null;
        String key = null;
        if (data != null) {
            if (pendingData instanceof ContactItem) {
                item = (ContactItem) pendingData;
                key = item.getKey();
            } else if (pendingData instanceof MessageSummary) {
                bundle = ((MessageSummary)pendingData);
                if (bundle.getMessage() != null)
                    key = bundle.getMessage().getKey();
            }
        }
        switch (action) {
            case "message":
                // Without permission the method returns before notifyItemChanged; the replay then
                // redoes the whole action.
                if (!PermissionManager.getInstance().requestPermissions(this, 134))
                    return;
                if (item != null) {
                    // A ContactItem still needs its number, so it goes through an SMS-mode lookup;
                    // a MessageSummary already carries the number in its title.
                    pendingContact = item;
                    startContactAction(item.getKey(), DialMode.SMS);
                } else if (bundle != null) {
                    pendingContact = bundle.getMessage();
                    phoneNumber = bundle.getTitle();
                    showSendDialog();
                }
                break;
            case "notes":
                ConversationInfo noteDateInfo = new ConversationInfo();
                noteDateInfo.setCount(102);
                if (item != null)
                    Utilities.openNoteActivity(this, 202, noteDateInfo, item);
                else if (bundle != null) {
                    Utilities.openNoteActivity(this, 202, noteDateInfo, bundle.getMessage(),bundle.getTitle());
                }
                break;
            case "reminder":
                ConversationInfo datetime = new ConversationInfo();
                datetime.setCount(103);
                if (item != null)
                    helper.showDialog(this, datetime, item, null);
                else if (bundle != null) {
                    helper.showDialog(this, datetime, bundle.getMessage(), null, bundle.getTitle());
                }
                break;
            case "share":
                if (!PermissionManager.getInstance().requestPermissions(this, 133))
                    return;
                pendingIntent = new Intent(this, ActivitySendContactInfoV2.class);
                pendingIntent.putExtra("rologram_initiated_from_ez_menu", true);
                pendingIntent.putExtra("rologram_view_type", 3);
                if (item != null) {
                    pendingIntent.putExtra("rologram_initiated_cache_data", item);
                } else if (bundle != null) {
                    pendingIntent.putExtra("rologram_initiated_cache_data", bundle.getMessage());
                    pendingIntent.putExtra("rologram_initiated_ph_num", bundle.getTitle());
                }

                // With a key, the contact is looked up and shareContact attaches it before
                // starting the intent; without one, the intent starts as built.
                if (key != null) startContactAction(key, DialMode.CONTACT_SHARE);
                else startActivity(pendingIntent);
                break;
        }
        // Redraws the row that the action came from.
        adapter.notifyItemChanged(pendingPosition);
    }

    @Override
    public void onError(String message) {

    }

    public void startContactAction(String key, DialMode mode) {
        // mode must be stored before the task starts, because dispatchContact reads it when the
        // code-71 result arrives.
        this.mode = mode;
        lookupTask = new BackgroundTask(this, loaderListener, key, 71);
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSent(String type, String id, String sendingSim) {
        // Shows the search toolbar and records the sent item as a LabeledValue in a code-85 task,
        // whose result onAsyncResult only logs.
        searchToolbar.setVisibility(View.VISIBLE);
        LabeledValue userData = new LabeledValue(type, id, sendingSim);
        new BackgroundTask(ApplicationNekt.getAppContext(), loaderListener, userData, 85)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setSearchActive(boolean active) {
        // Makes the same switch as setSearchMode, but entering search leaves the toolbar GONE and
        // does not copy the digits across. onBackNavigate shows the toolbar and copies the text
        // itself after calling this.
        searchMode = active;
        if (searchMode) {
            searchToolbar.setVisibility(View.GONE);
            setSearchFocus(false);
            hideKeyboardPanel();
            dialerFab.setVisibility(View.VISIBLE);

        } else {
            lockNumberInput();
            searchToolbar.setVisibility(View.GONE);
            showKeyboardPanel();
            dialerFab.setVisibility(View.GONE);

            String editText = searchEditText.getText().toString();
            if(!adapter.isTextQuery(editText)) {
                numberEditText.setText(editText);
                if (!Utilities.isEmpty2(editText))
                    numberEditText.setSelection(numberEditText.getText().length());
            } else {
                numberEditText.setText("");
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the number field is checked here; search text is filtered in onTextChanged.
        if (!searchMode) {
            String name = s.toString();
            // Rewriting with the normalized text re-enters this method, where the new text passes
            // the check and reaches refreshResults. Example: "555-1" becomes "5551".
            if (hasInvalidChars(name)) {
                String normalizedName = normalizeNumber(name);
                numberEditText.setText(normalizedName);
                numberEditText.setSelection(numberEditText.getText().length());
            } else {
                refreshResults(false);
            }
        }
    }

    public void onBackNavigate() {
        // Back goes up one level. In search mode, an edited row returns to plain search; otherwise
        // search cancels and finishes. On the pad, typed digits switch the screen to search, while
        // an empty pad or a hidden pad finishes with RESULT_CANCELED.
        if (searchMode) {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            InputMethodManager imm = (InputMethodManager) ActivityDialer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            // -1 means no row is being edited.
            if (adapter.editPosition != -1) {
                adapter.clearEditing();
                setSearchActive(true);
                searchToolbar.setVisibility(View.VISIBLE);
                String editText = numberEditText.getText().toString();
                searchEditText.setText(editText);
                if (!Utilities.isEmpty2(editText))
                    searchEditText.setSelection(editText.length());
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            } else {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        } else if (keyboardVisible) {
            if (!Utilities.isEmpty2(numberEditText.getText().toString())) {
                setSearchMode(true);

            } else {
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        } else {
            adapter.setItems(null);
            adapter.notifyDataSetChanged();
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }



    @Override
    public void onRetry(int position) {
        setSearchActive(true);
        // The offset is the action bar height, so the row lands just below the bar.
        layoutManager.scrollToPositionWithOffset(position, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
    }

    @Override
    public void onText(String text) {
        // Dials text through the SIM chooser. After a successful call only number-pad mode closes
        // the dialer; search mode stays open.
        if(searchMode) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");

        Utilities.showSimSelectionForCall(this, text, new FileOperationListener() {
            @Override
            public void onSuccess() {
                if (!searchMode) {
                    finish();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (searchMode) {
            // Regex characters are escaped before filtering; null or empty escaped text filters
            // with "" instead.
            CharSequence filterText = Utilities.escapeRegexChars(s);
            if (filterText == null || filterText.length() <= 0) {
                adapter.getFilter().filter("");
            } else {
                adapter.getFilter().filter(filterText);
            }
        }
    }

    @Override
    public void onStatus(String code) {
        // Pad key values are inserted at the caret.
        insertDigits(code);
    }

    @Override
    public boolean isActive() {

        // With digits typed it returns false and does nothing; with an empty field it places a
        // voicemail call and returns true.
        if (!Utilities.isEmpty2(numberEditText.getText().toString()))
            return false;
        placeVoicemailCall();
        return true;
    }

    @Override
    public void onStart2() {
        // Posted to the UI thread, where the AsyncTask-based contact load is started from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the profile opened in onMessageStatus: both fields get the adapter's search
        // text again and the list is refiltered.
        if (requestCode == 678 && resultCode == RESULT_OK) {
            Utilities.log(Log.WARN, "Delete contact Result... ");

            if (adapter != null) {
                searchEditText.setText(adapter.getSearchText());
                numberEditText.setText(adapter.getSearchText());
                numberEditText.setSelection(numberEditText.getText().length());
                adapter.getFilter().filter(numberEditText.getText());
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBackNavigate();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_key:
                deleteBackward();
                break;
            case R.id.fab:
                // Request 111 is replayed by onRequestPermissionsResult once granted.
                if (!PermissionManager.getInstance().requestPermissions(this, 111))
                    return;
                onCallButtonClicked();
                break;
            case R.id.fab_dialer:
                setSearchMode(false);
                break;
            case R.id.close_button:
                searchEditText.setText("");
                break;
            case R.id.back_button:
                onBackNavigate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it is in place when the layout is
        // inflated.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer_layout);
        resultsList = ((RecyclerView) findViewById(R.id.resultsRecyclerView));
        searchToolbar = ((RelativeLayout) findViewById(R.id.search_toolbar_container));
        keyboardLayout = (ViewGroup) findViewById(R.id.keyboard_layout);
        searchEditText = ((EditText) findViewById(R.id.menu_search));

        numberEditText = ((EditText) findViewById(R.id.number_edit_text));
        headerText = ((TextView) findViewById(R.id.headerTextView));
        closeButton = (RelativeLayout) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        backKey = (LinearLayout) findViewById(R.id.back_key);
        fab = ((FloatingActionButton) findViewById(R.id.fab));
        dialerFab = ((FloatingActionButton) findViewById(R.id.fab_dialer));

        // The result adapter starts with an empty list and shows its header in headerText.
        adapter = new ContactSearchAdapter(this, null, new ArrayList<ContactItem>(0), headerText);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(layoutManager);
        resultsList.setAdapter(adapter);
        topDecoration = new SpacingItemDecoration(0, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom));
        resultsList.addItemDecoration(topDecoration);
        bottomDecoration = new DividerDecoration(this);
        resultsList.addItemDecoration(bottomDecoration);
        contactAdapter = new DialpadAdapter();
        searchEditText.setHint(Utilities.getHtmlString(R.string.contact_search_placeholder));
        findViewById(R.id.top_shadow).setBackground(ThemeHelper.getShadowDrawable(this,false));
        findViewById(R.id.shadow).setBackground(ThemeHelper.getShadowDrawable(this,true));
        int[] view = ThemeIconResources.getInstance().getIconIds(21);
        ((ImageView) findViewById(R.id.search_back_icon)).setImageResource(view[0]);
        ((ImageView) findViewById(R.id.search_close_icon)).setImageResource(view[1]);
        ((ImageView) findViewById(R.id.back_space)).setImageResource(view[2]);
        findViewById(R.id.container).setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("dialer_bg_color", getTheme()));

        // Created before any task can start; initViews runs only after this and the intent
        // handling.
        loaderListener = new ValueCallback() {
            @Override
            public void onResult(Object result, int extra) {
                onAsyncResult(result, extra);
            }
        };
        Intent launchIntent = getIntent();
        Uri intent = launchIntent.getData();
        // The launch number is written before initViews attaches the text watchers, so setting it
        // here triggers no filtering.
        if (intent != null) {
            handleDialerIntent((Uri)intent);
        }

        searchMode = launchIntent.getBooleanExtra(Constants2.isFromSearchKey, false);
        // Saved state, when present, overrides the launch extra.
        if (savedInstanceState != null) {
            searchMode = savedInstanceState.getBoolean(Constants2.isFromSearchKey);
        }
        helper = new DialogHelper2();
        helper.setCancelable(true);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the decorations and the scroll listener added in onCreate and initViews.
        resultsList.removeItemDecoration(topDecoration);
        resultsList.removeItemDecoration(bottomDecoration);
        if (resultsList != null && scrollListener != null) {
            resultsList.removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the back key clears the whole number; returning true consumes the press.
        if (v.getId() == R.id.back_key) {
            numberEditText.setText("");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops cache callbacks while paused; onResume registers again.
        ContactCache.getInstance().removeListener(this);
        adapter.resetSwipe(false);
        // Only the last started task is flagged; onPostResume clears the flag again.
        if (lookupTask!= null)
            lookupTask.cancelled = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (lookupTask!= null)
            lookupTask.cancelled = false;
        else Utilities.log(Log.WARN, "@ActivityDialer - contactAsyncTask is null");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);
        switch (requestCode) {
            case 121:
                // Each code replays the step that asked for it, using the state saved before the
                // request; a denial or an empty result does nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callContact(selectedContact);
                }
                break;
            case 111:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCallButtonClicked();
                }
                break;
            case 133:
            case 134:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onFailure(pendingData, pendingAction, pendingPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resetSwipe(false);
        ContactCache.getInstance().addListener(this);
        // The following code-176 load applies the contacts without rewriting the fields.
        refreshOnResume = true;
        loadContacts();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key as the launch extra; onCreate reads it back in preference to
        // the extra.
        savedInstanceState.putBoolean(Constants2.isFromSearchKey, searchMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * What to do with a contact once its code-71 lookup returns: call it, share it, or send it a
     * message.
     */
    private enum DialMode {
        DIALER,
        CONTACT_SHARE,
        SMS
    }
}
