/*
 * Keeps a table of peers and moves data both ways between the mesh and the EventBus. onCreate must
 * run first: it builds this phone's ShareDevice, the Blaubot instance, the share channel and both
 * listeners, and registers for EventBus events; onStartCommand then starts the mesh, or posts the
 * current state again if the mesh is already running. The mesh callbacks write mPeers and
 * onStartCommand reads it, so every access holds its lock. A phone enters mPeers only when its
 * ShareDevice message arrives, not when the mesh reports that it joined, and it leaves when the
 * mesh reports it gone or on disconnect.
 */
package us.renlavex.tasker.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.example.broadlinksdkdemo.CodeInfo;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import de.greenrobot.event.EventBus;
import eu.zaldevel.blaubot.Blaubot;
import eu.zaldevel.blaubot.BlaubotMessage;
import eu.zaldevel.blaubot.IBlaubotChannel;
import eu.zaldevel.blaubot.IBlaubotDevice;
import eu.zaldevel.blaubot.IBlaubotMessageListener;
import eu.zaldevel.blaubot.ILifecycleListener;
import us.renlavex.tasker.managers.CacheManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AndroidDevice;
import us.renlavex.tasker.models.BlaubotDataReceivedEvent;
import us.renlavex.tasker.models.CurrentDeviceConnetedEvent;
import us.renlavex.tasker.models.DeviceJoinedEvent;
import us.renlavex.tasker.models.DeviceLeftEvent;
import us.renlavex.tasker.models.Macro;
import us.renlavex.tasker.models.SocketDataWrapper;
import us.renlavex.tasker.models.share.ShareAlexaDeviceList;
import us.renlavex.tasker.models.share.ShareCodeList;
import us.renlavex.tasker.models.share.ShareDevice;
import us.renlavex.tasker.models.share.ShareFile;
import us.renlavex.tasker.models.share.ShareMacroList;
import us.renlavex.tasker.models.share.ShareMessage;
import us.renlavex.tasker.models.share.ShareWidget;

/**
 * The mesh between phones that ShareDataActivity shares through. This phone joins the mesh with
 * its device id; when another phone joins, each sends the other its ShareDevice (maker and model),
 * posted here as DeviceJoinedEvent. A SocketDataWrapper posted on the EventBus is sent on the mesh;
 * a wrapper from another phone addressed to this one is decoded and posted as
 * BlaubotDataReceivedEvent. Each start posts this phone and the current peers again, since the
 * screen listens only while it is shown. Events are posted on the main thread.
 */
public class BlaubotService extends Service {
    private static final String TAG = "BlaubotService";
    /** The app's mesh: phones of other apps are not joined. */
    public static final UUID APP_UUID = UUID.fromString("6f0c5a3e-2d41-4b7e-9a1f-3c8e5d7b2a90");
    /**
     * Both phones create and subscribe to this channel, so sender and receiver must use the same
     * id.
     */
    public static final short SHARE_CHANNEL_ID = 1;

    /** The classes another phone may send. */
    private static final List<Class<?>> SHARED_CLASSES = Arrays.<Class<?>>asList(ShareDevice.class, ShareMessage.class,
            ShareFile.class, ShareWidget.class, AlexaDevice.class, ShareAlexaDeviceList.class, Macro.class,
            ShareMacroList.class, CodeInfo.class, ShareCodeList.class);

    /**
     * One Gson instance serves the EventBus background thread and the mesh listener threads; Gson
     * instances are thread-safe.
     */
    private final Gson mGson = new Gson();
    /**
     * Keyed by the sender's mesh id, which is the same id onDeviceLeft gets. LinkedHashMap keeps
     * first-join order, so reposted DeviceJoinedEvents arrive in the order the phones joined.
     */
    private final Map<String, ShareDevice> mPeers = new LinkedHashMap<>();
    private Handler mMainHandler;
    private ShareDevice mCurrentDevice;
    private Blaubot mBlaubot;
    private IBlaubotChannel mChannel;

    @Override
    public void onCreate() {
        super.onCreate();
        // Mesh callbacks arrive on other threads; this handler moves every posted event onto the
        // main thread.
        mMainHandler = new Handler(Looper.getMainLooper());

        AndroidDevice androidDevice = CacheManager.getAndroidDevice();
        // Its uuid, the device id, is both this phone's mesh id and the value onMessage compares
        // with targetDeviceUUID.
        mCurrentDevice = new ShareDevice(androidDevice.deviceId, androidDevice.manufacturer, androidDevice.model);

        SettingsManager settings = SettingsManager.getInstance(this);
        // The beacon address and ports are read only here, so a change in settings takes effect
        // only when the service is created again.
        mBlaubot = new Blaubot(APP_UUID, mCurrentDevice.uuid, settings.getMeshBeaconAddress(),
                settings.getMeshBeaconPort(), settings.getMeshPort());
        mChannel = mBlaubot.createChannel(SHARE_CHANNEL_ID);
        mChannel.subscribe(mMessageListener);
        mBlaubot.addLifecycleListener(mLifecycleListener);

        // Lets onEventBackgroundThread receive wrappers; onDestroy undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Already running: a screen that opened later still gets this phone and every known peer.
        if (mBlaubot.isStarted()) {
            post(new CurrentDeviceConnetedEvent(mCurrentDevice));
            for (ShareDevice peer : getPeers()) {
                post(new DeviceJoinedEvent(peer));
            }
        } else if (!mBlaubot.startBlaubot()) {
            Logger.t(TAG).e("Could not open the mesh's ports");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering before the mesh stops keeps new wrappers from reaching a stopped channel.
        EventBus.getDefault().unregister(this);
        mBlaubot.stopBlaubot();
        super.onDestroy();
    }

    /** Sends data ShareDataActivity posts to the other phones; the target takes it. */
    public void onEventBackgroundThread(SocketDataWrapper dataWrapper) {
        // Wrappers posted without a sender are stamped with this phone's id.
        if (dataWrapper.sourceDeviceUUID == null) {
            dataWrapper.sourceDeviceUUID = mCurrentDevice.uuid;
        }
        byte[] payload = mGson.toJson(dataWrapper).getBytes(StandardCharsets.UTF_8);
        // A failed publish is only logged; the data is dropped and not retried.
        if (!mChannel.publish(payload)) {
            Logger.t(TAG).e("No phone to send " + dataWrapper.dataClass + " to");
        }
    }

    private List<ShareDevice> getPeers() {
        // Callers get a copy, so they can iterate without holding the lock.
        synchronized (mPeers) {
            return new ArrayList<>(mPeers.values());
        }
    }

    private void post(final Object event) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    private void sendCurrentDeviceTo(String targetDeviceUUID) {
        // The ShareDevice JSON goes inside a wrapper addressed to the phone that joined. Every
        // other phone drops it in onMessage because the target does not match. The publish result
        // is ignored.
        SocketDataWrapper wrapper = new SocketDataWrapper(ShareDevice.class, mGson.toJson(mCurrentDevice),
                mCurrentDevice.uuid, targetDeviceUUID);
        mChannel.publish(mGson.toJson(wrapper).getBytes(StandardCharsets.UTF_8));
    }

    private final ILifecycleListener mLifecycleListener = new ILifecycleListener() {
        @Override
        public void onConnected() {
            post(new CurrentDeviceConnetedEvent(mCurrentDevice));
        }

        @Override
        public void onDisconnected() {
            // Peers are cleared without DeviceLeftEvents, so a screen keeps its list until later
            // events change it.
            synchronized (mPeers) {
                mPeers.clear();
            }
        }

        @Override
        public void onDeviceJoined(IBlaubotDevice blaubotDevice) {
            // Each side sends its own ShareDevice when the other joins, so both phones learn each
            // other's maker and model.
            sendCurrentDeviceTo(blaubotDevice.getUniqueDeviceID());
        }

        @Override
        public void onDeviceLeft(IBlaubotDevice blaubotDevice) {
            String uuid = blaubotDevice.getUniqueDeviceID();
            synchronized (mPeers) {
                mPeers.remove(uuid);
            }
            // Posted even when the phone was never in mPeers.
            post(new DeviceLeftEvent(uuid));
        }
    };

    private final IBlaubotMessageListener mMessageListener = new IBlaubotMessageListener() {
        @Override
        public void onMessage(BlaubotMessage message) {
            try {
                SocketDataWrapper wrapper = mGson.fromJson(new String(message.getPayload(), StandardCharsets.UTF_8),
                        SocketDataWrapper.class);
                // Wrappers meant for another phone, or without a class name, are ignored without
                // logging.
                if (wrapper == null || wrapper.dataClass == null || !mCurrentDevice.uuid.equals(wrapper.targetDeviceUUID)) {
                    return;
                }
                Class<?> dataClass = null;
                // The class is chosen only by an exact name match against SHARED_CLASSES; for
                // example, the full name of ShareCodeList decodes to that class, and any other
                // name is refused.
                for (Class<?> sharedClass : SHARED_CLASSES) {
                    if (sharedClass.getName().equals(wrapper.dataClass)) {
                        dataClass = sharedClass;
                    }
                }
                if (dataClass == null) {
                    Logger.t(TAG).e("Refused data of class " + wrapper.dataClass);
                    return;
                }
                Object data = mGson.fromJson(wrapper.json, dataClass);
                if (data instanceof ShareDevice) {
                    // a phone that joined says what it is; its mesh id is the connection's
                    ShareDevice peer = (ShareDevice) data;
                    // The sender's own uuid is replaced with the connection's id, so the key in
                    // mPeers matches the one onDeviceLeft removes.
                    peer.uuid = message.getSenderUniqueDeviceID();
                    synchronized (mPeers) {
                        mPeers.put(peer.uuid, peer);
                    }
                    post(new DeviceJoinedEvent(peer));
                } else if (data != null) {
                    // JSON that decodes to null posts nothing.
                    post(new BlaubotDataReceivedEvent(data));
                }
            } catch (Exception e) {
                // Bad JSON or a failed conversion is logged here; the message is dropped and the
                // listener keeps running.
                Logger.t(TAG).e("Unreadable data from " + message.getSenderUniqueDeviceID() + ": " + e);
            }
        }
    };
}
