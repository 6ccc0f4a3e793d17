/*
 * Collects the options for one message query: whether it targets a thread or a phone number,
 * paging values, the long values last and least, several flags and an optional source record.
 * setLast turns 0 into the current time and marks the request as the first one, and isSearch
 * becomes true once least is nonzero. Phone numbers pass through Utilities.extractDigits both when
 * set and when checked by isPhoneEmpty, and toString masks the phone for logging.
 */
package com.velsalin.rolo.request;

import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.util.Utilities;

public class RequestParams {

    private int type;             // 1=thread, otherwise phone
    private boolean group;           //group indicator
    private String phone;
    private String threadId;
    /**
     * pageSize and page have no setters here, so they stay at 100 and 0.
     */
    private int pageSize = 100;
    private int page = 0;
    private int limit = 0;
    private long last = 0;
    private boolean first = false;
    private boolean refresh = false;
    private long least = 0;
    private MessageRecord source;
    private boolean searchFlag = false;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setLeast(long least) {
        this.least = least;
    }

    public void setSource(MessageRecord source) {
        this.source = source;
    }

    public void setPhone(String s) {
        phone = Utilities.extractDigits(s);
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isGroup() {
        return group;
    }

    public long getLeast() {
        return least;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLast(long last) {
        // A 0 means no starting point was given, so the request is marked first and last becomes
        // the current time; for example, setLast(0) at 1000 ms stores 1000 and isFirst() then
        // returns true. Nonzero values are stored as given and leave first unchanged, and nothing
        // here resets first to false.
        if (last == 0) {
            first = true;
            this.last = System.currentTimeMillis();
        } else {
            this.last = last;
        }
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    /**
     * Sets type to 1 together with the thread id, whereas setThreadId alone leaves type as it was.
     */
    public void setThreadAndType(String threadId) {
        this.threadId = threadId;
        this.type = 1;
    }

    public void setSearchFlag(boolean searchFlag) {
        this.searchFlag = searchFlag;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public int getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }

    public String getThreadId() {
        return threadId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getLast() {
        return last;
    }

    public boolean isFirst() {
        return first;
    }

    public int getPage() {
        return page;
    }

    public MessageRecord getSource() {
        return source;
    }

    public boolean isTypeTwo() {
        return (type == 2);
    }

    public boolean isTypeMinusOne() {
        return (type == -1);
    }

    public boolean isSearch() {
        // Any nonzero least, including a negative one, marks the request as a search.
        return least != 0;
    }

    public boolean isPhoneEmpty() {
        // Normalises phone again before checking, so this call can change the stored value. A null
        // or empty result counts as empty.
        phone = Utilities.extractDigits(phone);
        return phone == null || phone.length() == 0;
    }

    @Override
    public String toString() {
        // The phone appears only in the form maskPhoneNumber returns. Type prints as "thread" only
        // for 1, and every other value prints as "phone".
        return "reqParams {" +
                "type=" + ((type == 1) ? "thread" : "phone") +
                ", threadId=" + threadId +
                ", phone=" + Utilities.maskPhoneNumber(phone) +
                ", last=" + last +
                ", least=" + least +
                ", search=" + isSearch() +
                ", isGrp=" + isGroup() +
                ", isFirst=" + isFirst() +
                ", isRefresh=" + isRefresh() +
                '}';
    }

}
