// Stand-in for com.google.android.gms.wearable.MessageEvent (Play services Wearable, not served): one message from a watch.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
