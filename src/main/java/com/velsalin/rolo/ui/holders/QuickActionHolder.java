/*
 * Caches a swipe-to-reveal row with a background layout and four quick-action slots, each made of
 * a layout, an icon and a text. The constructor also sets the four icons from the caller's array,
 * so each holder gets its icons once. The slot texts and layouts are left for binding code.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.R;

public class QuickActionHolder extends RecyclerView.ViewHolder {


    /**
     * A SwipeRevealLayout from the swipereveallayout library, so the layout must declare that view
     * type under R.id.swipeLayout for the cast to succeed.
     */
    public SwipeRevealLayout swipeLayout;
    public LinearLayout bgLayout;
    public LinearLayout quickAction1Layout;
    public LinearLayout quickAction2Layout;
    public LinearLayout quickAction3Layout;
    public LinearLayout quickAction4Layout;
    public ImageView quickAction1Icon;
    public ImageView quickAction2Icon;
    public ImageView quickAction3Icon;
    public ImageView quickAction4Icon;
    public TextView quickAction1Text;
    public TextView quickAction2Text;
    public TextView quickAction3Text;
    public TextView quickAction4Text;

    /**
     * iconRes must hold at least four resource ids. Entries 0 to 3 go to icons 1 to 4 in order,
     * and extra entries are ignored. A shorter array throws ArrayIndexOutOfBoundsException after
     * the lookups, and null throws NullPointerException.
     */
    public QuickActionHolder(View itemView, int[] iconRes) {
        super(itemView);
        swipeLayout = (SwipeRevealLayout) itemView.findViewById(R.id.swipeLayout);
        bgLayout = (LinearLayout) itemView.findViewById(R.id.bg_layout);
        quickAction1Layout = (LinearLayout) itemView.findViewById(R.id.quick_action_1);
        quickAction2Layout = (LinearLayout) itemView.findViewById(R.id.quick_action_2);
        quickAction3Layout = (LinearLayout) itemView.findViewById(R.id.quick_action_3);
        quickAction4Layout = (LinearLayout) itemView.findViewById(R.id.quick_action_4);

        quickAction1Icon = (ImageView) itemView.findViewById(R.id.quick_action_icon_1);
        quickAction2Icon = (ImageView) itemView.findViewById(R.id.quick_action_icon_2);
        quickAction3Icon = (ImageView) itemView.findViewById(R.id.quick_action_icon_3);
        quickAction4Icon = (ImageView) itemView.findViewById(R.id.quick_action_icon_4);

        quickAction1Text = (TextView) itemView.findViewById(R.id.quick_action_text_1);
        quickAction2Text = (TextView) itemView.findViewById(R.id.quick_action_text_2);
        quickAction3Text = (TextView) itemView.findViewById(R.id.quick_action_text_3);
        quickAction4Text = (TextView) itemView.findViewById(R.id.quick_action_text_4);

        // Because the icons are set here, a holder recycled for another row keeps these icons
        // unless binding code sets them again.
        quickAction1Icon.setImageResource(iconRes[0]);
        quickAction2Icon.setImageResource(iconRes[1]);
        quickAction3Icon.setImageResource(iconRes[2]);
        quickAction4Icon.setImageResource(iconRes[3]);
    }
}
