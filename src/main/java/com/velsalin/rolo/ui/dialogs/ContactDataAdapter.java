/*
 * Binds a list of SearchKey contact entries to simple text rows, coloring type 136 entries with
 * the theme accent and opening them in a browser when tapped. Each row stores its entry's type and
 * value as view tags, and the click listener reads those tags back, so a tap acts on whatever
 * entry was bound last. Values containing facebook.com are shown as a header built from the
 * contact name instead of the raw value.
 */
package com.velsalin.rolo.ui.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.SearchKey;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactDataAdapter extends RecyclerView.Adapter {
    private ArrayList<SearchKey> items;
    private String name;

    public ContactDataAdapter(ArrayList<SearchKey> items, String name) {
        this.items = items;
        this.name = name;
    }

    private void openWebsite(String url) {
        if (Utilities.isEmpty(url)) return;
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url.trim();
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationNekt.getAppContext().startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
            Utilities.log(Log.WARN,"Not able to open website "+url + " "+ ex.getLocalizedMessage());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only produces ContactDataViewHolder instances.
        bindContactViewHolder((ContactDataViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflates R.layout.contacttext without a parent, so the row gets no layout params from the
     * RecyclerView at inflation time; viewType is ignored.
     */
    public ContactDataViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        final View v = View.inflate(parent.getContext(), R.layout.contacttext, null);

        // Create ViewHolder and return
        return new ContactDataViewHolder(v);
    }

    public void bindContactViewHolder(ContactDataViewHolder holder, int position) {
        SearchKey data = items.get(position);
        Resources.Theme theme = holder.textLayout.getContext().getTheme();
        // Type 136 is a website entry
        if (data.getType() == 136){
            holder.dataText.setTextColor(ThemeColorResolver.getInstance().resolveColor("colorAccent",theme));
        }
        else {
            holder.dataText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloSecondaryTextColor", theme));
        }
        // For type 136 values containing facebook.com, overrides the accent color set above and
        // shows the facebook_header_colored text filled in with the contact name.
        if(data.getType() == 136 && !Utilities.isEmpty(data.getValue()) && data.getValue().contains("facebook.com")) {
            holder.dataText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloSecondaryTextColor", theme));
            String text = ApplicationNekt.getAppContext().getString(R.string.facebook_header_colored, name);
            holder.dataText.setText(Html.fromHtml(text));
        }
        else
            holder.dataText.setText(data.getValue());
        // Tags are rewritten on every bind, so recycled rows hand the current entry's type and
        // value to the click listener.
        holder.textLayout.setTag(R.id.contact_data_type, data.getType());
        holder.textLayout.setTag(R.id.contact_data_text, data.getValue());
        holder.textLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type comes back from the tag as text and is parsed again; taps on non-136
                // types do nothing.
                int type = Integer.parseInt(view.getTag(R.id.contact_data_type).toString());
                if (type == 136){
                    openWebsite(view.getTag(R.id.contact_data_text).toString());
                }
            }
        });
    }

    static class ContactDataViewHolder extends RecyclerView.ViewHolder{
        private TextView dataText;
        private LinearLayout textLayout;
        public ContactDataViewHolder(View view) {
            super(view);
            dataText = (TextView) view.findViewById(R.id.contact_data);
            textLayout = (LinearLayout) view.findViewById(R.id.contact_text_layout);
        }
    }
}
