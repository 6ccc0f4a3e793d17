/*
 * Recomputes the scored links from one contact to its related contacts and writes them back to
 * ContactStore. merge loads the related ids, scores each pair through collectMatches and matchPair
 * with a NameMatcher, and drops stored matches that are no longer related. It then keeps only
 * scores at or above a threshold read from settings. In testing mode nothing is written, and the
 * kept ids and scores are returned instead. The candidates field is loaded once and reused by
 * later calls on the same instance unless mergeWithCandidates replaces it.
 */
package com.velsalin.rolo.match;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model2.ContactBook;
import com.velsalin.rolo.model2.NameList;
import com.velsalin.rolo.model2.Relation;
import com.velsalin.rolo.model2.Review;
import com.velsalin.rolo.model2.Score;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

public class RecognitionMerger {

    /**
     * store and database are assigned at the start of merge. matchPair reads database, so it only
     * works after merge has run.
     */
    ContactCache store = null;
    ContactStore database = null;
    ArrayList<String> candidates = null;
    private int skippedCount;

    /**
     * Writes both ids into the matcher before matching, so a matcher shared across pairs carries
     * the ids of the last pair it scored. A null score makes collectMatches skip the pair.
     */
    private Score matchPair(String uid, String targetRef, NameMatcher matcher) {
        Score score = null;
        Relation relation = new Relation();
        NameList source = new NameList();
        NameList target = new NameList();
        ContactBook book = new ContactBook();

        source.setNames(database.getContactNames(uid));
        target.setNames(database.getContactNames(targetRef));

        relation.setSource(source);
        relation.setTarget(target);


        matcher.setFromId(uid);
        matcher.setToId(targetRef);

        String fromId = uid;
        book.setGroups(candidates);
        book.setContacts(database.getSuggestions(fromId, targetRef));

        score = matcher.match(relation, book);
        return score;
    }

    private void removeUnmatched(String src, ArrayList<String> keys) {
        // matched[0] holds the comma-separated ids already stored as matches. For example, stored
        // "a,b,c" with keys [b] removes the source id from a and c.
        final String[] matched = ContactStore.getInstance().getMatchesAndScores(src);
        final String matchIds = matched[0];
        if (Utilities.isEmpty2(matchIds)) {
            return;
        }

        final String[] matchedSplit = matchIds.split(",");
        final ArrayList<String> matchedList = new ArrayList<>(Arrays.asList(matchedSplit));

        matchedList.removeAll(keys);

        // now matchedList holds the list of UUIDs in DB which don't match any keys
        for (String matchUuid : matchedList) {
            ContactStore.getInstance().removeSourceIdFromContact(src, matchUuid);
        }
    }

    /**
     * Returns an empty list when the contact is missing, when it has no related-id list, or when
     * not testing. In testing mode it returns two entries: the comma-joined kept ids and their
     * comma-joined percentages.
     */
    public ArrayList<String> merge(String uid, NameMatcher nameMatcher, boolean testing, boolean forceSync) {
        ArrayList<String> recommendations = new ArrayList<>();

        store = ContactCache.getInstance();
        database = ContactStore.getInstance();

        if (database.isContactMissing(uid)) {
            return recommendations;
        }

        if (nameMatcher == null) {
            nameMatcher = new NameMatcher();
        }

        if (candidates == null) {
            candidates = database.getAllKeys2();
        }

        ArrayList<Review> matches = new ArrayList<Review>();
        final ArrayList<String> keys = database.getRelatedIds(uid);
        if (keys == null) {
            return recommendations;
        }
        if (keys.size() != 0) {
            collectMatches(uid, keys, matches, nameMatcher);
        }

        // Stale matches are pruned before the loop below updates links for the current ones.
        if (!testing) {
            removeUnmatched(uid, keys);
        }
        StringBuilder newMatchUuids = new StringBuilder();
        StringBuilder newMatchScores = new StringBuilder();

        final
        int reco_threshold = SettingsDao.getInstance().getIntOrDefault("mergeRecoThresholdScoreCurr", 20);
        for (Review review : matches) {
            // The cast truncates the value: a score of 0.456 gives 45 and 0.199 gives 19.
            final int percent = (int) (review.getScore().getValue() * 100.0F);
            if (percent < reco_threshold) {
                if (!testing) {
                    database.removeSourceIdFromContact(uid, review.getDescription());
                }

                // Counts only pairs dropped with a percent of at least 20, which can happen only
                // when the configured threshold is above 20.
                if (percent >= 20)
                    skippedCount++;

                continue;
            }

            // The ids and scores are built as parallel comma lists. For example, kept reviews x at
            // 45 and y at 80 give "x,y" and "45,80".
            if (newMatchUuids.length() > 0) {
                newMatchUuids.append("," + review.getDescription());
            } else {
                newMatchUuids.append(review.getDescription());
            }

            if (newMatchScores.length() > 0) {
                newMatchScores.append("," + percent);
            } else {
                newMatchScores.append(percent);
            }

            if (!testing) {
                database.addOrUpdateLink(review.getDescription(), uid, percent);
            }
        }

        if (!testing) {
            database.updateMatchScores(uid, newMatchUuids.toString(), newMatchScores.toString(), true);
            store.notifyListenersUuidChanged(uid);
        } else {
            recommendations.add(newMatchUuids.toString());
            recommendations.add(newMatchScores.toString());

        }

        if (forceSync) {
            SyncManager.getInstance().requestSync();
        }
        return recommendations;
    }

    /**
     * Replaces the candidates field, so this list is also used by any later merge on the same
     * instance. It never requests a sync.
     */
    public ArrayList<String> mergeWithCandidates(String uid, ArrayList<String> candidates, NameMatcher nameMatcher, boolean testFlag) {
        this.candidates = candidates;
        final ArrayList<String> recos = merge(uid, nameMatcher, testFlag, false);
        return recos;
    }

    /**
     * Appends one Review per non-null score, with uid as the name and the target id as the
     * description. merge reads the description back as the target id.
     */
    public boolean collectMatches(String uid, ArrayList<String> keyList, ArrayList<Review> matches, NameMatcher matcher) {
        for (String targetId : keyList) {
            Score matchScore = matchPair(uid, targetId, matcher);
            if (matchScore == null) {
                continue;
            }
            Review match = new Review();
            match.setName(uid);
            match.setDescription(targetId);
            match.setScore(matchScore);
            matches.add(match);
        }

        return false;
    }
}
