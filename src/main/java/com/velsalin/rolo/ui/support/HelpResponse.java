/*
 * Models one response to a HelpRequest, built empty for a new reply or loaded from a resps cursor
 * row. post() is the write path: it validates, inserts the response row locally, updates the
 * parent request's count and latest time, then starts a sync. status uses the same codes as
 * HelpRequest plus -5 for a missing request. Read helpers decide who sent the response and whether
 * it was addressed only to the current user.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

public class HelpResponse {

    private String responseId = null;
    private String requestId;
    private String creatorUid = null;
    private String text = null;
    private String senderUid;
    private String responderName = null;
    private String sendTo; // recipient uid
    private boolean replyAll = false;
    private String groupId;
    private String data;
    private Long sentTime = -1L;
    private Long updateTime = -1L;
    private HelpRespAttachment attachment;

    private int status;
    /**
     * Fixed at construction. The parent request supplies the qid, the gid and the creator uid used
     * as send_to.
     */
    private final HelpRequest request;

    public HelpResponse(HelpRequest request){
        this.request = request;
    }

    /**
     * Columns are read by name. requestId, senderUid and sendTo are filled only on this path,
     * while saveToDb() takes qid and gid from the request.
     */
    public HelpResponse(HelpRequest request, Cursor c) {
        responseId = c.getString(c.getColumnIndex("resp_id"));
        requestId = c.getString(c.getColumnIndex("qid"));
        text = c.getString(c.getColumnIndex("resp_text"));
        senderUid = c.getString(c.getColumnIndex("creator_uid"));
        responderName = c.getString(c.getColumnIndex("resp_name"));
        replyAll = c.getInt(c.getColumnIndex("reply_all")) == 1;
        groupId = c.getString(c.getColumnIndex("gid"));
        sendTo = c.getString(c.getColumnIndex("send_to"));
        sentTime = c.getLong(c.getColumnIndex("sent"));
        updateTime = c.getLong(c.getColumnIndex("update_time"));
        data = c.getString(c.getColumnIndex("data1"));
        String attachStr = c.getString(c.getColumnIndex("attachment"));
        // attachment stays null when the column is null; otherwise it is built from the stored
        // string.
        if(attachStr != null){
            attachment = new HelpRespAttachment(attachStr);
        }
        this.request = request;
        status = 0;
    }

    /**
     * Checks in order: parent request, creator uid (filled lazily by getCreatorUid()), non-empty
     * text, then the parent's group id.
     */
    private boolean validate(){
        if(request == null) {
            status = -5;
            return false;
        }

        if(getCreatorUid() == null){
            status = -1;
            return false;
        }

        if(Utilities.isEmpty2(text)) {
            status = -2;
            return false;
        }

        if(request.getGroupId() == null) {
            status = -3;
            return false;
        }
        return true;
    }

    private long saveToDb(){
        ContentValues values = new ContentValues();
        values.put("resp_id", responseId);
        values.put("qid", request.getRequestId());
        values.put("resp_text", text);
        values.put("creator_uid", creatorUid);
        values.put("reply_all", (replyAll ? 1 : 0));
        values.put("gid", request.getGroupId());

        String rname = ProfileDbManager.getInstance().getUserName();
        values.put("resp_name", rname);

        // A private reply is addressed to the request's creator; with replyAll set, send_to is
        // left unset.
        if(!replyAll){
            values.put("send_to", request.getCreatorUid());
        }
        values.put("sent", sentTime);
        values.put("update_time", updateTime);
        values.put("mod_summary", 1);
        values.put("data1", Utilities.getUserId());
        // Attachment type and JSON are stored only when an attachment is set.
        if(attachment != null){
            values.put("attach_type", attachment.getAttachType());
            values.put("attachment", attachment.toJSON().toString());
        }
        Utilities.logLine("ConnHelpResp.save: " + values.toString());
        // post() treats a row id of 0 or less as failure.
        return LogsDatabase.getInstance().insertResp(values);
    }

    public void logDetails() {
        String dbgStr = String.format("---> qid [%s] respId [%s] respTxt [%s] respUid [%s]", requestId,
                responseId, text, senderUid);
        if(attachment != null){
            dbgStr += "Attachment: " + attachment.toString();
        }
        Utilities.logLine("RespObj: " + dbgStr);
    }

    public void setAttachment(HelpRespAttachment attachment) {
        this.attachment = attachment;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setReplyAll(boolean replyAll) {
        this.replyAll = replyAll;
    }

    public void post(){
        if(!validate()){
            return;
        }
        sentTime = System.currentTimeMillis();
        updateTime = sentTime;
        // Like the request id, the response id is derived from the creator uid and the send time.
        responseId = InteractionUtils.makeKeyWithTime(creatorUid, sentTime);

        long row_id = saveToDb();
        if (row_id <= 0){
            Utilities.logPanic("ConnHelpReq.post: failed saving to DB");
            status = -4;
            return;
        }
        // The request is updated only after the response row is saved. A failed update is only
        // logged, and status still becomes 1.
        boolean interimUpdated = request.updateLatestResp(updateTime) > 0;
        status = 1;
        Utilities.logLine("ConnHelpResp.post: req saved, row_id: " + row_id + ", interimUpdate: " +
                (interimUpdated? "done" : "not done") + " , initiating sync..");
        AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
        Utilities.startSyncService2();
    }

    public String getCreatorUid(){
        // Looks up the profile uid once and caches it; validate() relies on this to fill
        // creatorUid before saveToDb().
        if(creatorUid == null){
            creatorUid = ProfileDbManager.getInstance().getMyUid();
        }
        return creatorUid;
    }

    public String getData() {
        return data;
    }

    public boolean isMine() {
        return getData().equals(Utilities.getUserId());
    }

    public String getText() {
        return text;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status >= 0;
    }

    public String getResponderName() {
        return responderName;
    }

    public boolean isReplyAll() {
        return replyAll;
    }

    public boolean isSentOnlyToMe(){
        // A reply-all response is never "only to me". A private response with no send_to logs
        // details and returns false; otherwise send_to is compared case-insensitively with my uid.
        if(replyAll) {
            return false;
        }
        if(sendTo == null){
            Utilities.logPanic("ConnHelpResp.sentOnlyToMe(): private msg but sendto = NULL !");
            logDetails();
            return false;
        }
        return sendTo.equalsIgnoreCase(ProfileDbManager.getInstance().getMyUid());
    }

    public String getResponseId() {
        return responseId;
    }

    public boolean hasAttachment() {
        return attachment != null;
    }

    public HelpRespAttachment getAttachment() {
        return attachment;
    }

    public String getUid() {
        return senderUid;
    }

    /** Sent from my own uid (on this or another device). */
    public boolean isOwnedByMe() {
        String myUid = ProfileDbManager.getInstance().getMyUid();
        return myUid != null && myUid.equalsIgnoreCase(senderUid);
    }

    /** Drops this response's row from the local resps table. */
    public void discard() {
        // A response that was never saved has no id, so nothing is deleted.
        if(responseId != null) {
            LogsDatabase.getInstance().deleteResp(responseId);
        }
    }
}
