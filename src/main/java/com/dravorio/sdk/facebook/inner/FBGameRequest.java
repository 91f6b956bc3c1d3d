package com.dravorio.sdk.facebook.inner;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.dravorio.sdk.Listener.GameRequestListener;

import java.util.List;

/**
 * Sends game requests through Facebook's game request dialog. The result arrives when the game's
 * activity forwards it to PZFacebookHelper.onActivityResult.
 */
public class FBGameRequest {

    private static final class FBGameRequestHolder {
        private static final FBGameRequest INSTANCE = new FBGameRequest();
    }

    public static FBGameRequest getInstance() {
        return FBGameRequestHolder.INSTANCE;
    }

    private FBGameRequest() {}

    /**
     * An invite names no recipients: the player picks the friends in the dialog.
     */
    public void invite(Activity activity, String title, String message, GameRequestListener listener) {
        request(activity, title, message, null, null, -1, listener);
    }

    /**
     * actionType is the index of GameRequestContent.ActionType (0 send, 1 ask for, 2 turn); any
     * other value sends no action type. With no recipients the player picks them in the dialog.
     */
    public void request(Activity activity, String title, String message, String data, List<String> recipients, int actionType, final GameRequestListener listener) {
        CallbackManager callbackManager = FBLogin.getInstance().getCallbackManager();
        if (callbackManager == null) {
            listener.onRequestError(FBLogin.CODE_NOT_INIT, "PZFacebookHelper.init was not called");
            return;
        }
        GameRequestContent.Builder content = new GameRequestContent.Builder().setTitle(title).setMessage(message).setData(data).setRecipients(recipients);
        GameRequestContent.ActionType[] actionTypes = GameRequestContent.ActionType.values();
        if (actionType >= 0 && actionType < actionTypes.length) {
            content.setActionType(actionTypes[actionType]);
        }
        GameRequestDialog dialog = new GameRequestDialog(activity);
        dialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                listener.onRequestSuccess(result.getRequestId(), result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                listener.onRequestCancel();
            }

            @Override
            public void onError(FacebookException error) {
                listener.onRequestError(FBLogin.CODE_FACEBOOK_ERROR, error.getMessage());
            }
        });
        dialog.show(content.build());
    }
}
