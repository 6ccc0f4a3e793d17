/*
 * Builds the Android view for one chat message fragment. createView records the parent container,
 * then dispatches on the fragment's runtime type to a builder for text, audio, image or button
 * content; any other type yields null. The text, image and button builders inflate against the
 * stored container without attaching, so the caller adds the returned view itself. Image views
 * load through ImageLoader at an ImageSizer-computed size and open PictureAttachmentActivity on
 * tap, and button views open a URI through LinkHelper.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.activity.PictureAttachmentActivity;
import com.freshchat.consumer.sdk.beans.fragment.AudioFragment;
import com.freshchat.consumer.sdk.beans.fragment.ButtonFragment;
import com.freshchat.consumer.sdk.beans.fragment.ImageFragment;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.beans.fragment.TextFragment;

public class MessageFragmentRenderer {

    private final Context context;
    private final ImageSizer imageSizer;
    private final LayoutInflater inflater;
    /**
     * Parent of the view being built; each createView call overwrites it, and inflation uses it to
     * give layouts their layout parameters.
     */
    private ViewGroup fragmentContainer;

    public MessageFragmentRenderer(Context context) {
        this.context = context;
        this.imageSizer = new ImageSizer(context);
        inflater = LayoutInflater.from(context);
    }

    public void setFragmentContainer(ViewGroup fragmentContainer) {
        this.fragmentContainer = fragmentContainer;
    }

    public View createView(final ViewGroup fragmentContainer, final MessageFragment fragment) {
        // Must run before dispatch because each builder reads the fragmentContainer field, not the
        // parameter.
        setFragmentContainer(fragmentContainer);
        if (fragment instanceof TextFragment) {
            return createTextView((TextFragment) fragment);
        } else if (fragment instanceof AudioFragment) {
            return createAudioView((AudioFragment) fragment);
        } else if (fragment instanceof ImageFragment) {
            return createImageView((ImageFragment) fragment);
        } else if (fragment instanceof ButtonFragment) {
            return createButtonView((ButtonFragment) fragment);
        }
        return null;
    }

    private View createTextView(TextFragment fragment) {
        View fragmentView = inflater.inflate(R.layout.freshchat_partial_message_fragment_text, fragmentContainer, false);
        TextView fragmentTextView = (TextView) fragmentView.findViewById(R.id.freshchat_text);
        // The content is parsed as HTML before LinkHelper sets up links on the TextView.
        fragmentTextView.setText(StringUtils.fromHtml(fragment.getContent()));
        LinkHelper.setupLinks(context, fragmentTextView);
        return fragmentView;
    }

    private View createAudioView(AudioFragment fragment) {
        // Unlike the other builders this attaches the layout to fragmentContainer; with a non-null
        // root View.inflate returns that root, so the lookups below and the returned view are the
        // container itself.
        View fragmentView = View.inflate(context, R.layout.freshchat_partial_message_fragment_audio, fragmentContainer);
        View fragmentTextView = fragmentView.findViewById(R.id.freshchat_message_duration);
        View fragmentPlayButton = fragmentView.findViewById(R.id.freshchat_message_play);
        if (fragmentTextView instanceof TextView) {
            String durationText = DurationFormatter.formatDuration(fragment.getDuration());
            ((TextView) fragmentTextView).setText(durationText);
        }
        return fragmentView;
    }

    private View createImageView(ImageFragment fragment) {
        String url = fragment.getContent();
        // Anything but an http or https URL is taken as a local path and prefixed, e.g.
        // "/sdcard/a.jpg" becomes "file:/sdcard/a.jpg"; network URLs pass unchanged.
        if (!URLUtil.isNetworkUrl(url)) {
            url = "file:" + url;
        }
        final String clickUrl = url;

        View fragmentView = inflater.inflate(R.layout.freshchat_partial_message_fragment_image, fragmentContainer, false);
        ImageView fragmentImageView = (ImageView) fragmentView.findViewById(R.id.freshchat_image);
        // ImageSizer scales the fragment's stored width and height; the same size is applied to
        // the ImageView and passed to resize, so the view's box and the loaded bitmap match.
        final Point size = imageSizer.getScaledSize(fragment.getWidth(), fragment.getHeight());
        final int reqWidth = size.x;
        final int reqHeight = size.y;

        imageSizer.applySize(fragmentImageView, size);

        ImageLoader.getInstance(context)
                .load(clickUrl)
                .resize(reqWidth, reqHeight)
                .into(fragmentImageView);

        fragmentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap hands PictureAttachmentActivity the same possibly file-prefixed URL that
                // was loaded.
                Intent intent = PictureAttachmentActivity.newIntent(context, clickUrl);
                context.startActivity(intent);
            }
        });
        return fragmentView;
    }

    public View createButtonView(ButtonFragment fragment) {
        View fragmentView = inflater.inflate(R.layout.freshchat_partial_message_fragment_button, fragmentContainer, false);
        View button = fragmentView.findViewById(R.id.freshchat_button);

        final Uri uri;

        // The target comes from the fragment's Android URI, falling back to its content; if both
        // are blank, uri stays null.
        final String androidUri;
        if (StringUtils.isNotBlank(fragment.getAndroidUri())) {
            androidUri = fragment.getAndroidUri();
        } else if (StringUtils.isNotBlank(fragment.getContent())) {
            androidUri = fragment.getContent();
        } else {
            androidUri = null;
        }

        if (StringUtils.isNotBlank(androidUri)) {
            uri = Uri.parse(androidUri);
        } else {
            uri = null;
        }

        if (button instanceof TextView) {
            String label;

            // A FAQ deep link always gets the FAQ label, even when the fragment carries its own
            // label; otherwise the fragment label wins over the generic deeplink text.
            if (LinkHelper.isFaqDeeplink(uri)) {
                label = context.getString(R.string.freshchat_chat_deeplink_faq);
            } else if (StringUtils.isNotBlank(fragment.getLabel())) {
                label = fragment.getLabel();
            } else {
                label = context.getString(R.string.freshchat_chat_deeplink);
            }

            ((TextView) button).setText(label);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no URI the button still takes taps but does nothing.
                if (uri != null) {
                    LinkHelper.openUri(context, uri);
                }
            }
        });

        return fragmentView;
    }

}
