package com.dorvero.android.ads.common.events.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VastMediaSelector {

	public String mediaType;

	/**
	 * This class reads only index 0, and within it only the first ad set's linear media files.
	 */
	public List<VastAdEntry> ads;

	public String adVersion = "";
	/**
	 * The URL cached by getMediaUrl. Null or empty counts as not yet chosen, so after an empty
	 * result the next call tries again.
	 */
	private String selectedUrl;

	/**
	 * Scans the whole list from the given file and keeps any file with a strictly larger parsed
	 * bitrate, so the earliest file with the top bitrate wins; e.g. 300, 800, 500 seeded with 300
	 * gives 800. If the winner's type mentions neither video nor audio (lower or capitalized), a
	 * new file with an empty URL is returned. The seed's bitrate must parse, and a null type
	 * throws.
	 */
	private VastMediaFile findHigherBitrate(
			VastMediaFile lowestBitrateFile) {
		List<VastMediaFile> medialist = ads.get(0).entry.adSets.get(0).linear.mediaFiles;
		for (VastMediaFile item : medialist) {
			if (item.bitrate != null && !TextUtils.isEmpty(item.bitrate)) {
				if (Integer.parseInt(lowestBitrateFile.bitrate) < Integer
						.parseInt(item.bitrate)) {
					lowestBitrateFile = item;
				}
			}
		}

		if (!(lowestBitrateFile.type.contains("video")
				|| lowestBitrateFile.type.contains("Video")
				|| lowestBitrateFile.type.contains("audio") || lowestBitrateFile.type.contains("Audio"))) {
			lowestBitrateFile = new VastMediaFile();
			lowestBitrateFile.url = "";
		}

		return lowestBitrateFile;
	}

	/**
	 * Keeps replacing the candidate with a later file whose bitrate differs from the given one,
	 * either when that file beats the candidate or when the candidate still has the given bitrate.
	 * With 300, 800, 500 and a given 800 the result is 500, the next highest. It returns null for
	 * an empty list and the first file if every file has the given bitrate.
	 */
	private VastMediaFile findAlternativeBitrate(
			VastMediaFile higherBitrate) {
		VastMediaFile alternativeBitrateFile = null;

		int medialistlen = ads.get(0).entry.adSets.get(0).linear.mediaFiles
				.size();
		if (medialistlen > 0)
			alternativeBitrateFile = ads.get(0).entry.adSets.get(0).linear.mediaFiles
					.get(0);
		else
			return null;
		for (int i = 1; i < medialistlen; i++) {
			VastMediaFile item = ads.get(0).entry.adSets
					.get(0).linear.mediaFiles.get(i);
			if (item.bitrate != null && !TextUtils.isEmpty(item.bitrate)) {
				if ((Integer.parseInt(alternativeBitrateFile.bitrate) < Integer
						.parseInt(item.bitrate) || Integer
						.parseInt(alternativeBitrateFile.bitrate) == Integer
						.parseInt(higherBitrate.bitrate))
						&& Integer.parseInt(higherBitrate.bitrate) != Integer
								.parseInt(item.bitrate)) {
					alternativeBitrateFile = item;
				}
			}
		}

		return alternativeBitrateFile;
	}

	public String getMediaUrl(Context context, VmaxAdView adView) {
		try {
			// Only a non-empty earlier pick short-circuits the selection.
			if (selectedUrl == null || TextUtils.isEmpty(selectedUrl)) {
				int selectedBitrate = 0;
				if (adView != null)
					selectedBitrate = adView.getRequestedBitRate();
				try {
					// Only a positive requested bitrate uses the matching path; a null view leaves
					// it at 0.
					if (selectedBitrate > 0) {
						// An empty ads list throws here, and the silent catch below passes control
						// to the network-based path.
						if (ads != null && ads.get(0) != null
								&& ads.get(0).entry != null
								&& ads.get(0).entry.adSets != null
								&& ads.get(0).entry.adSets.get(0) != null
								&& ads.get(0).entry.adSets.get(0).linear != null) {
							List<VastMediaFile> medialist = ads
									.get(0).entry.adSets.get(0).linear.mediaFiles;
							if (medialist != null) {
								List<VastMediaFile> lestBitratefiles = new ArrayList<VastMediaFile>();
								List<VastMediaFile> higherBitrates = new ArrayList<VastMediaFile>();
								for (int k = 0; k < medialist.size(); k++) {
									VastMediaFile mediaFile = ads.get(0).entry.adSets.get(0).linear.mediaFiles
											.get(k);

									// Files without a bitrate are skipped. A non-numeric bitrate
									// is printed and skipped by the inner catch, so one bad entry
									// does not end the pass.
									if (mediaFile != null
											&& mediaFile.bitrate != null
											&& !TextUtils.isEmpty(mediaFile.bitrate)) {
										try {
											// An exact match returns at once, so the first file
											// with the requested bitrate beats any later ones.
											if (selectedBitrate == Integer
													.parseInt(mediaFile.bitrate)) {
												// This local shadows the field; the field is written
												// only after the URL is normalised.
												String selectedUrl = mediaFile.url;
												try {
													new URL(selectedUrl);
												} catch (MalformedURLException e) {
													if (selectedUrl
															.startsWith("//"))
														selectedUrl = "http:"
																+ selectedUrl;
													else
														selectedUrl = "http://"
																+ selectedUrl;
												}
												Utility.showDebugLog("vmax",
														"Selecting file with bitrate: "
																+ mediaFile.bitrate);
												this.selectedUrl = selectedUrl;
												return selectedUrl;
											} else {
												if (Integer
														.parseInt(mediaFile.bitrate) > selectedBitrate)
													higherBitrates
															.add(mediaFile);
												else
													lestBitratefiles
															.add(mediaFile);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								// For a request of 600 with files 300, 500 and 900, the below list
								// sorts to 500, 300 and 500 is chosen; 900 would be used only if
								// nothing lay below.
								if (lestBitratefiles.size() > 0) {
									Collections.sort(lestBitratefiles,
											new BitrateComparator());

									String selectedUrl = lestBitratefiles
											.get(0).url;
									try {
										new URL(selectedUrl);
									} catch (MalformedURLException e) {
										if (selectedUrl.startsWith("//"))
											selectedUrl = "http:" + selectedUrl;
										else
											selectedUrl = "http://"
													+ selectedUrl;
									}
									Utility.showDebugLog("vmax",
											"Selecting file with bitrate: "
													+ lestBitratefiles.get(0).bitrate);
									this.selectedUrl = selectedUrl;
									return selectedUrl;
								}

								else if (higherBitrates.size() > 0) {
									Collections.sort(higherBitrates,
											new BitrateComparator());

									// The list is sorted in descending order, so the last element
									// is the smallest bitrate above the request, e.g. 700 from 900
									// and 700 for a request of 600.
									VastMediaFile mediaFile = higherBitrates
											.get(higherBitrates.size() - 1);
									String selectedUrl = mediaFile.url;
									try {
										new URL(selectedUrl);
									} catch (MalformedURLException e) {
										if (selectedUrl.startsWith("//"))
											selectedUrl = "http:" + selectedUrl;
										else
											selectedUrl = "http://"
													+ selectedUrl;
									}
									Utility.showDebugLog("vmax",
											"Selecting file with bitrate: "
													+ mediaFile.bitrate);
									this.selectedUrl = selectedUrl;
									return selectedUrl;
								}

							}
						}
					}
				} catch (Exception e) {
				}

				// Reached when no bitrate was requested, nothing matched, or the bitrate path
				// threw.
				Utility.showDebugLog("vmax",
						"Selecting bitrate based on network");
				if (ads != null && ads.get(0) != null
						&& ads.get(0).entry != null
						&& ads.get(0).entry.adSets != null
						&& ads.get(0).entry.adSets.get(0) != null
						&& ads.get(0).entry.adSets.get(0).linear != null
						&& ads.get(0).entry.adSets.get(0).linear.mediaFiles != null) {
					// The first file seeds the search. An empty mediaFiles list throws here, and
					// the outer catch returns an empty string.
					VastMediaFile selectedFile = ads
							.get(0).entry.adSets.get(0).linear.mediaFiles.get(0);

					{

						// When the first file has no bitrate, its URL is used directly and the
						// network state is not read.
						if (selectedFile.bitrate != null
								&& !TextUtils.isEmpty(selectedFile.bitrate)) {
							VastMediaFile Firstcamp = findHigherBitrate(selectedFile);
							VastMediaFile secondcamp = findAlternativeBitrate(Firstcamp);
							Utility.showErrorLog("vmax",
									"FIRST:" + Firstcamp.bitrate + " Second:"
											+ secondcamp.bitrate);
							// The state string is parsed as an integer: 1 takes the highest file,
							// any other value the alternative, and a non-numeric value throws to
							// the outer catch. For 300, 800, 500 that gives 800 or 500.
							String connection_string = Utility
									.getNetworkState(context);
							String selectedUrl;
							if (Integer.parseInt(connection_string) == 1) {
								Utility.showErrorLog(
										"vmax",
										"Connection:"
												+ (Integer
														.parseInt(connection_string) == 1 ? "Wifi"
														: "2G") + " URL:"
												+ Firstcamp.url);
								selectedUrl = Firstcamp.url;
							} else {
								Utility.showErrorLog(
										"vmax",
										"Connection:"
												+ (Integer
														.parseInt(connection_string) == 1 ? "Wifi"
														: "2G") + " URL:"
												+ secondcamp.url);
								selectedUrl = secondcamp.url;
							}
							try {
								new URL(selectedUrl);
							} catch (MalformedURLException e) {
								if (selectedUrl.startsWith("//"))
									selectedUrl = "http:" + selectedUrl;
								else
									selectedUrl = "http://" + selectedUrl;
							}
							this.selectedUrl = selectedUrl;
							return selectedUrl;

						} else {
							String selectedUrl = selectedFile.url;
							try {
								new URL(selectedUrl);
							} catch (MalformedURLException e) {
								if (selectedUrl.startsWith("//"))
									selectedUrl = "http:" + selectedUrl;
								else
									selectedUrl = "http://" + selectedUrl;
							}
							this.selectedUrl = selectedUrl;
							return selectedUrl;
						}

					}

				}
			} else {
				return selectedUrl;

			}
			// Reached when any checked level of the ad data is null; the empty string is not a
			// cache hit, so the next call tries again.
			selectedUrl = "";
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			selectedUrl = "";
			return "";
		}
	}

}
