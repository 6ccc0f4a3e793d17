package com.velsalin.rolo.suggest.model;

import java.util.HashSet;

/**
 * A bucket of contacts that share one key (a name, number or email), with the ids of the contacts in it.
 */
public class ContactBucket {

    private String key;
    private String bucketId;
    private int count;
    private int type;
    private HashSet<String> contactIds;

    public void setKey(String key) {
        this.key = key;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContactIds(HashSet<String> contactIds) {
        this.contactIds = contactIds;
    }

    public HashSet<String> getContactIds() {
        return contactIds;
    }
}
