/*
 * Pairs a list of integer ids with one conversation; both references are stored and returned as
 * given, with no copying or checks.
 */
package com.velsalin.rolo.model;

import java.util.ArrayList;

public class SelectionState {
    private ArrayList<Integer> ids;
    private ConversationInfo conversation;

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public void setConversation(ConversationInfo conversation) {
        this.conversation = conversation;
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }

    public ConversationInfo getConversation() {
        return conversation;
    }

}
