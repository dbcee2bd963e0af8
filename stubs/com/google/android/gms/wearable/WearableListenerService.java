// Stand-in for com.google.android.gms.wearable.WearableListenerService (Play services Wearable, not served):
// a service that receives the watches' messages, delivered to it by Wearable.startMessageReceived.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String EXTRA_SOURCE_NODE_ID = "com.google.android.gms.wearable.extra.SOURCE_NODE_ID";
    static final String EXTRA_PATH = "com.google.android.gms.wearable.extra.PATH";
    static final String EXTRA_DATA = "com.google.android.gms.wearable.extra.DATA";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so this stub receives messages only through onStartCommand, whereas
        // the Play services class returns its own binder and receives messages over it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MESSAGE_RECEIVED.equals(intent.getAction())) {
            final String node = intent.getStringExtra(EXTRA_SOURCE_NODE_ID);
            final String path = intent.getStringExtra(EXTRA_PATH);
            final byte[] data = intent.getByteArrayExtra(EXTRA_DATA);
            onMessageReceived(new MessageEvent() {
                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return data;
                }

                @Override
                public String getSourceNodeId() {
                    return node;
                }
            });
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
