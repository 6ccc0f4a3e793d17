package com.velsalin.rolo.ui.support;

import android.view.View;

import com.velsalin.rolo.model.ContactItem;

/**
 * The home feed's help-request card (home_qn_from_conn): a question the user or a connection
 * posted, with its responses and a reply action.
 */
class QuestionCardHolder extends HelpCardViewHolder {
    public final View questionView;
    public final View senderView;
    public final View replyButton;

    public QuestionCardHolder(View itemView) {
        super(itemView);
        questionView = qnText;
        senderView = profileImageContainer;
        replyButton = ctaCardRespond;
    }

    public void hide() {
        hideCard();
    }

    /** The name and subtitle at the top: "you asked" for the user's own question, else who asked. */
    public void bindHeader(boolean ownQuestion, ContactItem contact) {
        bindIncomingRequest(ownQuestion, contact);
    }

    public void setSentQuestion(String question) {
        setQuestion(question);
    }

    public void setReceivedQuestion(String question) {
        setQuestion(question);
    }

    public void setTimestamp(Long time) {
        setUpdatedTime(time);
    }

    /** The user's own question: their own avatar, and the note that it is their post. */
    public void showSentState() {
        bindProfileDefaults();
        itsYourPostMsg.setVisibility(View.VISIBLE);
    }

    public void bindSender(ContactItem sender) {
        bindConnection(sender);
        itsYourPostMsg.setVisibility(View.GONE);
    }

    /** The count of responses and the time of the latest; none known (-1) hides the count. */
    public void bindAnswerInfo(int responseCount, Long latestResponseTime) {
        if (responseCount < 0) {
            respCount.setVisibility(View.GONE);
            return;
        }
        respCount.setVisibility(View.VISIBLE);
        setResponseCount(responseCount, latestResponseTime);
    }

    /** A collapsed card shows the first lines of the question, an expanded one all of it. */
    public void setExpanded(boolean expanded) {
        qnText.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
    }

    public void refreshActions() {
        showCta();
    }
}
