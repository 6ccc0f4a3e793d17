/*
 * Background job that moves business cards through sending and OCR via BusinessCardManager. doWork
 * returns early while sync is busy, while offline (after enabling the internet receiver), or
 * without permission 120, then reads a card id and an error flag from its input data. With no card
 * id, all pending work is resumed; with one, the card's stored state selects the single step to
 * run.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class WorkerBuzCard extends Worker {

    public WorkerBuzCard(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void processBusinessCard(long cardId, boolean isError) {
        // -1 means no specific card: offline cards are sent, the OCR queue is processed and
        // pending downsampling resumes, each manager call receiving -1.
        if (cardId == -1) {
            BusinessCardManager.getInstance().sendOfflineCards(cardId);
            BusinessCardManager.getInstance().processOcrQueue(cardId);
            BusinessCardManager.getInstance().resumePendingDownsampling();
            return;
        }

        // For error input the card is first retried, and its state is read afterwards from
        // CardDao.
        if (isError) {
            BusinessCardManager.getInstance().retryCard(cardId);
        }

        BusinessCard card = CardDao.getInstance().getCard(cardId);
        if (card == null) {
            return;
        }

        // A card in state 2 or 3 is sent again and one in state 4 goes to OCR; other states, and
        // ids with no stored card, do nothing.
        switch (card.getState()) {
            case 2:
            case 3: {
                BusinessCardManager.getInstance().sendOfflineCards(cardId);
                break;
            }
            case 4: {
                BusinessCardManager.getInstance().processOcrQueue(cardId);
                break;
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(5, "###### RWORK BuzCard check");

        if (SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }

        //Check connectivity
        if (!Utilities.isConnectedForSync()) {
            Utilities.log(5, "BizCard: No internet");
            Utilities.enableInternetReceiver();
            return Result.SUCCESS;
        }

        //Check permissions if its available
        if (!PermissionManager.getInstance().hasPermissionsFor(120)) {
            Utilities.log(5, "BizCard: Storage permission not granted. Skip business card service.");
            return Result.SUCCESS;
        }

        // Absent keys fall back to false and -1, and -1 selects the process-everything path in
        // processBusinessCard.
        boolean isError = getInputData().getBoolean("intentIsBusinessCardError", false);

        long cardId = getInputData().getLong("intentBusinessCardId", -1);

        processBusinessCard(cardId, isError);

        Utilities.log(5, "###### RWORK BuzCard Done");
        return Result.SUCCESS;
    }
}
