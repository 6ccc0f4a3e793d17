/*
 * Lets the user pick the T9 input language from a themed list dialog. The constructor loads the
 * language names from the langsList string array and reads the current language from T9Language.
 * onCreate resolves the theme colours, builds the list and hands it the names. A row shows a tick
 * and the accent colour when its name matches the current language, ignoring case. Tapping a row
 * stores that name in T9Language and dismisses the dialog.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.themes.dialogs.SafeActivityDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class LanguageDialog extends SafeActivityDialog {

  private RoloButton cancelButton;
  /**
   * Stays at -1 until onCreate resolves the theme colours; rows are bound only after that, because
   * the adapter is attached there.
   */
  private int accentColor = -1;
  private int textColor = -1;
  /**
   * Gates row taps; the constructor sets it true, so taps select.
   */
  private boolean selectable = false;

  private Activity activity2;
  private LanguageAdapter adapter;

  private ArrayList<String> languages;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  /**
   * Compared case-insensitively against each row name and replaced when a row is tapped.
   */
  private String selectedLanguage;

  public LanguageDialog(Activity context) {
    super(context);
    activity2 = context;

    selectable = true;

    // Copied into a mutable ArrayList; the adapter later receives this same list.
    languages = new ArrayList<>(
        Arrays.asList(
            ApplicationNekt.getAppContext().getResources().getStringArray(R.array.langsList)));
    selectedLanguage = T9Language.getInstance().getLanguageName();

  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    clearSelection();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.select_language);
    ThemeHelper.applyDialogParams(this);

    View headerLayout = findViewById(R.id.header);
    Context context = headerLayout.getContext();
    Resources.Theme currentTheme = context.getTheme();

    // Colours are resolved from the header view's theme, so they follow the dialog's styling.
    int backgroundColor =
        ThemeColorResolver.getInstance().resolveColor("toolbar_color",
            currentTheme);

    headerLayout.setBackgroundColor(backgroundColor);

    int footerColor =
        ThemeColorResolver.getInstance().resolveColor("dialog_footer_color",
            currentTheme);
    findViewById(R.id.footer_layout).setBackgroundColor(footerColor);

    accentColor =
        ThemeColorResolver.getInstance().resolveColor("colorAccent", currentTheme);
    textColor =
        ThemeColorResolver.getInstance()
            .resolveColor("roloPrimaryTextColor", currentTheme);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext());
    recyclerView.setLayoutManager(layoutManager);
    // With no item animator, rows rebind without change animations.
    recyclerView.setItemAnimator(null);
    adapter = new LanguageAdapter(activity2);
    recyclerView.setAdapter(adapter);
    cancelButton = (RoloButton) findViewById(R.id.cancel_button);

    RoloTextView title = (RoloTextView) findViewById(R.id.title);
    title.setText(activity2.getString(R.string.title_lang_popup_header));

    cancelButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        clearSelection();
        dismiss();

      }
    });

    if (languages != null) {
      // The adapter starts with no list and reports zero rows until this call;
      // notifyDataSetChanged then binds the rows.
      adapter.setLanguages(languages);
      adapter.notifyDataSetChanged();
    }

  }

  private void clearSelection() {
  }

  private class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements View.OnClickListener {

    /**
     * Shadows the outer list. It is null until setLanguages runs, and while it is null
     * getItemCount returns 0.
     */
    private ArrayList<String> languages = null;
    private Activity activity;

    public boolean tickVisible = false;

    public LanguageAdapter(Activity activity) {
      this.activity = activity;
    }

    /**
     * Resets the tick and the text colour before applying the selection, because a recycled holder
     * may still show an earlier row's highlight. For example, with selectedLanguage "english", the
     * row "English" gets the tick and accentColor.
     */
    public void bindRow(LanguageViewHolder holder, int position, int viewType) {

      String string = null;

      if (languages != null) {
        string = languages.get(position);
      }

      holder.headerText.setText(string);

      holder.rowContainer.setClickable(true);

      holder.tick.setVisibility(View.GONE);
      // 76 is the tick icon set
      holder.tick.setImageResource(ThemeIconResources.getInstance().getIconIds(76)[0]);
      holder.headerText.setTextColor(textColor);

      if (string != null) {
        if (string.equalsIgnoreCase(selectedLanguage)) {
          holder.tick.setVisibility(View.VISIBLE);
          holder.headerText.setTextColor(accentColor);
        }
      }

      // onClick reads this position tag to find which language was tapped.
      holder.rowContainer.setTag(position);
      holder.rowContainer.setOnClickListener(this);

    }

    public void setLanguages(ArrayList<String> languages) {
      this.languages = languages;
    }

    @Override
    public int getItemCount() {
      if (languages != null) {
        return languages.size();
      }

      return 0;
    }

    @Override
    public int getItemViewType(int position) {

      // Every row uses this one view type, which onCreateViewHolder and onBindViewHolder both
      // check.
      return 101;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

      int itemViewType = getItemViewType(position);

      if (itemViewType == 101) {
        bindRow((LanguageViewHolder) viewHolder, position, itemViewType);
      }

    }

    @Override
    public void onClick(View v) {

      // The tag is the Integer position set in bindRow; row_container is the only view given this
      // listener here.
      int position = (Integer) v.getTag();

      int viewId = v.getId();

      if (viewId == R.id.checkbox || viewId == R.id.row_container) {

        if (selectable) {

          selectedLanguage = languages.get(position);
          // The language is applied at once, before dismissing, with no separate confirm step.
          T9Language.getInstance().setLanguage(selectedLanguage);
          dismiss();
        }

      }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

      RecyclerView.ViewHolder viewHolder = null;

      if (viewType == 101) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_lang_list, null);

        viewHolder = new LanguageViewHolder(view);

      }

      // Null only for a view type other than 101, which getItemViewType never returns.
      return viewHolder;

    }

  }

  private class LanguageViewHolder extends RecyclerView.ViewHolder {

    public View rowContainer;
    public TextView headerText;
    public TextView summaryText;
    public ImageView tick;

    LanguageViewHolder(View v) {

      super(v);

      rowContainer = v.findViewById(R.id.row_container);
      headerText = (TextView) v.findViewById(R.id.header_text);
      summaryText = (TextView) v.findViewById(R.id.summary);
      tick = (ImageView) v.findViewById(R.id.tick);

    }

  }
}
