// Stand-in for com.google.android.gms.wearable.Node (Play services Wearable, not served): a connected watch.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
