/*
 * Models a help request. It can be created for the current user, validated, saved as a group row
 * plus a request row, and synced, or rebuilt from a database cursor or a Parcel for display.
 * post() drives the write path: validate() fills creatorUid and calls createGroupId(), which
 * inserts a group row, and then saveToDb() inserts the request. status records the first failure
 * as a negative code that getErrorText() turns into text, and becomes 1 after a successful post.
 * Read-side helpers classify the request from mod_summary, the latest-response columns and the
 * group id.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.ContactHolder;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

public class HelpRequest implements Parcelable {

    /**
     * 0 means untouched and 1 means posted; negative values are the error codes in getErrorText().
     * isSuccess() counts 0 and above as success.
     */
    private int status = 0;
    private String message = null;
    private String groupId = null;
    private String creatorUid = null;
    private String data = null;
    private String requestId = null;
    /**
     * -1 means the time has not been set yet; post() fills both times with the same millisecond.
     */
    private Long creationTime = -1L;
    private Long updateTime = -1L;
    /**
     * In createGroupId(), chooses between the creator's fixed broadcast group and a new multicast
     * group.
     */
    private boolean broadcast = true;
    private int responseCount = 0;
    private Long latestRespTime = -1L;
    private String latestRespId = null;
    private String latestRespUid = null;
    private String latestRespUuid = null;
    private String latestRespSnippet = null;
    /**
     * Read from the mod_summary column. isSingleRecipient() and isDirectRecipient() test for 1;
     * hasForeignResponder() tests for 99.
     */
    private int modSummary = 1;
    /**
     * Comma-separated uids. createGroupId() appends the creator's uid, so setMembers() must be
     * called before post() for other members to be included.
     */
    private String members = null;
    private int reqStatus = 1;
    private boolean deleted = false;
    private HelpResponse recentResp = null;

    public HelpRequest(){
        // Leaves status at -1 when preferences hold no uid; validate() retries through
        // ProfileDbManager before posting.
        creatorUid = AppPreferences.getString2("KEY_MY_UID");
        if(creatorUid == null){
            status = -1;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them, so a change to one must be
     * mirrored in the other or every later field shifts. reqStatus, deleted and recentResp are not
     * in the parcel and keep their field defaults.
     */
    public HelpRequest(Parcel in){
        status = in.readInt();
        message = in.readString();
        groupId = in.readString();
        creatorUid = in.readString();
        data = in.readString();
        requestId = in.readString();
        creationTime = in.readLong();
        updateTime = in.readLong();
        // broadcast travels as a byte, with 1 meaning true.
        broadcast = in.readByte() == 1;
        responseCount = in.readInt();
        latestRespTime = in.readLong();
        latestRespId = in.readString();
        latestRespUid = in.readString();
        latestRespUuid = in.readString();
        latestRespSnippet = in.readString();
        modSummary = in.readInt();
        members = in.readString();
    }

    public HelpRequest(Cursor c){
        // A null cursor yields an object with all field defaults and status 0.
        if (c == null){
            status = 0;
            return;
        }
        // Columns are looked up by name, so the cursor must contain every column read here.
        requestId = c.getString(c.getColumnIndex("qid"));
        creatorUid = c.getString(c.getColumnIndex("creator_uid"));
        message = c.getString(c.getColumnIndex("q_text"));
        groupId = c.getString(c.getColumnIndex("gid"));
        creationTime = c.getLong(c.getColumnIndex("creation_time"));
        updateTime = c.getLong(c.getColumnIndex("update_time"));
        data = c.getString(c.getColumnIndex("data1"));
        responseCount = c.getInt(c.getColumnIndex("count"));
        latestRespTime = c.getLong(c.getColumnIndex("latest_resp_time"));
        latestRespId = c.getString(c.getColumnIndex("latest_resp_id"));
        latestRespUid = c.getString(c.getColumnIndex("latest_resp_uid"));
        latestRespUuid = c.getString(c.getColumnIndex("latest_resp_uuid"));
        latestRespSnippet = c.getString(c.getColumnIndex("latest_resp_snippet"));
        modSummary = c.getInt(c.getColumnIndex("mod_summary"));
        reqStatus = c.getInt(c.getColumnIndex("status"));
        // Only an is_deleted value of 2 counts as deleted.
        deleted = c.getInt(c.getColumnIndex("is_deleted")) == 2;
    }

    public String getErrorText(){
        switch (status){
            case -1:
                return "no uid";
            case -2:
                return "empty msg";
            case -3:
                return "unknown/unsupported group";
            case -4:
                return "db failure";
            default:
                return "unknown error";
        }
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess(){
        return status >= 0;
    }

    public boolean isMine(){
        // Compares data, the user id stored when the request was saved, with the current user id.
        // Null data means the request is not mine.
        return getData() != null && getData().equals(Utilities.getUserId());
    }

    public boolean isDirectRecipient(){
        return modSummary == 1;
    }

    public boolean isSingleRecipient(){
        return modSummary == 1;
    }

    /**
     * Runs the checks post() needs in order: creator uid, non-empty message, then group creation.
     * Each failure stores its own status code and stops the checks.
     */
    private boolean validate(){
        if (creatorUid == null){
            creatorUid = ProfileDbManager.getInstance().getMyUid();
        }
        if (creatorUid == null){
            status = -1;
            return false;
        }
        if (Utilities.isEmpty2(getMessage())) {
            status = -2;
            return false;
        }

        // Group creation is a database insert, so a group row is written before the request row
        // exists.
        groupId = createGroupId();
        if (groupId == null){
            status = -3;
            return false;
        }

        return true;
    }

    /**
     * Writes only the identity, text, group and time columns. count, latest_resp_*, mod_summary
     * and status are not set here.
     */
    private long saveToDb(){
        ContentValues reqValues = new ContentValues();
        reqValues.put("creator_uid", creatorUid);
        reqValues.put("qid", requestId);
        reqValues.put("q_text", message);
        reqValues.put("gid", groupId);
        reqValues.put("creation_time", creationTime);
        reqValues.put("update_time", updateTime);
        // data is set to the current user id at save time; isMine() later compares against it.
        data = Utilities.getUserId();
        reqValues.put("data1", data);

        Utilities.logLine("ConnHelpReq.insertReq: " + reqValues.toString());

        // post() treats a row id of 0 or less as failure.
        long row_id = LogsDatabase.getInstance().insertReq(reqValues);
        return row_id;
    }


    /**
     * Returns the group id to use. Returns null when no uid can be found or when the group insert
     * returns a negative row id.
     */
    private String createGroupId(){
        if(Utilities.isEmpty2(creatorUid)){
            creatorUid = ProfileDbManager.getInstance().getMyUid();
        }
        if(Utilities.isEmpty2(creatorUid)){
            return null;
        }

        String gid = null;
        String gname = null;
        int gtype;

        // For example, members "u2,u3" and creator "u1" become "u2,u3,u1"; with no members set,
        // the result is just "u1".
        members = (members == null) ? creatorUid : members + "," + creatorUid;

        // Broadcast groups get the fixed id uid_0, such as "u1_0", so all broadcast requests by
        // one creator share one gid, which isPrivate() relies on. Multicast groups get a
        // time-based key on each call.
        if (broadcast){
            gid = creatorUid + "_" + String.valueOf(0);
            gname = "Broadcast Group (auto-created)";
            gtype = 1;
        } else {
            gid = InteractionUtils.makeKeyWithTime(creatorUid, System.currentTimeMillis());
            gname = "Multicast Group (user-created)";
            gtype = 2;
        }

        ContentValues gv = new ContentValues();
        gv.put("gid", gid);
        gv.put("name", gname);
        gv.put("creator_uid", creatorUid);
        gv.put("members", members);
        gv.put("gtype", gtype);
        gv.put("mod_summary", 1);

        Long tsLong = System.currentTimeMillis();
        gv.put("creation_time", tsLong);
        gv.put("update_time", tsLong);

        long row_id = LogsDatabase.getInstance().insertGroup(gv);

        Utilities.logLine("ConnHelpReq.createGid: " + (broadcast? "broadcast" : "multicast") + " row_id: " + row_id + " cv: " + gv.toString());
        // A non-negative row id counts as success here, while post() requires a positive row id
        // for the request row.
        return (row_id >= 0 ? gid : null);
    }

    /**
     * Writes count as the in-memory responseCount plus one, so a request loaded with count 3
     * writes 4. Returns what updateReq reports; HelpResponse.post() treats a value above 0 as
     * done.
     */
    public int updateLatestResp(Long timestamp){
        ContentValues values = new ContentValues();
        values.put("count", getResponseCount() + 1);
        values.put("latest_resp_time", timestamp);
        return LogsDatabase.getInstance().updateReq(requestId, values);
    }

    /**
     * Factory Android uses to rebuild requests from a Parcel; createFromParcel() delegates to the
     * Parcel constructor.
     */
    public static final Creator<HelpRequest> CREATOR = new Creator<HelpRequest>() {
        @Override
        public HelpRequest createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        @Override
        public HelpRequest[] newArray(int size) {
            return createArray(size);
        }

        public HelpRequest parseParcel(Parcel in) {
            return new HelpRequest(in);
        }

        public HelpRequest[] createArray(int size) {
            return new HelpRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // Write order must match the Parcel constructor field for field.
        dest.writeInt(status);
        dest.writeString(message);
        dest.writeString(groupId);
        dest.writeString(creatorUid);
        dest.writeString(data);
        dest.writeString(requestId);
        dest.writeLong(creationTime);
        dest.writeLong(updateTime);
        dest.writeByte((byte) (broadcast ? 1 : 0));
        dest.writeInt(responseCount);
        dest.writeLong(latestRespTime);
        dest.writeString(latestRespId);
        dest.writeString(latestRespUid);
        dest.writeString(latestRespUuid);
        dest.writeString(latestRespSnippet);
        dest.writeInt(modSummary);
        dest.writeString(members);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public void setBroadcast(boolean broadcast){
        this.broadcast = broadcast;
    }

    public String getMessage(){
        return message;
    }

    /**
     * A null header falls back to "ReqObject: ".
     */
    public void logState(String header){
        if (header == null){
            header = "ReqObject: ";
        }
        Utilities.logLine(header + String.format(
                "---> qid [%s] msg [%s] gid [%s] stat [%d] count [%d] recentRespUid [%s] recentRespId [%s]\n",
                requestId, message, groupId, status, responseCount, latestRespUid, latestRespId));
    }

    public void post(){

        if (!validate()){
            return;
        }

        // Times and the request id are set only after validation passes, so a failed validation
        // leaves them at their prior values.
        creationTime = System.currentTimeMillis();
        updateTime = creationTime;
        // The request id combines the creator uid and the creation time.
        requestId = InteractionUtils.makeKeyWithTime(creatorUid, creationTime);

        long row_id = saveToDb();
        if (row_id <= 0){
            Utilities.logPanic("ConnHelpReq.post: failed saving to DB");
            status = -4;
            return;
        }
        // The saved request is also passed to ProfileDbManager, wrapped in a ContactHolder.
        ProfileDbManager.getInstance().addQuestion(new ContactHolder(this));
        status = 1;
        Utilities.logLine("ConnHelpReq.post: req saved, row_id: " + row_id + " , initiating sync..");
        // Sets the dirty flag in preferences before starting the sync service.
        AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
        Utilities.startSyncService2();
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getData() {
        return data;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public int getResponseCount() {
        return responseCount;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCreatorUid() {
        return creatorUid;
    }

    private boolean isEligible(){
        return isMine() && (isSingleRecipient() || isDirectRecipient());
    }

    // mod_summary 99 with the latest responder being someone other than the creator
    private boolean hasForeignResponder(){
        return modSummary == 99
                && !latestRespUid.equalsIgnoreCase(creatorUid);
    }

    public boolean isForeignPending() {
        return isEligible() && hasForeignResponder();
    }

    public Long getLatestTime(){
        // Falls back to updateTime when no response time is recorded, and both the default -1 and
        // 0 count as none. For example, latestRespTime 0 with updateTime 5000 returns 5000.
        if (latestRespTime != null && latestRespTime > 0){
            return latestRespTime;
        } else {
            return updateTime;
        }
    }

    public ContactItem getResponseUser(){
        // single recipient: looked up from data; otherwise from the latest responder's uuid
        if(isSingleRecipient()){
            return Utilities.getContactByNumber(data);
        } else {
            return Utilities.getContactByNumber(latestRespUuid);
        }
    }

    public String getLatestSnippet(){
        return latestRespSnippet;
    }

    public String getLatestRespId() {
        return latestRespId;
    }

    /**
     * Compares the current user id with latestRespUuid; an empty current id returns false.
     */
    public boolean isLatestRespOwn(){
        String uid = Utilities.getUserId();
        if(Utilities.isEmpty2(uid)) return false;
        return uid.equals(latestRespUuid);
    }

    /**
     * True when no contact is found for the response user, or when that contact's title is empty.
     */
    public boolean hasNoUserInfo(){
        ContactItem ci = getResponseUser();
        if (ci == null) {
            return true;
        }
        if(Utilities.isEmpty2(ci.getTitle())) {
            return true;
        }
        return false;
    }

    /** A request posted to a multicast group, not to the creator's broadcast group. */
    public boolean isPrivate() {
        // For example, creator "u1" with gid "u1_0" is not private, while a time-keyed gid is. A
        // null gid is not private.
        return groupId != null && !groupId.equals(creatorUid + "_" + 0);
    }

    public void setRecentResp(HelpResponse recentResp) {
        this.recentResp = recentResp;
    }

    public String getRecentRespUid() {
        return latestRespUid;
    }

    /** Status 2 of the reqs row: the creator marked the request resolved. */
    public boolean isResolved() {
        return reqStatus == 2;
    }

    /** is_deleted 2 marks a deleted row. */
    public boolean isDeleted() {
        return deleted;
    }
}
