/*
 * Forwards ad lookups to a HouseAdManager that is created only by attachController and only while
 * ApplicationNekt.isSocialSdkReady is true. Until then, resolveItem and getItem return null,
 * getItemPosition returns 0, and addItem does nothing.
 */
package com.velsalin.rolo.ui.fragments;

import android.support.v4.app.Fragment;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.HouseAdManager;
import com.velsalin.rolo.ui.support.BackupObserver;

/**
 * Extension of the fragment class to add ad specific actions
 */
public class ContactFragmentBase extends Fragment
{
	private HouseAdManager listController;
	 /**
	  * Holds the observer given to attachController, which is also passed to the manager.
	  */
	 BackupObserver listener = null;

	public AdHolder resolveItem(AdHolder item, int type)
	{
		return (listController != null ? listController.getReplacementAd(item,  type) : null);
	}

	public void attachController(int type, BackupObserver listener)
	{
        if(!ApplicationNekt.isSocialSdkReady)
            return;

		listController = new HouseAdManager(type, getActivity(), listener);
		this.listener = listener;
	}

	public void onItemSelected(AdHolder adHolder)
	{
		if (listController != null)
		{
		}
	}

	public void onItemDeselected(AdHolder adHolder)
	{
		if (listController != null)
		{
		}
	}

	public AdHolder getItem(int type)
	{
		return (listController != null ? listController.getAd(type) : null);
	}

	/**
	 * A non-null entry is handed to the manager's destroyAd; ContactPickerFragment calls this in
	 * onDestroy to release its ad row.
	 */
	public void addItem(AdHolder entry)
	{
		if (listController != null && entry != null)
		{
			listController.destroyAd(entry);
		}
	}

	/**
	 * With no manager, the position falls back to 0.
	 */
	public int getItemPosition(int type)
	{
		return (listController != null ? listController.getAdPosition(type) : 0);
	}

}
