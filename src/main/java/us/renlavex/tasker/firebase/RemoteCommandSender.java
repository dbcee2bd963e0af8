/*
 * Posts a command object to a REST endpoint. The constructor creates both a REST service and a
 * Firebase message sender. The body is set with withBodyObject before send() is called. send()
 * checks that both helpers exist, but only the REST service posts the body. Results are only
 * logged.
 */
package us.renlavex.tasker.firebase;

import android.content.Context;

import com.orhanobut.logger.Logger;

import us.renlavex.tasker.plugin.PluginApplication;
import us.renlavex.tasker.utils.ToastUtil;

public class RemoteCommandSender {

    private static final String LOG_TAG = "RemoteCommandSender";

    private RemoteCommandRestService apiServer;
    private FirebaseMessageSender messageSender;
    /**
     * Null until withBodyObject is called; it is kept and reused by every later send().
     */
    private Object bodyObject;

    public RemoteCommandSender(String baseServerUrl, String senderId) {
        apiServer = new RemoteCommandRestService(baseServerUrl);
        messageSender = new FirebaseMessageSender(senderId);
    }

    /**
     * Returns this so calls chain, as in new RemoteCommandSender(url,
     * id).withBodyObject(cmd).send().
     */
    public RemoteCommandSender withBodyObject(Object bodyObject) {
        this.bodyObject = bodyObject;
        return this;
    }

    public void send() {
        Context context = PluginApplication.getAppContext();

        // The constructor sets both fields, so these branches show an error toast only if they are
        // later cleared.
        if (messageSender == null) {
            ToastUtil.showErrorMessageWithSuperToast(context, "Message Sender is null", LOG_TAG);

        } else if (apiServer == null) {
            ToastUtil.showErrorMessageWithSuperToast(context, "RemoteCommandRestService is null", LOG_TAG);

        } else {
            // The post is asynchronous, so send() returns before either callback runs. The
            // returned Call is dropped here, so this class cannot cancel it.
            apiServer.postRemoteCommand(bodyObject, new RestCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Logger.d("RemoteCommandSender send() onSuccess");
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // Logs the status code under LOG_TAG, with placeholder text when the error
                    // message is null.
                    if (errorMessage == null) {
                        Logger.t(LOG_TAG).e("Status code: " + statusCode + "\nError: Null error message");
                    } else {
                        Logger.t(LOG_TAG).e("Status code: " + statusCode + "\nError: " + errorMessage);
                    }
                }
            });
        }
    }
}
