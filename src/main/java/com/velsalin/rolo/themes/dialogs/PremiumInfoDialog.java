/*
 * Lists the premium features with icons drawn from the active theme's icon set. The header color
 * depends on the current theme id. Everything is set once in onCreate after the layout is
 * inflated.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.util.Utilities;

public class PremiumInfoDialog extends SafeActivityDialog
{

    public PremiumInfoDialog(Activity activity)
    {
        super(activity);
    }

    /**
     * Assigns the current theme's icon to each premium feature image view.
     */
    private void bindIcons()
    {
        ImageView adsImage = (ImageView)findViewById(R.id.ads_icon);
        // getIconIds returns an array per key; only its first entry is used for each of keys 81 to
        // 84.
        adsImage.setImageResource(ThemeIconResources.getInstance().getIconIds(81)[0]);
        ImageView themesImage = (ImageView)findViewById(R.id.themes_icon);
        themesImage.setImageResource(ThemeIconResources.getInstance().getIconIds(82)[0]);
        ImageView backupImage = (ImageView)findViewById(R.id.backup_icon);
        backupImage.setImageResource(ThemeIconResources.getInstance().getIconIds(83)[0]);
        ImageView visitingCardImage = (ImageView)findViewById(R.id.visiting_card_icon);
        visitingCardImage.setImageResource(ThemeIconResources.getInstance().getIconIds(84)[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_info_dialog);
        bindIcons();
        ThemeHelper.applyDialogParams(this);

        View headerLayout = findViewById(R.id.premium_header_layout);
        // Theme id 11 gets the premium_top_bg header; every other theme gets header_dark_color.
        if(ThemeSelection.getInstance().getThemeId() == 11)
            headerLayout.setBackgroundColor(Utilities.getColor(R.color.premium_top_bg));
        else
            headerLayout.setBackgroundColor(Utilities.getColor(R.color.header_dark_color));
    }
}
