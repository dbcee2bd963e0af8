// Stand-in for the watch and its command-list app: joins the in-process watch link, keeps the
// command list the phone sends, asks for it, and asks the phone to run one of its items.
package watch;

import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandInWatch implements Node, MessageClient.OnMessageReceivedListener {
    public static final String PATH_LIST = "/wear_device_list";
    public static final String PATH_REQUEST_LIST = "/request_wear_device_list";
    public static final String PATH_EXECUTE = "/execute_wear_device";

    private final Context mPhoneContext;
    private final String mId;
    private final String mName;
    private final List<String> mReceivedLists = new ArrayList<>();

    /** phoneContext: the phone app's context, through which the watch reaches the phone's listener. */
    public StandInWatch(Context phoneContext, String id, String name) {
        mPhoneContext = phoneContext;
        mId = id;
        mName = name;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getDisplayName() {
        return mName;
    }

    public void connect() {
        // The public Wearable class has no connectNode or startMessageReceived; these calls exist
        // only in the in-process watch link.
        Wearable.connectNode(this, this);
    }

    public void disconnect() {
        Wearable.disconnectNode(mId);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (PATH_LIST.equals(messageEvent.getPath())) {
            synchronized (mReceivedLists) {
                mReceivedLists.add(new String(messageEvent.getData(), StandardCharsets.UTF_8));
                mReceivedLists.notifyAll();
            }
        }
    }

    /** Every list received, as sent (JSON). */
    public List<String> getReceivedLists() {
        synchronized (mReceivedLists) {
            return new ArrayList<>(mReceivedLists);
        }
    }

    /** Waits until at least count lists have arrived; false on timeout. */
    public boolean awaitLists(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (mReceivedLists) {
            while (mReceivedLists.size() < count) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mReceivedLists.wait(left);
            }
            return true;
        }
    }

    /** What the watch shows for the last list: each item's name, or its description when unnamed. */
    public List<String> getShownItems() {
        List<String> shown = new ArrayList<>();
        List<String> lists = getReceivedLists();
        if (lists.isEmpty()) {
            return shown;
        }
        JsonArray items = JsonParser.parseString(lists.get(lists.size() - 1)).getAsJsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonElement name = item.get("name");
            if (name != null && !name.isJsonNull() && name.getAsString().trim().length() > 0) {
                shown.add(name.getAsString());
            } else {
                JsonElement description = item.get("description");
                shown.add(description == null || description.isJsonNull() ? "" : description.getAsString());
            }
        }
        return shown;
    }

    public ComponentName requestList() {
        return Wearable.startMessageReceived(mPhoneContext, mId, PATH_REQUEST_LIST, new byte[0]);
    }

    /** The user taps item index on the watch. */
    public ComponentName runItem(int index) {
        return Wearable.startMessageReceived(mPhoneContext, mId, PATH_EXECUTE,
                String.valueOf(index).getBytes(StandardCharsets.UTF_8));
    }
}
