/*
 * onStartCommand starts one worker thread that runs runServers. The worker builds the device list,
 * starts the web servers, holds a Wi-Fi multicast lock, opens the SSDP socket and stores the
 * server count and address in the settings, then answers M-SEARCH packets until the socket closes.
 * onDestroy clears mRunning, releases mStopLatch and closes the socket, which unblocks the worker.
 * The worker's finally block then stops the servers and frees the lock, and onDestroy waits up to
 * five seconds for it. mWebServers and mIpAddress are touched only by the worker.
 */
package us.renlavex.tasker.upnp;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.example.broadlinksdkdemo.DeviceInfo;
import com.orhanobut.logger.Logger;

import de.greenrobot.event.EventBus;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import us.renlavex.tasker.managers.AmazonEchoWebServer;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.models.AlexaDevice;
import us.renlavex.tasker.models.AlexaDiscovery.AlexaLogModel;
import us.renlavex.tasker.models.AlexaDiscovery.MSearch;
import us.renlavex.tasker.models.AlexaDiscovery.MSearchResponse;
import us.renlavex.tasker.models.AlexaDiscovery.NumAlexaWebServer;
import us.renlavex.tasker.service.MyBaseService;
import us.renlavex.tasker.utils.NetworkUtils;

/**
 * Makes the devices visible to Alexa as Hue bridges: one AmazonEchoWebServer per 25 devices on
 * consecutive ports from the web-server port setting, and an SSDP responder that answers each
 * M-SEARCH with one reply per server pointing at that server's description .xml.
 */
public class AlexaService extends MyBaseService {
    private static final String TAG = "AlexaService";

    /**
     * Sets how many servers start: 0 devices start none, 25 start one, and 60 start (60 + 24) / 25
     * = 3.
     */
    public static final int DEVICES_PER_WEB_SERVER = 25;

    private final ArrayList<AmazonEchoWebServer> mWebServers = new ArrayList<>();
    /**
     * Volatile because onDestroy, on another thread, reads it to close the socket and so end the
     * worker's blocking receive.
     */
    private volatile MulticastSocket mSsdpSocket;
    /**
     * Set before the worker starts and cleared by onDestroy. The worker's loops check it, and a
     * false value keeps the exception from a deliberate close out of the log.
     */
    private volatile boolean mRunning = false;
    /**
     * Counted down once, in onDestroy; the worker waits on it only when no SSDP socket could be
     * opened.
     */
    private final CountDownLatch mStopLatch = new CountDownLatch(1);
    private Thread mWorker;
    private String mIpAddress;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SettingsManager.getInstance(this).isAlexaKeepAliveEnabled()) {
            startKeepAliveWatchDog();
        }

        // Sockets stay off the main thread; a second start of a running service changes nothing.
        if (mWorker == null) {
            mRunning = true;
            mWorker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runServers();
                }
            }, TAG);
            mWorker.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the socket is closed, so the exception the worker's receive
        // then throws is treated as a stop and not logged.
        mRunning = false;
        mStopLatch.countDown();
        MulticastSocket socket = mSsdpSocket;
        if (socket != null) {
            socket.close();
        }
        if (mWorker != null) {
            try {
                // the worker stops the web servers on its way out, so the ports are free after this
                mWorker.join(5000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            mWorker = null;
        }
        SettingsManager.getInstance(this).setNumberOfAlexaWebServersRunning(0);
        super.onDestroy();
    }

    private void runServers() {
        WifiManager.MulticastLock multicastLock = null;
        try {
            SettingsManager settingsManager = SettingsManager.getInstance(this);
            mIpAddress = getServerIpAddress(this);
            ArrayList<Object> allDevices = getAllAlexaDevices();

            int numWebServers = (allDevices.size() + DEVICES_PER_WEB_SERVER - 1) / DEVICES_PER_WEB_SERVER;
            int basePort = settingsManager.getWebServerPort();
            for (int i = 0; i < numWebServers && mRunning; i++) {
                // Server i listens on basePort + i; with a base port of 8080 the third server gets
                // 8082.
                AmazonEchoWebServer webServer = new AmazonEchoWebServer(basePort + i, i, allDevices);
                webServer.updateIpAddress(mIpAddress);
                try {
                    webServer.start();
                    // Only started servers are kept, so the stored count and the SSDP replies
                    // cover just those; a failed port leaves a gap in the sequence.
                    mWebServers.add(webServer);
                } catch (Exception e) {
                    log(4, "Web server on port " + (basePort + i) + " failed to start: " + e.getMessage());
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(false);
                // Android Wi-Fi may drop incoming multicast packets while no multicast lock is
                // held, and then M-SEARCH requests would not arrive.
                multicastLock.acquire();
            }
            MulticastSocket socket = openSsdpSocket(settingsManager.getSSDPAddress(), settingsManager.getSSDPPort());
            mSsdpSocket = socket;

            // Stored once the servers have started and before any M-SEARCH is answered.
            settingsManager.setNumberOfAlexaWebServersRunning(mWebServers.size());
            settingsManager.setLastKnownAlexaWebServerAddress(mIpAddress);
            log(0, mWebServers.size() + " web server(s) for " + allDevices.size() + " device(s) at " + mIpAddress);
            EventBus.getDefault().post(new NumAlexaWebServer());

            if (socket == null) {
                // no SSDP: the web servers still serve until the service stops
                mStopLatch.await();
            }
            byte[] buffer = new byte[4096];
            while (mRunning && socket != null && !socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Blocks until a packet arrives; closing the socket makes it throw, which ends the
                // loop through the catch below.
                socket.receive(packet);
                String message = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
                // Every message starting with M-SEARCH is answered, whatever its ST header; any
                // other SSDP traffic is ignored.
                if (message.startsWith("M-SEARCH")) {
                    answerMSearch(socket, packet.getAddress(), packet.getPort());
                }
            }
        } catch (Exception e) {
            if (mRunning) {
                log(4, "SSDP responder stopped: " + e.getMessage());
            }
        } finally {
            // Runs on every exit of the worker, normal or failed, so the servers' ports and the
            // lock are released even when SSDP fails.
            MulticastSocket socket = mSsdpSocket;
            if (socket != null) {
                socket.close();
            }
            for (AmazonEchoWebServer webServer : mWebServers) {
                webServer.stop();
            }
            mWebServers.clear();
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        }
    }

    /**
     * Binds the SSDP port; joins the group when the address is a multicast group, else listens on
     * that address itself.
     */
    private MulticastSocket openSsdpSocket(String address, int port) {
        try {
            InetAddress group = InetAddress.getByName(address);
            // Created unbound so the reuse option can be set before binding, as the socket API
            // requires.
            MulticastSocket socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            if (group.isMulticastAddress()) {
                socket.bind(new InetSocketAddress(port));
                socket.joinGroup(group);
            } else {
                socket.bind(new InetSocketAddress(group, port));
            }
            return socket;
        } catch (Exception e) {
            log(4, "SSDP " + address + ":" + port + " unavailable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends one unicast reply per started web server to the asking address and port, between the
     * two events. An exception from send propagates to runServers, whose finally block then stops
     * the web servers as well.
     */
    private void answerMSearch(MulticastSocket socket, InetAddress fromAddress, int fromPort) throws Exception {
        EventBus.getDefault().post(new MSearch(fromAddress, fromPort));

        for (AmazonEchoWebServer webServer : mWebServers) {
            byte[] data = ssdpResponse(mIpAddress, webServer.getListeningPort()).getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, fromAddress, fromPort));
        }
        log(0, "Answered M-SEARCH from " + fromAddress.getHostAddress() + ":" + fromPort);

        EventBus.getDefault().post(new MSearchResponse(fromAddress, fromPort));
    }

    private static String ssdpResponse(String ipAddress, int port) {
        // the UDN matches the one AmazonEchoWebServer puts in its description
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=86400\r\n"
                + "EXT:\r\n"
                + "LOCATION: http://" + ipAddress + ":" + port + "/description.xml\r\n"
                + "SERVER: Unspecified, UPnP/1.0, Unspecified\r\n"
                + "ST: urn:schemas-upnp-org:device:basic:1\r\n"
                + "USN: uuid:221517K01" + port + "::urn:schemas-upnp-org:device:basic:1\r\n"
                + "\r\n";
    }

    /**
     * The address the servers announce: the one chosen in the settings while an interface still
     * has it, else the LAN address NetworkUtils finds.
     */
    private static String getServerIpAddress(Context context) {
        String chosen = SettingsManager.getInstance(context).getDefaultIpAddress();
        if (chosen != null) {
            try {
                // The setting is accepted only while some local interface still carries the
                // address; an unparsable value throws and falls through to the lookup below.
                if (NetworkInterface.getByInetAddress(InetAddress.getByName(chosen)) != null) {
                    return chosen;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // NetworkUtils.getIPAddress again prefers the setting, then takes the first up,
        // non-loopback IPv4 address, and returns null when there is none.
        return NetworkUtils.getIPAddress(context);
    }

    /**
     * The list the wizard counts: supported on/off devices, then every Alexa device.
     */
    private static ArrayList<Object> getAllAlexaDevices() {
        // Holds two types, hence Object: the DeviceInfo entries first, in the manager's order,
        // then the AlexaDevice entries.
        ArrayList<Object> allDevices = new ArrayList<>();
        for (DeviceInfo deviceInfo : DataManager.getInstance().getSupportedDeviceArrayList(false)) {
            if (deviceInfo.checkSupported() && deviceInfo.checkOnOffDevice()) {
                allDevices.add(deviceInfo);
            }
        }
        for (AlexaDevice alexaDevice : DataManager.getInstance().getAlexaDeviceArrayList(false)) {
            allDevices.add(alexaDevice);
        }
        return allDevices;
    }

    /**
     * Level 0 logs as debug and every other level as error; either way the message is also posted
     * as an AlexaLogModel event.
     */
    private static void log(int level, String message) {
        if (level == 0) {
            Logger.t(TAG).d(message);
        } else {
            Logger.t(TAG).e(message);
        }
        EventBus.getDefault().post(new AlexaLogModel(level, message));
    }
}
