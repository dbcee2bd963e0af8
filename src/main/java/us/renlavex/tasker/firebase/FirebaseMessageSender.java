/*
 * Builds and sends upstream Firebase Cloud Messaging data messages that carry a topic and a
 * message string as data entries. The public overloads create a message id from the instance token
 * and the current time, then pass it to the private sender, using 180 when no time-to-live is
 * given.
 */
package us.renlavex.tasker.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class FirebaseMessageSender {

    private static final String TOPIC_KEY = "topic";
    private static final String MESSAGE_KEY = "message";
    /**
     * Time-to-live in seconds, the unit RemoteMessage.Builder.setTtl takes.
     */
    private static final int DEFAULT_TTL = 180;

    private String senderId;

    public FirebaseMessageSender(String senderId) {
        this.senderId = senderId;
    }

    private void sendMessage(String messageId, String topic, String message, int timeToLive) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // Upstream messages are addressed to the sender ID followed by "@gcm.googleapis.com".
        RemoteMessage remoteMessage = new RemoteMessage.Builder(senderId + "@gcm.googleapis.com")
                .setMessageId(messageId)
                .addData(TOPIC_KEY, topic)
                .addData(MESSAGE_KEY, message)
                .setTtl(timeToLive)
                .build();
        firebaseMessaging.send(remoteMessage);
    }

    public void sendMessage(String topic, String message) {
        sendMessage(generateMessageId(), topic, message, DEFAULT_TTL);
    }

    public void sendMessage(String topic, String message, int timeToLive) {
        sendMessage(generateMessageId(), topic, message, timeToLive);
    }

    private String generateMessageId() {
        // Joins the instance token and epoch milliseconds with "~"; token "abc" at 1000 ms gives
        // "abc~1000", so two sends in the same millisecond share an id.
        return FirebaseInstanceId.getInstance().getToken() + "~" + new Date().getTime();
    }
}
