/*
 * Stand-in for the Facebook SDK's GameRequestDialog (see DialogBase for the flow). A request needs
 * a message. With no recipients given, the player picks in the dialog all the friends that a test
 * gave for the signed-in user (GraphRequest.putFriends); with none, nothing is sent. Sent requests
 * are kept in `sent`; the result carries a new request id and the recipients.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class GameRequestDialog extends DialogBase<GameRequestContent, GameRequestDialog.Result> {

    /** Test hook: every request sent, in order. */
    public static final List<GameRequestContent> sent = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicLong requests = new AtomicLong();

    public static class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity, 0xface + 2);
    }

    @Override
    String check(GameRequestContent content) {
        return TextUtils.isEmpty(content.getMessage()) ? "A game request needs a message" : null;
    }

    @Override
    Result send(GameRequestContent content, String userId) {
        List<String> recipients = new ArrayList<>();
        if (content.getRecipients() != null && !content.getRecipients().isEmpty()) {
            recipients.addAll(content.getRecipients());
        } else {
            JSONArray friends = GraphRequest.getTestFriends(userId);
            for (int i = 0; i < friends.length(); i++) {
                recipients.add(friends.optJSONObject(i).optString("id"));
            }
        }
        if (recipients.isEmpty()) {
            return null;
        }
        sent.add(content);
        return new Result(String.valueOf(requests.incrementAndGet()), recipients);
    }
}
