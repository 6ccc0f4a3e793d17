package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.match.NameMatcher;
import com.velsalin.rolo.model2.Contact;
import com.velsalin.rolo.model2.ContactBook;
import com.velsalin.rolo.model2.NameList;
import com.velsalin.rolo.model2.Relation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The name rules automerge decides duplicates with (NameMatcher, as RecognitionMerger calls it). */
@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {

    private static float score(String first, String second) {
        NameList source = new NameList();
        source.setNames(new ArrayList<>(Arrays.asList(first)));
        NameList target = new NameList();
        target.setNames(new ArrayList<>(Arrays.asList(second)));
        Relation relation = new Relation();
        relation.setSource(source);
        relation.setTarget(target);
        ContactBook book = new ContactBook();
        book.setGroups(new ArrayList<String>());
        // name buckets as the contact store gives them: first and last names, one contact each
        ArrayList<Contact> buckets = new ArrayList<>();
        for (String name : new String[]{"ravi", "kumar", "john", "smith"}) {
            Contact bucket = new Contact();
            bucket.setName(name);
            bucket.setCount(7);
            bucket.setTotal(1);
            bucket.setTags(new HashSet<>(Arrays.asList("b-" + name)));
            buckets.add(bucket);
        }
        book.setContacts(buckets);
        return new NameMatcher().match(relation, book).getValue();
    }

    @Test
    public void sameNameScoresAboveOtherNames() {
        float same = score("Ravi Kumar", "Ravi Kumar");
        float titled = score("Dr. Ravi Kumar", "Ravi Kumar");
        float initials = score("R. Kumar", "Ravi Kumar");
        float other = score("Ravi Kumar", "John Smith");
        assertTrue(same >= 0.2f);
        assertEquals("a title is not part of the name", same, titled, 0f);
        assertTrue("an initial matches, a little less", initials < same && initials >= 0.2f);
        assertEquals(0f, other, 0f);
        assertEquals(0f, score("Ravi Kumar", ""), 0f);
    }
}
