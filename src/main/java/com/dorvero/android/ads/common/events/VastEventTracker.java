/*
 * Polls an ad media player on a background task and reports VAST playback milestones: start once a
 * whole second has played, an optional skip-offset notice, then first quartile, midpoint and third
 * quartile by percent of duration. trackProgress takes the ad and skip offset from the task
 * parameters and loops until cancelled or until the third quartile fires, handing each milestone
 * to fireEvent. fireEvent sends the event's tracking URLs, removes the event from the ad and
 * records it in the ad's fired-event list. On start it also sends the impression URLs, merged with
 * the creativeView URLs. The once-only flags are instance state, so a tracker covers a single
 * playback.
 */
package com.dorvero.android.ads.common.events;

import com.dorvero.android.ads.api.VastAdData;
import com.dorvero.android.ads.mediation.partners.VmaxAdPlayer;
import com.dorvero.android.ads.net.AdRequestManager;
import com.dorvero.android.ads.util.AsyncTask;
import com.dorvero.android.ads.util.Utility;
import com.dorvero.android.ads.vast.VastAudioPlayer;
import com.dorvero.android.ads.vast.VastVideoView;

import java.util.ArrayList;
import java.util.List;

public class VastEventTracker extends AsyncTask {
	/**
	 * Set by trackProgress from params[0]; fireEvent uses it, so events can be fired only after
	 * trackProgress has begun.
	 */
	VastAdData ad;
	AdMediaPlayer player;
	/**
	 * Once-only flags; the loop checks and sets them so that each milestone goes out at most once
	 * per tracker.
	 */
	boolean firstQuartileFired = false, midpointFired = false,
			thirdQuartileFired = false, startFired = false,
			skipOffsetFired = false;
	/**
	 * The same list object the ad returns from getFiredEvents, so additions made here are visible
	 * through the ad.
	 */
	private ArrayList<String> firedEvents;

	public VastEventTracker(AdMediaPlayer player) {
		this.player = player;
	}

	/**
	 * Any exception, including a null URL list, is caught and printed, so one failing event does
	 * not stop the polling loop in trackProgress.
	 */
	private void fireEvent(String event) {
		try {
			AdRequestManager adRequestManager = new AdRequestManager();
			List<String> list_vastUrls = ad.getTrackingUrls(event);
			for (int i = 0; i < list_vastUrls.size(); i++) {
				Utility.showDebugLog("vmax",
						"Firing VAST Event: " + event + " VAST url=" + list_vastUrls.get(i));
			}
			adRequestManager.fireVastTrackEvents(list_vastUrls);
			ad.removeTrackingEvent(event);

			// Bookkeeping applies only to the three listed player types and only when the ad
			// supplied a list. Pause and resume are notified and appended on every firing; other
			// events only on their first.
			if((player instanceof VastVideoView ||player instanceof VmaxAdPlayer||player instanceof VastAudioPlayer)&&firedEvents!=null){
			if(!firedEvents.contains(event)||event.equalsIgnoreCase("pause")||event.equalsIgnoreCase("resume") )
			{	ad.notifyEventFired(event);
				firedEvents.add(event);
			}
			}
			// On start the creativeView URLs are appended to the impression list and everything is
			// sent together. The list is then cleared and creativeView removed, so these URLs are
			// not sent a second time.
			if (event.equals("start")) {

				List<String> temp = ad.getTrackingUrls("creativeView");
				if (temp != null && temp.size() > 0 && ad.getImpressionUrls() != null)
					ad.getImpressionUrls().addAll(temp);
				for (int i = 0; i < ad.getImpressionUrls().size(); i++) {

					Utility.showDebugLog(
							"vmax", "Firing VAST Event: event= Impression VAST url="
									+ ad.getImpressionUrls().get(i));
				}
			
				if(player instanceof VastVideoView ||player instanceof VmaxAdPlayer||player instanceof VastAudioPlayer)
				{
					// The impression is recorded once, without notifying the ad.
					if(!firedEvents.contains("impression"))
						firedEvents.add("impression");
				}
				adRequestManager.fireVastImpressions(ad.getImpressionUrls());
				ad.getImpressionUrls().clear();
				ad.removeTrackingEvent("creativeView");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected Object doInBackground(Object[] params) {
		return trackProgress(params);
	}
	
	// params[0] is the ad, params[1] the skip offset in seconds (-1 for none)
	protected String trackProgress(Object... params) {
		ad = (VastAdData) params[0];
		firedEvents=ad.getFiredEvents();
		// Any object whose toString parses as an integer is accepted; a non-numeric value throws
		// NumberFormatException out of the task.
		int skipOffset = Integer.parseInt(params[1].toString());
		// Duration and position arrive in milliseconds and are converted to seconds, e.g. 30000
		// becomes 30.0.
		float adDuration = player.getAdDuration() / ((float) 1000L);
		float elapsed = 0;
		while (!isCancelled()) {
			elapsed = (float) (player.getAdCurrentPosition() / (double) 1000);
			// The percent is truncated: 7.6 s of a 30 s ad gives 25.33, which becomes 25 and fires
			// the first quartile.
			int elapsedPercent = (int) ((elapsed / adDuration) * 100);
			// Casting truncates, so start waits until a full second of playback, e.g. 0.9 s does
			// not count.
			if ((int) elapsed >= 1 && !startFired) {
				startFired = true;
				fireEvent("start");
			}

			// -1 disables the notice; with an offset of 5 it fires once, when the position reaches
			// 5.0 s.
			if (elapsed >= skipOffset && skipOffset != -1 && !skipOffsetFired) {
				if (ad != null) {
					skipOffsetFired = true;
					ad.notifySkipOffsetReached();
				}
			}

			// The bands are tested in order, so a value on a shared boundary such as 50 lands in
			// the earlier band.
			if (elapsedPercent >= 25 && elapsedPercent <= 50) {
				if (!firstQuartileFired) {
					Utility.showDebugLog(
							"vmax", "Firing VAST Event: event= FirstQuartile ");
					fireEvent("firstQuartile");
					firstQuartileFired = true;
					Utility.showDebugLog(
							"vmax", "ELAPSED QUATER NOTIFIED " + elapsedPercent);
				}
			} else if (elapsedPercent >= 50 && elapsedPercent <= 75) {
				if (!midpointFired) {
					Utility.showDebugLog(
							"vmax", "Firing VAST Event: event= MidQuartile ");
					fireEvent("midpoint");
					midpointFired = true;
					Utility.showDebugLog(
							"vmax", "ELAPSED MID POINT NOTIFIED " + elapsedPercent);
				}
			} else if ((elapsedPercent >= 75 && elapsedPercent <= 100)) {
				if (!thirdQuartileFired) {
					Utility.showDebugLog(
							"vmax", "Firing VAST Event: event= ThirdQuartile ");
					fireEvent("thirdQuartile");
					thirdQuartileFired = true;
					Utility.showDebugLog(
							"vmax", "ELAPSED THIRD QUATER NOTIFIED "
									+ elapsedPercent);
					// The loop ends at the third quartile, so completion is not reported here and
					// the task returns null.
					break;
				}
			}
		}
		return null;
	}
}
