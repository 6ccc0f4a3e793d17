package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.model.ShareCard;

import java.util.ArrayList;

/**
 *  An interface to receive a call back when there are changes in
 *  connection cache.
 *
 */

public interface ConnectionListener
{
    /**
     * Each callback takes the whole batch of affected cards as one list.
     */
    void onItemsAdded(ArrayList<ShareCard> connection);
    void onItemsRemoved(ArrayList<ShareCard> connection);
    void onItemsUpdated(ArrayList<ShareCard> connection);
    void onItemsSynced(ArrayList<ShareCard> connection);
}
