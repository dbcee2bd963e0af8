// Stand-in for the Blaubot mesh library (not served): a small LAN mesh. Phones find each other by a
// UDP beacon and exchange channel messages over TCP, one connection per pair of phones.
package eu.zaldevel.blaubot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One phone's end of the mesh. Every second it sends a beacon "BLAUBOT1 app-uuid device-id tcp-port"
 * from its beacon port to the beacon address (the LAN's broadcast address). A phone that hears the
 * beacon of an unconnected phone of the same app answers with its own beacon to the sender; of the
 * two, the one with the smaller id opens the TCP connection. Both ends then exchange a hello
 * (app uuid and device id) and frames of (channel id, length, payload). A closed connection means
 * the other phone left.
 */
public class Blaubot {
    private static final String BEACON_MAGIC = "BLAUBOT1";
    private static final int BEACON_INTERVAL_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MAX_FRAME_BYTES = 64 * 1024 * 1024;

    private final UUID appUUID;
    private final Device ownDevice;
    private final String beaconAddress;
    private final int beaconPort;
    private final int beaconTargetPort;
    private final int acceptorPort;

    private final List<ILifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final Map<Short, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Set<String> connecting = ConcurrentHashMap.newKeySet();

    private volatile boolean started;
    private DatagramSocket beaconSocket;
    private ServerSocket serverSocket;

    /**
     * @param beaconAddress where beacons go (a broadcast address on a LAN)
     * @param beaconPort    the UDP port beacons are sent to and heard on
     * @param acceptorPort  the TCP port other phones connect to (0: any free port)
     */
    public Blaubot(UUID appUUID, String ownUniqueDeviceID, String beaconAddress, int beaconPort, int acceptorPort) {
        this(appUUID, ownUniqueDeviceID, beaconAddress, beaconPort, beaconPort, acceptorPort);
    }

    /**
     * For two phones on one host, which cannot both hear on one port: beacons are heard on
     * beaconPort and sent to beaconTargetPort.
     */
    public Blaubot(UUID appUUID, String ownUniqueDeviceID, String beaconAddress, int beaconPort, int beaconTargetPort,
                   int acceptorPort) {
        this.appUUID = appUUID;
        this.ownDevice = new Device(ownUniqueDeviceID);
        this.beaconAddress = beaconAddress;
        this.beaconPort = beaconPort;
        this.beaconTargetPort = beaconTargetPort;
        this.acceptorPort = acceptorPort;
    }

    public IBlaubotDevice getOwnDevice() {
        return ownDevice;
    }

    public IBlaubotChannel createChannel(short channelId) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            channel = new Channel(channelId);
            channels.put(channelId, channel);
        }
        return channel;
    }

    public void addLifecycleListener(ILifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /** Opens the beacon and acceptor sockets; false if either could not be opened. */
    public synchronized boolean startBlaubot() {
        if (started) {
            return true;
        }
        try {
            beaconSocket = new DatagramSocket(null);
            beaconSocket.setReuseAddress(true);
            beaconSocket.setBroadcast(true);
            beaconSocket.bind(new InetSocketAddress(beaconPort));
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(acceptorPort));
        } catch (IOException e) {
            closeQuietly();
            return false;
        }
        started = true;
        startThread("Blaubot-beacon-send", this::beaconSendLoop);
        startThread("Blaubot-beacon-receive", this::beaconReceiveLoop);
        startThread("Blaubot-acceptor", this::acceptLoop);
        for (ILifecycleListener listener : lifecycleListeners) {
            listener.onConnected();
        }
        return true;
    }

    /** Closes every socket; the connected phones are reported as left. */
    public void stopBlaubot() {
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            closeQuietly();
        }
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
        for (ILifecycleListener listener : lifecycleListeners) {
            listener.onDisconnected();
        }
    }

    private void closeQuietly() {
        if (beaconSocket != null) {
            beaconSocket.close();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    // Discovery

    private byte[] beacon() {
        String text = BEACON_MAGIC + " " + appUUID + " " + ownDevice.id + " " + serverSocket.getLocalPort();
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void beaconSendLoop() {
        while (started) {
            try {
                byte[] data = beacon();
                beaconSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(beaconAddress), beaconTargetPort));
            } catch (IOException e) {
                if (!started) {
                    return;
                }
            }
            try {
                Thread.sleep(BEACON_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void beaconReceiveLoop() {
        byte[] buffer = new byte[512];
        while (started) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                beaconSocket.receive(packet);
            } catch (IOException e) {
                if (!started) {
                    return;
                }
                continue;
            }
            String[] parts = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8).split(" ");
            if (parts.length != 4 || !BEACON_MAGIC.equals(parts[0]) || !appUUID.toString().equals(parts[1])) {
                continue;
            }
            String peerId = parts[2];
            int peerPort;
            try {
                peerPort = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (peerId.equals(ownDevice.id) || connections.containsKey(peerId)) {
                continue;
            }
            if (ownDevice.id.compareTo(peerId) < 0) {
                connect(peerId, packet.getAddress(), peerPort);
            } else {
                // let the other phone know about this one; it opens the connection
                try {
                    byte[] data = beacon();
                    beaconSocket.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void connect(final String peerId, final InetAddress address, final int port) {
        if (!connecting.add(peerId)) {
            return;
        }
        startThread("Blaubot-connect-" + peerId, new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                    open(socket);
                } catch (IOException ignored) {
                } finally {
                    connecting.remove(peerId);
                }
            }
        });
    }

    private void acceptLoop() {
        while (started) {
            try {
                final Socket socket = serverSocket.accept();
                startThread("Blaubot-accepted", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            open(socket);
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                if (!started) {
                    return;
                }
            }
        }
    }

    /** Exchanges the hello on a new socket and, for a new phone of this app, keeps the connection. */
    private void open(Socket socket) throws IOException {
        try {
            socket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.writeUTF(BEACON_MAGIC);
            out.writeUTF(appUUID.toString());
            out.writeUTF(ownDevice.id);
            out.flush();
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            String magic = in.readUTF();
            String app = in.readUTF();
            String peerId = in.readUTF();
            socket.setSoTimeout(0);
            if (!BEACON_MAGIC.equals(magic) || !appUUID.toString().equals(app) || peerId.equals(ownDevice.id)) {
                socket.close();
                return;
            }
            Connection connection = new Connection(new Device(peerId), socket, in, out);
            if (!started || connections.putIfAbsent(peerId, connection) != null) {
                socket.close();
                return;
            }
            startThread("Blaubot-read-" + peerId, connection);
            for (ILifecycleListener listener : lifecycleListeners) {
                listener.onDeviceJoined(connection.remote);
            }
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    private void dispatch(short channelId, byte[] payload, Device sender) {
        Channel channel = channels.get(channelId);
        if (channel == null) {
            return;
        }
        BlaubotMessage message = new BlaubotMessage(channelId, payload, sender.id);
        for (IBlaubotMessageListener listener : channel.listeners) {
            listener.onMessage(message);
        }
    }

    private class Connection implements Runnable {
        final Device remote;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Connection(Device remote, Socket socket, DataInputStream in, DataOutputStream out) {
            this.remote = remote;
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        boolean send(short channelId, byte[] payload) {
            try {
                synchronized (out) {
                    out.writeShort(channelId);
                    out.writeInt(payload.length);
                    out.write(payload);
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    short channelId = in.readShort();
                    int length = in.readInt();
                    if (length < 0 || length > MAX_FRAME_BYTES) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    dispatch(channelId, payload, remote);
                }
            } catch (EOFException ignored) {
            } catch (IOException ignored) {
            }
            close();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (connections.remove(remote.id, this)) {
                for (ILifecycleListener listener : lifecycleListeners) {
                    listener.onDeviceLeft(remote);
                }
            }
        }
    }

    private class Channel implements IBlaubotChannel {
        final short channelId;
        final List<IBlaubotMessageListener> listeners = new CopyOnWriteArrayList<>();

        Channel(short channelId) {
            this.channelId = channelId;
        }

        @Override
        public short getChannelId() {
            return channelId;
        }

        @Override
        public boolean publish(byte[] payload) {
            boolean sent = false;
            for (Connection connection : new ArrayList<>(connections.values())) {
                sent |= connection.send(channelId, payload);
            }
            return sent;
        }

        @Override
        public void subscribe(IBlaubotMessageListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unsubscribe(IBlaubotMessageListener listener) {
            listeners.remove(listener);
        }
    }

    private static class Device implements IBlaubotDevice {
        final String id;

        Device(String id) {
            this.id = id;
        }

        @Override
        public String getUniqueDeviceID() {
            return id;
        }
    }
}
