/*
 * Shows a list of text options in a RecyclerView, with an optional title, built from the menuType
 * passed to the constructor and the target object that type describes. Types 1 to 3 build fixed
 * entries from string resources, and some entries depend on the target's state. Type 4 shows a
 * list supplied by the caller. The items, the OptionSelectListener and the dialog itself are
 * handed to MenuOptionsAdapter, and everything is built once in onCreate after the layout is set.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.listeners.MenuOptionsAdapter;
import com.velsalin.rolo.themes.dialogs.listeners.OptionSelectListener;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class MenuDialog extends SafeActivityDialog {


    private String title;
    private OptionSelectListener callback;
    /**
     * The runtime type must match menuType. For type 1 a ProfileItem is checked for, and any other
     * object simply counts as not rejected. Types 2 and 3 cast to MessageRecord and type 4 casts
     * to ArrayList, which throws ClassCastException on a mismatch. A null target in types 2 or 3
     * fails inside addResendOption.
     */
    private Object target;
    private int menuType;

    public MenuDialog(Activity activity, Object target, OptionSelectListener callback, int menuType, String title) {
        super(activity);
        this.target = target;
        this.callback = callback;
        this.menuType = menuType;
        this.title = title;
    }

    private void populateMenu() {
        TextView titleTextView = findViewById(R.id.dialog_title);

        // An empty or missing title hides the title view, so the list starts at the top of the
        // dialog.
        if (!Utilities.isEmpty2(title)) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        ArrayList<String> menuItems = new ArrayList<>();

        switch (menuType) {
            case 1:
                menuItems.add(getContext().getString(R.string.dialog_recent_call_log_line1));

                boolean autoRejectedCall = false;
                // BlockManager checks the profile's caption. When it reports the call as rejected,
                // line4 is added in place of line3, so the middle entry depends on the current
                // block state.
                if (target instanceof ProfileItem) {
                    autoRejectedCall = BlockManager.getInstance().checkIncomingCall
                            (((ProfileItem) target).getCaption(), false, false);
                }

                if (autoRejectedCall) {
                    menuItems.add(getContext().getString(R.string.dialog_recent_call_log_line4));
                } else {
                    menuItems.add(getContext().getString(R.string.dialog_recent_call_log_line3));
                }

                menuItems.add(getContext().getString(R.string.dialog_recent_call_log_line2));
                break;

            case 2:
                // Entries are added in display order, and the resend entry is conditional, so
                // later positions shift. For example, type 2 with a failed message gives resend,
                // copy, forward, delete; otherwise it gives copy, forward, delete.
                addResendOption((MessageRecord) target, menuItems);
                menuItems.add(getContext().getString(R.string.copy));
                menuItems.add(getContext().getString(R.string.forward));
                menuItems.add(getContext().getString(R.string.delete));
                break;

            case 3:
                addResendOption((MessageRecord) target, menuItems);
                menuItems.add(getContext().getString(R.string.send_now));
                menuItems.add(getContext().getString(R.string.edit_btn));
                menuItems.add(getContext().getString(R.string.copy));
                menuItems.add(getContext().getString(R.string.forward));
                menuItems.add(getContext().getString(R.string.delete));
                break;

            case 4:
                // The caller's strings are copied in order. Any menuType with no case leaves the
                // list empty.
                menuItems.addAll((ArrayList<String>) target);
                break;
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        MenuOptionsAdapter adapter = new MenuOptionsAdapter(menuItems, callback, this);

        recyclerView.setAdapter(adapter);
    }

    private void addResendOption(MessageRecord messageEvent, ArrayList<String> menuItems) {
        // Resend is offered only for messages that have an error or belong to a special thread.
        if (messageEvent.hasError() || messageEvent.isSpecialThread()) {
            menuItems.add(getContext().getString(R.string.message_long_press_resend));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before populateMenu looks up its views.
        setContentView(R.layout.dialog_menu);

        populateMenu();

        ThemeHelper.applyDialogParams(this);
    }
}
