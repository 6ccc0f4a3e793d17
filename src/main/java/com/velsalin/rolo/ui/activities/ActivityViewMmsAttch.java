/*
 * Shows one MMS attachment full screen: onCreate reads the MessageRecord and the clicked part
 * index from the launching intent, then shows it as an image, a looping video or an audio clip,
 * according to the part's type code. Audio runs through a single AudioPlayer field. The player's
 * prepared and completion callbacks reveal the audio controls and keep the button icon in step
 * with its state. The lifecycle callbacks pause, resume and release that same player, and each
 * checks it for null first.
 */
package com.velsalin.rolo.ui.activities;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.AudioPlayer;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityViewMmsAttch extends AppCompatActivity {

	private Toolbar toolbar;

	/**
	 * Holds at most one player: playAudio releases any earlier one before creating another, and
	 * onDestroy sets it back to null.
	 */
	private AudioPlayer audioPlayer = null;

	MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mPlayer) {
			updateMediaControls();
		}
	};

	/**
	 * Passed to AudioPlayer as its prepared callback; the controls must be made visible before
	 * updateMediaControls picks an icon from the playing state.
	 */
	MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mPlayer) {
			setupAudioControls();
			audioPlayer.start();
			updateMediaControls();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyActivityTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attachment_detail);

		// setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
		if(Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			if(window != null) {
				window.setStatusBarColor(Utilities.getColor2(R.color.black));
			}
		}

		MessageRecord self = getIntent().getParcelableExtra("sms_log_data");
		setupToolbar(self);
		// The URI and the type both use the "intentMmsClickedImgIndex" extra, so they refer to the
		// same part; any other type code shows nothing.
		Uri uri = getAttachmentUri(self);

		// part type: 1 = image, 2 = audio, 3 = video
		switch (getAttachmentType(self)) {
		case 3:
			playVideo(uri);
			break;
		case 2:
			playAudio(uri);
			break;
		case 1:
			showImage(uri);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop, reset and release free the media resources; nulling the field makes any later null
		// check skip the released player.
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (audioPlayer != null) {
			audioPlayer.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (audioPlayer != null) {
			audioPlayer.resume();
		}
	}

	private int getAttachmentType(MessageRecord msg) {
		// Without the extra, the index defaults to 0, so the first part is shown.
		int clickedAttchIndex = getIntent().getIntExtra("intentMmsClickedImgIndex", 0);
		return msg.getPartTypes().get(clickedAttchIndex);
	}

	private Uri getAttachmentUri(MessageRecord msg) {
		if (msg == null)
			return null;
		ArrayList<Uri> uriList = msg.getPartUris();
		Uri uri = null;
		// With a null or empty list the result is null, and showImage then does nothing.
		if (uriList != null && uriList.size() >= 1) {
			int clickedAttchIndex = getIntent().getIntExtra("intentMmsClickedImgIndex", 0);
			uri = uriList.get(clickedAttchIndex);
		}
		return uri;
	}

	private void setupToolbar(MessageRecord self) {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		String title = getAttachmentTitle(self);
		// Only a non-empty title is set; from Android N the compact HTML mode is used, and older
		// releases fall back to the one-argument form.
		if(!Utilities.isEmpty2(title)) {
			Spanned titleString = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
					Html.fromHtml(title, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(title);
			toolbar.setTitle(titleString);
		}

		toolbar.setBackgroundColor(Color.TRANSPARENT);
		toolbar.setNavigationIcon(R.drawable.actionbar_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private String getAttachmentTitle(MessageRecord self) {
		String caption = null;
		return caption;
	}

	private void playVideo(Uri uri) {
		logMessage("handleVideo: uri=" + uri.getPath().toString());
		RelativeLayout videoLayout = (RelativeLayout) findViewById(R.id.video_parent_layout);
		videoLayout.setVisibility(View.VISIBLE);
		final VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoURI(uri);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
			}
		});
		// Restarting on completion makes the video loop until the activity is left.
		videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.start();
			}
		});
	}

	private void playAudio(Uri uri) {
		logMessage("handleAudio: uri=" + uri.getPath().toString());
		// Releases any earlier player so that two clips never hold media resources at once.
		if (audioPlayer != null) {
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
		// mode 2: audio attachment
		audioPlayer = new AudioPlayer(this, uri, 2, onPreparedListener, onCompletionListener);
	}

	private void updateMediaControls() {
		// Mode 2 is set by playAudio; playing shows the stop icon, paused shows play, and any
		// other state hides the whole audio panel.
		switch (audioPlayer.getMode()) {
		case 2: {
			RoundedImageView playBtn = (RoundedImageView) findViewById(R.id.audio_control_btn);
			playBtn.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorPrimary", getTheme()));
			if (audioPlayer.isPlaying()) {
				playBtn.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.freshchat_ic_stop));
			} else if (audioPlayer.isPaused()) {
				playBtn.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.freshchat_ic_play));
			} else {
				RelativeLayout audioPlayerLayout = (RelativeLayout) findViewById(R.id.audio_parent_layout);
				audioPlayerLayout.setVisibility(View.GONE);
				logMessage("unsupported player state");
			}
		}
			break;
		case 3: {
			logMessage("updateMediaControlView: video type, doing nothing");
		}
			break;
		default:
			break;
		}
	}

	private void setupAudioControls() {
		switch (audioPlayer.getMode()) {
		case 2: {
			RelativeLayout audioLayout = (RelativeLayout) findViewById(R.id.audio_parent_layout);
			audioLayout.setVisibility(View.VISIBLE);

			// Tapping the panel toggles between pause and resume, then refreshes the icon; a
			// player in neither state is left as it is.
			audioLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (audioPlayer.isPlaying()) {
						audioPlayer.pause();
					} else if (audioPlayer.isPaused()) {
						audioPlayer.resume();
					}
					updateMediaControls();

				}
			});
		}
		// A mode-2 case falls through to here and to default, which do nothing.
		case 3: {
		}
		default:
			break;
		}
	}

	private void showImage(Uri uri) {
		if (uri != null) {
			ImageView imageview = (ImageView) findViewById(R.id.attachment_detail_image);
			imageview.setVisibility(View.VISIBLE);

			ImageUtils.showMmsImageBig(uri, imageview);
		}
	}

	private void logMessage(String msg) {
		MmsHelper.logMms(msg);
	}
	
	
}
