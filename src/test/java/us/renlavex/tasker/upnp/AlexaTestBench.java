/*
 * Shared fixture for the Alexa tests. The constructor must run first: it writes loopback addresses
 * and freshly picked free ports into SettingsManager, and every later step reads them back from
 * there. addPlug starts the plug on the configured device port, startService waits on the
 * settings' count of running web servers, and url and mSearch aim at the configured web and SSDP
 * ports. The service and plug fields are set by startService and addPlug and released by close.
 * The static header and http helpers work on plain strings and HttpURLConnection alone.
 */
package us.renlavex.tasker.upnp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.example.broadlinksdkdemo.BroadlinkAPIAuth;
import com.example.broadlinksdkdemo.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;

import devices.LoopbackDevices;
import devices.StandInDevice;
import us.renlavex.tasker.managers.DataManager;
import us.renlavex.tasker.managers.SettingsManager;

import static org.robolectric.Shadows.shadowOf;
import static us.renlavex.tasker.Polling.waitFor;


/**
 * What the Alexa tests share: every address on 127.0.0.1 with free ports, a stand-in plug known
 * to the app, AlexaService started by its intent, and the Echo's side of SSDP and HTTP.
 */
public class AlexaTestBench {
    /**
     * Both fields come from Robolectric's application, so the test, the service and the settings
     * screen all share one SettingsManager.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final SettingsManager settings = SettingsManager.getInstance(app);
    public StandInDevice plug;
    public DeviceInfo plugInfo;
    /**
     * Null until startService runs. Tests that destroy the service themselves set it back to null
     * so that close skips it.
     */
    public ServiceController<AlexaService> service;

    /**
     * Each port is picked by the OS from a socket bound to port 0 and released at once. The device
     * and discovery addresses set here are where addPlug's device listens.
     */
    public AlexaTestBench() throws Exception {
        settings.setDefaultIpAddress("127.0.0.1");
        settings.setWebServerPort(freeTcpPort());
        settings.setSSDPAddress("127.0.0.1");
        settings.setSSDPPort(freeUdpPort());
        settings.setDiscoveryBroadcastAddress("127.0.0.1");
        settings.setDevicePort(freeUdpPort());
    }

    public DeviceInfo addPlug(String name) throws Exception {
        // A fixed MAC and one plug per bench. Its MAC becomes its light id in the Hue API.
        plug = new StandInDevice(StandInDevice.SP2, "34:EA:34:AB:CD:01", name, BroadlinkAPIAuth.initialKey);
        plug.start("127.0.0.1", settings.getDevicePort());
        plugInfo = LoopbackDevices.deviceInfo(plug, name);
        // The plug is stored in DataManager so that the service can list it.
        DataManager.getInstance().addOrUpdateDeviceInfo(plugInfo);
        return plugInfo;
    }

    public void startService() throws Exception {
        startService(new Intent(app, AlexaService.class));
    }

    /** Runs the service by the given intent and waits for its web server. */
    public void startService(Intent intent) throws Exception {
        // One create and one startCommand, then a poll until the service reports a web server
        // running. url and http can therefore be used as soon as this returns.
        service = Robolectric.buildService(AlexaService.class, intent).create().startCommand(0, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getNumberOfAlexaWebServersRunning() > 0;
            }
        });
    }

    /** The activity manager lists the service as running, as the screens check before a restart. */
    public void markServiceRunning() {
        // Only the component is set. The shadow ActivityManager then reports this one service as
        // its entire running list.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlexaService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /**
     * Each part is released only if it was created, so a bench whose service or plug was never
     * started, or was already destroyed, can still be closed.
     */
    public void close() {
        if (service != null) {
            service.destroy();
        }
        if (plug != null) {
            plug.stop();
        }
    }

    /** Sends an M-SEARCH from 127.0.0.1:port and returns the first reply. */
    public String mSearch(int fromPort) throws Exception {
        // The socket is bound to the given port so that the reply, and the MSearch event, carry
        // it. The 5000 ms timeout makes receive throw instead of hanging when no reply comes.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), fromPort))) {
            socket.setSoTimeout(5000);
            // A standard SSDP discover for basic devices. The HOST header names the multicast
            // group, but the packet is sent straight to the configured SSDP address and port.
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 3\r\nST: urn:schemas-upnp-org:device:basic:1\r\n\r\n").getBytes("UTF-8");
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(settings.getSSDPAddress()), settings.getSSDPPort()));
            // Only the first datagram is read, up to 4096 bytes.
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), "UTF-8");
        }
    }

    /**
     * Matches "NAME:" case-insensitively and returns what follows the colon, trimmed; for example,
     * name LOCATION and line "location: x" give "x". Returns null if no line matches.
     */
    public static String header(String reply, String name) {
        for (String line : reply.split("\r\n")) {
            if (line.toUpperCase().startsWith(name.toUpperCase() + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + settings.getWebServerPort() + path;
    }

    /** Returns "<status> <body>". */
    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // A null body sends nothing. An empty string still opens the output and writes zero bytes,
        // which the 400 case in badRequestsAreRefused relies on.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on statuses of 400 and above, so those
        // bodies come from getErrorStream, which may be null and then leaves the body empty.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (in != null) {
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) != -1) {
                content.write(chunk, 0, n);
            }
            in.close();
        }
        connection.disconnect();
        // For example, a 404 with an empty body gives "404 ".
        return status + " " + content.toString("UTF-8");
    }

    /**
     * The OS picks a free TCP port for port 0; the socket is closed so the caller can bind that
     * port.
     */
    static int freeTcpPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Same as freeTcpPort, but for a UDP port.
     */
    static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
