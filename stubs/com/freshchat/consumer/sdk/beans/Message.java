// Stand-in for the Freshchat SDK's Message bean (com.freshchat.consumer.sdk.beans), missing from the kept
// SDK sources: the members the kept utilities read (the channel a message is in, its file alias).
package com.freshchat.consumer.sdk.beans;

public class Message {
    private long channelId;
    private String alias;

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
