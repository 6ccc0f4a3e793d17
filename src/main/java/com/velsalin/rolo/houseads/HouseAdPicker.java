package com.velsalin.rolo.houseads;

import com.velsalin.rolo.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class HouseAdPicker {
    private ArrayList<Integer> availableIds;


    final Object lock = new Object();
    int pickCount = 0;

    /**
     * defaultAdIds is declared below the constructor but initialized before it runs, so the loop
     * sees {1005}.
     */
    public HouseAdPicker() {
        availableIds = new ArrayList<>();

        //Start with all the default ads available
        for (int id : defaultAdIds) {
            availableIds.add(id);
        }
    }
    private int[] defaultAdIds = {1005};


    private ArrayList<Integer> createEmptyList() {
        //Create an empty list to exclude any pending ads.
        return new ArrayList<>();
    }

    /**
     * Removal from availableIds is permanent, so the pool only shrinks over the picker's lifetime.
     * Once it is empty, every later call returns -1.
     */
    private int pickRandomAdId(int position) {
        ArrayList<Integer> excludeAdId = new ArrayList<>();
        //Pick the list of ads that were already shown
        Set<String> adList = AppPreferences.getStringSet("KEY_HOUSE_AD_VIEWED_LIST");
        Iterator<String> it = adList.iterator();
        while (it.hasNext()) {
            String adId = it.next();
            // Every stored entry must parse as an int, or NumberFormatException is thrown.
            excludeAdId.add(Integer.valueOf(adId));
        }

        //Add the current position to exclude list
        excludeAdId.add(position);

        //Remove it from available ads
        availableIds.removeAll(excludeAdId);
        ArrayList<Integer> listOfObservers = createEmptyList();
        availableIds.removeAll(listOfObservers);
        if (availableIds.size() == 0) {
            //No ad left to show
            return -1;
        }

        Random randomNo = new Random();
        int arrayIndex = randomNo.nextInt(availableIds.size());
        return availableIds.get(arrayIndex);
    }

    public AdHolder pickAd(int position) {

        if (availableIds == null) {
            return null;
        }

        // Held because pickRandomAdId mutates the shared availableIds list.
        synchronized (lock) {
            int adToBeShown = pickRandomAdId(position); //Pick a unique ad
            if (adToBeShown == -1) {
                return null;
            }
            //Create an ad holder and send it.
            AdHolder adHolder = new AdHolder();
            AdPlacement payloadObject = new AdPlacement();
            //Build the ad holder
            adHolder.setPosition(253);
            payloadObject.setAdId(adToBeShown);
            payloadObject.setType(1);

            adHolder.setPayload(payloadObject);
            return adHolder;
        }
    }


    /**
     * Returns null unless the current ad id is in the viewed list. The viewed list is read outside
     * the lock, and only pickAd takes it.
     */
    public AdHolder refreshAd(AdHolder existingAd, int flag) {
        //Pick the ad and return it.
        AdPlacement object = (AdPlacement) existingAd.getPayload();
        int existingId = object.getAdId();
        ArrayList<Integer> excludeAdId = new ArrayList<>();
        Set<String> adList = AppPreferences.getStringSet("KEY_HOUSE_AD_VIEWED_LIST");
        Iterator<String> it = adList.iterator();
        while (it.hasNext()) {
            String adId = it.next();
            excludeAdId.add(Integer.valueOf(adId));
        }
        ArrayList<Integer> toExclude = createEmptyList();

        //Replace the ad only if it is in the viewed list or the exclude list
        if (!excludeAdId.contains(existingId) && !toExclude.contains(existingId)) {
            //Not in any of the lists, no replacement
            return null;
        }

        return pickAd(flag);

    }
}
