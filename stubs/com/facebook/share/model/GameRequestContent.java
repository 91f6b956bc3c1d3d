/*
 * Stand-in for the Facebook SDK's GameRequestContent: a game request's title, message, data,
 * recipients and action type.
 */
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {

    public enum ActionType { SEND, ASKFOR, TURN }

    private final String title;
    private final String message;
    private final String data;
    private final List<String> recipients;
    private final ActionType actionType;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        data = builder.data;
        recipients = builder.recipients;
        actionType = builder.actionType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public ActionType getActionType() {
        return actionType;
    }

    /**
     * Unlike the Facebook SDK's builder, this one has no object id and no filters, so a request
     * holds only these five fields.
     */
    public static class Builder {
        private String title;
        private String message;
        private String data;
        private List<String> recipients;
        private ActionType actionType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
