/*
 * Serializable record of one item's sync state: MIME type, local and server ids, sync token,
 * owning account, last error, content hash, etag, sync time and a deleted flag. Every field has a
 * setter. Server id, content hash, sync token, MIME type and the deleted flag also have getters;
 * the rest are only stored here.
 */
package com.velsalin.rolo.model.email;

import java.io.Serializable;

public class SyncRecord implements Serializable {
    private String mimeType;
    private String localId;
    private String serverId;
    private String syncToken;
    private String ownerAccount;
    private String lastError;

    private String contactHash;
    private String etag;
    /**
     * A primitive long, so it reads 0 rather than null until setSyncTime is called.
     */
    private long syncTime;
    /**
     * Package-private and false by default, so a record counts as not deleted until
     * setDeleted(true) is called.
     */
    boolean deleted = false;

    public void setSyncTime(long time) {
        this.syncTime = time;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getContactHash() {
        return contactHash;
    }

    public void setContactHash(String contactHash) {
        this.contactHash = contactHash;
    }

    public String getSyncToken() {
        return syncToken;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
