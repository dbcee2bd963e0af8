// Stand-in for com.google.android.gms.wearable.MessageClient (Play services Wearable, not served): sends a message to a connected watch, in process.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class MessageClient {
    private static int sNextRequestId = 1;

    MessageClient() { }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** Hands the message to the watch's listener; fails when no watch of that id is connected. */
    public Task<Integer> sendMessage(final String nodeId, final String path, byte[] data) {
        OnMessageReceivedListener listener = Wearable.listenerOf(nodeId);
        if (listener == null) {
            return Tasks.forException(new IOException("Watch not connected: " + nodeId));
        }
        final byte[] payload = data == null ? new byte[0] : data.clone();
        // Delivers on the caller's thread before returning, unlike Play services, which sends
        // asynchronously.
        listener.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return payload;
            }

            @Override
            public String getSourceNodeId() {
                return Wearable.LOCAL_NODE_ID;
            }
        });
        synchronized (MessageClient.class) {
            return Tasks.forResult(sNextRequestId++);
        }
    }
}
