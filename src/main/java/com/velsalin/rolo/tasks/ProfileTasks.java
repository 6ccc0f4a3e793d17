package com.velsalin.rolo.tasks;

import android.util.Log;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardField;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.ArrayList;

/**
 * The profile operations of BackgroundTask: a contact's details for its profile screen, a contact
 * (or a scanned business card) to edit and saving it, and the business card list and scans. Each
 * answers what its callers read back.
 */
class ProfileTasks {

    private ProfileTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 172: case 173: case 234: case 244: case 257: case 280: case 281: case 283:
                return true;
            default:
                return false;
        }
    }

    static Object run(int type, Object arg) {
        switch (type) {
            case 257:
                // the profile screen: the contact's numbers, e-mails, merged rows and connection
                return ContactStore.getInstance().getContactSession((String) arg);
            case 283:
                return contactToEdit((String) arg);
            case 281:
                return contactFromCard((Long) arg);
            case 280:
                return ContactSyncManager.getInstance().saveNewContact((Publication) arg, 0);
            case 172:
                // [the cards, whether a card was ever added]
                return CardDao.getInstance().getCardsWithVisitingFlag();
            case 173:
                // the cards' scan notifications are seen
                return CardDao.getInstance().resetCardStatus((BusinessCard) arg);
            case 234:
                return addScannedCard((BusinessCard) arg);
            case 244:
                return saveCroppedCard((BusinessCard) arg);
            default:
                return null;
        }
    }

    /** The contact as its form shows it: from the contact store, else from the phonebook; labelled with its id so saving updates it. */
    private static Publication contactToEdit(String contactId) {
        Publication contact = ContactStore.getInstance().buildContactDetails(contactId, "ctcid");
        if (contact == null) {
            contact = ContactSyncer.getInstance().loadNativeContact(contactId);
        }
        if (contact != null) {
            contact.setLabel(contactId);
        }
        return contact;
    }

    /** The contact read from a processed business card: name, numbers, e-mails, websites, company and address. */
    private static Publication contactFromCard(long cardId) {
        BusinessCard card = CardDao.getInstance().getCard(cardId);
        if (card == null) {
            Utilities.log(Log.WARN, "Add contact: no business card " + cardId);
            return null;
        }
        BusinessCardManager manager = BusinessCardManager.getInstance();
        ArrayList<BusinessCardField> fields = manager.parseFieldXml(card.getOcrResult());
        Publication contact = new Publication();
        manager.fillContactsFromFields(contact, card, fields);
        manager.fillCompanyAndAddress(contact, fields);
        return contact;
    }

    /** A picture taken or picked for a new card: the card is kept as a draft (0) until it is cropped. */
    private static BusinessCard addScannedCard(BusinessCard card) {
        card.setState(0);
        card.setId(CardDao.getInstance().addCard(card));
        return card;
    }

    /** The cropped picture of a draft card: the card waits for upload (3) and the card worker sends it. */
    private static boolean saveCroppedCard(BusinessCard cropped) {
        BusinessCard card = CardDao.getInstance().getCard(cropped.getId());
        if (card == null) {
            return false;
        }
        card.setImagePath(cropped.getImagePath());
        card.setState(3);
        CardDao.getInstance().updateCard(card);
        RoloWorkScheduler.scheduleBusinessCard(card.getId(), false);
        return true;
    }
}
