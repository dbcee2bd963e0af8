// Stand-in for com.google.android.gms.wearable.Wearable (Play services Wearable, not served): the link to the watches, in process.
// A watch joins with connectNode; messages from a watch reach the app through startMessageReceived.
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wearable {
    /** The id this phone has on the link. */
    public static final String LOCAL_NODE_ID = "phone";

    private static final Map<String, Node> sNodes = new LinkedHashMap<>();
    private static final Map<String, MessageClient.OnMessageReceivedListener> sListeners = new LinkedHashMap<>();

    private Wearable() { }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    /** A watch comes in range; what the phone sends to it goes to its listener. */
    public static synchronized void connectNode(Node node, MessageClient.OnMessageReceivedListener listener) {
        sNodes.put(node.getId(), node);
        sListeners.put(node.getId(), listener);
    }

    public static synchronized void disconnectNode(String nodeId) {
        sNodes.remove(nodeId);
        sListeners.remove(nodeId);
    }

    static synchronized List<Node> connectedNodes() {
        return new ArrayList<>(sNodes.values());
    }

    static synchronized MessageClient.OnMessageReceivedListener listenerOf(String nodeId) {
        return sListeners.get(nodeId);
    }

    /**
     * A message from a watch: starts the app's service that listens for MESSAGE_RECEIVED at
     * wear://<node>/<path>. Returns the component started, or null when the app has none.
     */
    public static ComponentName startMessageReceived(Context context, String sourceNodeId, String path, byte[] data) {
        Intent intent = new Intent(WearableListenerService.MESSAGE_RECEIVED);
        intent.setData(Uri.parse("wear://" + sourceNodeId + path));
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            return null;
        }
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        intent.putExtra(WearableListenerService.EXTRA_SOURCE_NODE_ID, sourceNodeId);
        intent.putExtra(WearableListenerService.EXTRA_PATH, path);
        intent.putExtra(WearableListenerService.EXTRA_DATA, data);
        // Uses startService, which newer Android can refuse from the background; Play services
        // binds to the listener service instead.
        return context.startService(intent);
    }
}
