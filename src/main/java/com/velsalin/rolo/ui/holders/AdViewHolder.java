/*
 * Holds the views of a native ad row and restyles them from remote config values. The row has two
 * parallel sets of title, body, call-to-action and icon views, plus coloured edge bars.
 * applyStyles runs the private appliers in a fixed order: container height, title, body,
 * call-to-action, icon, then bars. Each applier reads its keys from the remote config singleton on
 * every call and converts dp sizes to pixels with the application context. Colour strings go
 * through Color.parseColor, which throws IllegalArgumentException on a string it cannot parse.
 */
package com.velsalin.rolo.ui.holders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.util.Utilities;
import com.dorvero.android.ads.api.VmaxAdView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;
    public TextView titleVmaxView;
    public TextView bodyView;
    public TextView bodyVmaxView;
    public Button ctaButton;
    public Button ctaVmaxButton;
    public ImageView iconImage;
    public ImageView iconVmaxImage;
    public RelativeLayout adBackground;
    public RelativeLayout adUnitLayout;
    public RelativeLayout contentLayout;
    public View leftBar;
    public View topBar;
    public View bottomBar;
    /**
     * package-private ad container; applyLayoutHeight gives it the same height as adUnitLayout
     */
    VmaxAdView vmaxAdView;

    /**
     * looks up every view once; an id absent from the inflated layout leaves its field null, and
     * only the two buttons are null-checked later
     */
    public AdViewHolder(View itemView) {
        super(itemView);

        titleView = (TextView) itemView.findViewById(R.id.native_ad_title);
        titleVmaxView = (TextView) itemView.findViewById(R.id.native_ad_title_vmax);
        bodyView = (TextView) itemView.findViewById(R.id.native_ad_body);
        bodyVmaxView = (TextView) itemView.findViewById(R.id.native_ad_body_vmax);
        ctaVmaxButton = (Button) itemView.findViewById(R.id.vmax_custom_cta_vmax);
        ctaButton = (Button) itemView.findViewById(R.id.vmax_custom_cta);
        iconImage = (ImageView) itemView.findViewById(R.id.native_ad_icon);
        iconVmaxImage = (ImageView) itemView.findViewById(R.id.native_ad_icon_vmax);
        adBackground = (RelativeLayout) itemView.findViewById(R.id.vmax_native_ad_bg);
        adUnitLayout = (RelativeLayout) itemView.findViewById(R.id.ad_unit);
        vmaxAdView = (VmaxAdView) itemView.findViewById(R.id.vmax_nativead_view);
        contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
        leftBar = itemView.findViewById(R.id.left_bar);
        topBar = itemView.findViewById(R.id.top_bar);
        bottomBar= itemView.findViewById(R.id.bottom_bar);
    }

    /**
     * colours the ad unit and the top, bottom and left bars and sizes the bars; each bar gets
     * fresh FrameLayout.LayoutParams, so margins and gravity from the XML are replaced
     */
    private void applyBarStyles() {
        int colorBGAD = Color.parseColor(RemoteConfigManager.getInstance().getString("adBGColor"));
        adUnitLayout.setBackgroundColor(colorBGAD);
        int colorTopBAr = Color.parseColor(RemoteConfigManager.getInstance().getString("adTopBarColor"));
        topBar.setBackgroundColor(colorTopBAr);
        int topBarSize= (int) RemoteConfigManager.getInstance().getLong("adTopBarSize");
        // top bar spans the full width and is adTopBarSize dp tall, e.g. a value of 2 gives a 2dp
        // bar
        topBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utilities.dpToPixels(ApplicationNekt.getAppContext(), topBarSize)));
        int colorBottomBar = Color.parseColor(RemoteConfigManager.getInstance().getString("adBottomBarColor"));
        bottomBar.setBackgroundColor(colorBottomBar);
        int bottomBarSize= (int) RemoteConfigManager.getInstance().getLong("adBottomBarSize");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utilities.dpToPixels(ApplicationNekt.getAppContext(), bottomBarSize));
        // the fresh params carry no gravity of their own, so without BOTTOM the bar would sit at
        // the top of its FrameLayout parent
        params.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(params);
        int leftBarColor = Color.parseColor(RemoteConfigManager.getInstance().getString("adLeftBarColor"));
        leftBar.setBackgroundColor(leftBarColor);
        int leftBarSize= (int) RemoteConfigManager.getInstance().getLong("adLeftBarSize");
        // the left bar is the reverse: adLeftBarSize dp wide and full height
        leftBar.setLayoutParams(new FrameLayout.LayoutParams(Utilities.dpToPixels(ApplicationNekt.getAppContext(),leftBarSize), FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * both icons must be RoundedImageView instances or the casts throw ClassCastException; unlike
     * the bars, the existing params are edited in place so their other settings survive, and each
     * icon becomes adIconSize dp square with adIconRadius dp corners
     */
    private void applyIconStyle() {
        int iconSize = (int) RemoteConfigManager.getInstance().getLong("adIconSize");
        int iconRadius = (int) RemoteConfigManager.getInstance().getLong("adIconRadius");
        RoundedImageView iconImageR=(RoundedImageView)iconImage;
        iconImageR.setCornerRadius(Utilities.dpToPixels(ApplicationNekt.getAppContext(), iconRadius));
        ViewGroup.LayoutParams layoutParams=iconImageR.getLayoutParams();
        layoutParams.width = Utilities.dpToPixels(ApplicationNekt.getAppContext(),iconSize);
        layoutParams.height = Utilities.dpToPixels(ApplicationNekt.getAppContext(),iconSize);
        iconImageR.setLayoutParams(layoutParams);
        RoundedImageView iconVmaxImageR= (RoundedImageView) iconVmaxImage;
        iconVmaxImageR.setCornerRadius(Utilities.dpToPixels(ApplicationNekt.getAppContext(), iconRadius));
        ViewGroup.LayoutParams layoutParamsadViewHolder=iconVmaxImageR.getLayoutParams();
        layoutParamsadViewHolder.width = Utilities.dpToPixels(ApplicationNekt.getAppContext(),iconSize);
        layoutParamsadViewHolder.height = Utilities.dpToPixels(ApplicationNekt.getAppContext(),iconSize);
        iconVmaxImageR.setLayoutParams(layoutParamsadViewHolder);
    }

    /**
     * styles whichever call-to-action buttons this layout has, each one on its own, from the same
     * three config keys, with a new rounded background in the config colour
     */
    private void applyCtaStyle() {
        if(ctaVmaxButton!=null){
        int textSize = (int) RemoteConfigManager.getInstance().getLong("adCTATextSize");
        String textColor = RemoteConfigManager.getInstance().getString("adCTATextColor");
        String btnColor = RemoteConfigManager.getInstance().getString("adCTABGColor");
        int finalTextColor = Color.parseColor(textColor);
        int finalButtonColor = Color.parseColor(btnColor);
        ctaVmaxButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        ctaVmaxButton.setTextColor(finalTextColor);
        GradientDrawable gd = new GradientDrawable();
        // setCornerRadius takes pixels, so this 5 does not scale with screen density
        gd.setCornerRadius(5);
        gd.setColor(finalButtonColor);
        ctaVmaxButton.setBackground(gd);
    }
        if(ctaButton!=null){
        int textSize = (int) RemoteConfigManager.getInstance().getLong("adCTATextSize");
        String textColor = RemoteConfigManager.getInstance().getString("adCTATextColor");
        String btnColor = RemoteConfigManager.getInstance().getString("adCTABGColor");
        int finalTextColor = Color.parseColor(textColor);
        int finalButtonColor = Color.parseColor(btnColor);
        ctaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
        ctaButton.setTextColor(finalTextColor);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(5);
        gd.setColor(finalButtonColor);
        ctaButton.setBackground(gd);
    }
    }

    private void applyBodyStyle() {
        int bodyFontSize = (int) RemoteConfigManager.getInstance().getLong("adBodySize");
        String textColor = RemoteConfigManager.getInstance().getString("adBodyColor");
        int bodyTextColor = Color.parseColor(textColor);
        // text sizes use sp, so they also follow the user's font scale setting
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP,bodyFontSize);
        bodyView.setTextColor(bodyTextColor);
        bodyVmaxView.setTextSize(TypedValue.COMPLEX_UNIT_SP,bodyFontSize);
        bodyVmaxView.setTextColor(bodyTextColor);
    }

    /**
     * applies adTitleSize sp and adTitleColor to both title views
     */
    private void applyTitleStyle() {
        int titleSize = (int) RemoteConfigManager.getInstance().getLong("adTitleSize");
        String textColor = RemoteConfigManager.getInstance().getString("adTitleColor");
        int titleTextColor = Color.parseColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,titleSize);
        titleView.setTextColor(titleTextColor);
        titleVmaxView.setTextSize(TypedValue.COMPLEX_UNIT_SP,titleSize);
        titleVmaxView.setTextColor(titleTextColor);
    }

    /**
     * adHeightv2 dp becomes the height of both the ad unit and the ad container, each through new
     * full-width params
     */
    private void applyLayoutHeight() {
        int adHeight = (int) RemoteConfigManager.getInstance().getLong("adHeightv2");
        adUnitLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Utilities.dpToPixels(ApplicationNekt.getAppContext(),adHeight)));
        vmaxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,Utilities.dpToPixels(ApplicationNekt.getAppContext(),adHeight)));
    }

    /**
     * the steps read nothing from each other, but an exception from Color.parseColor in one step
     * leaves every later step unapplied
     */
    protected void applyStyles() {
        applyLayoutHeight();
        applyTitleStyle();
        applyBodyStyle();
        applyCtaStyle();
        applyIconStyle();
        applyBarStyles();
    }
}
