// Stand-in for the LAN devices themselves (RM2 remote, SP2 and SP-mini plugs, MP1 strip, A1 sensor):
// a small UDP program speaking the devices' LAN protocol: it answers the discovery hello with its
// type, MAC and name, then the AES-CBC commands (auth, then send/learn code, power, readings).
package devices;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One stand-in device. Several devices may share one port (as several devices on a LAN answer
 * the same broadcast): every device on the port answers discovery, and a command goes to the
 * device whose MAC is in the packet header. Every reply is computed from the request and the
 * device's state; what the device received is kept for tests to read.
 */
public class StandInDevice {
    public static final int RM2 = 10002;
    public static final int SP2 = 10001;
    public static final int SP_MINI = 10016;
    public static final int A1 = 10004;
    public static final int MP1 = 65461;

    static final byte[] MAGIC = {0x5a, (byte) 0xa5, (byte) 0xaa, 0x55, 0x5a, (byte) 0xa5, (byte) 0xaa, 0x55};
    static final byte[] IV = new byte[16];
    static final int ERR_BAD_PACKET = 0xfffb;
    static final int ERR_AUTH = 0xfff9;
    static final int ERR_UNKNOWN = 0xfffd;
    static final int ERR_NOT_LEARNED = 0xfff6;

    private static final Map<Integer, Port> PORTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    // identity
    public final int typecode;
    public final byte[] mac;
    public final String name;
    private final byte[] initialKey;

    // session
    private byte[] id = new byte[4];
    private byte[] key;

    // state
    private boolean powerOn;
    private int socketBits;
    private byte[] learnedCode;
    private boolean learning;
    private boolean sweeping;
    /**
     * These readings are preset values, not measurements: a status request reports whatever these
     * fields hold at that moment, whereas a real sensor reports what it measures.
     */
    public float temperature = 21.5f;
    public float humidity = 45.3f;
    public int light = 2;
    public int air = 1;
    public int noise = 0;
    /** Load drawn by a plug when it is on, in watts (two decimals). */
    public float load = 12.5f;

    // what it received
    private final List<String> sentCodes = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    private int authCount;

    private Port port;

    public StandInDevice(int typecode, String mac, String name) {
        this(typecode, mac, name, new byte[16]);
    }

    /** initialKey: the key a client uses for authentication (as the client's own initial key). */
    public StandInDevice(int typecode, String mac, String name, byte[] initialKey) {
        this.typecode = typecode;
        this.mac = parseMac(mac);
        this.name = name;
        this.initialKey = initialKey.clone();
        this.key = initialKey.clone();
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and returns the port. */
    public int start(int portNumber) throws SocketException {
        return start("127.0.0.1", portNumber);
    }

    public int start(String bindAddress, int portNumber) throws SocketException {
        synchronized (PORTS) {
            Port p = portNumber != 0 ? PORTS.get(portNumber) : null;
            if (p == null) {
                p = new Port(new InetSocketAddress(bindAddress, portNumber));
                PORTS.put(p.socket.getLocalPort(), p);
                p.start();
            }
            p.devices.add(this);
            port = p;
            return p.socket.getLocalPort();
        }
    }

    public void stop() {
        synchronized (PORTS) {
            if (port == null) {
                return;
            }
            port.devices.remove(this);
            if (port.devices.isEmpty()) {
                PORTS.remove(port.socket.getLocalPort());
                port.socket.close();
            }
            port = null;
        }
    }

    public int getPort() {
        return port == null ? -1 : port.socket.getLocalPort();
    }

    public String getMacString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    // ----- what tests read and preset -----

    public synchronized boolean isPowerOn() { return powerOn; }
    public synchronized void setPowerOn(boolean on) { powerOn = on; }
    /** Socket 1..4 of an MP1. */
    public synchronized boolean isSocketOn(int socket) { return (socketBits & (1 << (socket - 1))) != 0; }
    public synchronized void setSocketBits(int bits) { socketBits = bits & 0x0f; }
    public synchronized int getSocketBits() { return socketBits; }
    /** The code the device "hears" when learning (hex); null = nothing heard. */
    public synchronized void setLearnedCode(String hex) { learnedCode = hex == null ? null : hexToBytes(hex); }
    public synchronized boolean isLearning() { return learning; }
    public synchronized boolean isSweeping() { return sweeping; }
    /** Every code sent to this device, as lowercase hex, in order. */
    public List<String> getSentCodes() { synchronized (sentCodes) { return new ArrayList<>(sentCodes); } }
    public String getLastSentCode() { synchronized (sentCodes) { return sentCodes.isEmpty() ? null : sentCodes.get(sentCodes.size() - 1); } }
    /** Every command function byte (payload byte 0) received, in order. */
    public List<Integer> getCommands() { synchronized (commands) { return new ArrayList<>(commands); } }
    public synchronized int getAuthCount() { return authCount; }

    // ----- protocol -----

    private boolean isRm() { return typecode == RM2 || typecode == 10000 || typecode == 10039 || typecode == 10127 || typecode == 10026 || typecode == 10119 || typecode == 10123 || typecode == 65437 || typecode == 65449 || typecode == 65415 || typecode == 10141; }
    private boolean isMp1() { return typecode == MP1 || typecode == 20149; }
    private boolean isA1() { return typecode == A1; }
    private boolean isPlug() { return !isRm() && !isMp1() && !isA1(); }

    synchronized byte[] helloReply(byte[] req) {
        byte[] reply = new byte[0x80];
        System.arraycopy(req, 0, reply, 0, Math.min(0x30, req.length));
        reply[0x26] = 0x07;
        putLe16(reply, 0x34, typecode);
        for (int i = 0; i < 6; i++) {
            reply[0x3a + i] = mac[5 - i];
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(nameBytes, 0, reply, 0x40, Math.min(nameBytes.length, 0x3f));
        putLe16(reply, 0x20, 0);
        putLe16(reply, 0x20, checksum(reply, 0, reply.length));
        return reply;
    }

    /** Answers one command packet; null when it is not for this device. */
    synchronized byte[] commandReply(byte[] req) {
        int command = req[0x26] & 0xff;
        int sum = getLe16(req, 0x20);
        byte[] copy = req.clone();
        putLe16(copy, 0x20, 0);
        if (sum != checksum(copy, 0, copy.length) || (req.length - 0x38) % 16 != 0) {
            return reply(req, ERR_BAD_PACKET, null, key);
        }
        byte[] encrypted = Arrays.copyOfRange(req, 0x38, req.length);
        if (command == 0x65) {
            byte[] decrypted = crypt(Cipher.DECRYPT_MODE, initialKey, encrypted);
            if (decrypted == null || getLe16(req, 0x34) != checksum(decrypted, 0, decrypted.length) || decrypted.length < 0x36 || decrypted[0x13] != 1) {
                return reply(req, ERR_AUTH, null, initialKey);
            }
            authCount++;
            RANDOM.nextBytes(id);
            byte[] newKey = new byte[16];
            RANDOM.nextBytes(newKey);
            byte[] payload = new byte[0x20];
            System.arraycopy(id, 0, payload, 0, 4);
            System.arraycopy(newKey, 0, payload, 4, 16);
            byte[] answer = reply(req, 0, payload, initialKey);
            key = newKey;
            return answer;
        }
        if (command != 0x6a) {
            return reply(req, ERR_UNKNOWN, null, key);
        }
        byte[] decrypted = crypt(Cipher.DECRYPT_MODE, key, encrypted);
        if (decrypted == null || !Arrays.equals(Arrays.copyOfRange(req, 0x30, 0x34), id)
                || getLe16(req, 0x34) != checksum(decrypted, 0, decrypted.length)) {
            return reply(req, ERR_AUTH, null, key);
        }
        int function = decrypted[0] & 0xff;
        commands.add(function);
        byte[] data = handle(function, decrypted);
        if (data == null) {
            return reply(req, ERR_UNKNOWN, null, key);
        }
        if (data.length == 0) {
            return reply(req, ERR_NOT_LEARNED, null, key);
        }
        return reply(req, 0, data, key);
    }

    /** The reply payload for one device command; null = unknown, empty = "not learned". */
    private byte[] handle(int function, byte[] payload) {
        if (isMp1()) {
            if (function == 0x0a) {
                byte[] reply = new byte[16];
                System.arraycopy(payload, 0, reply, 0, 14);
                reply[14] = (byte) socketBits;
                return reply;
            }
            if (function == 0x0d) {
                int mask = payload[13] & 0x0f;
                boolean on = (payload[14] & 0xff) == mask;
                int check = (0xb2 + (on ? mask << 1 : mask)) & 0xff;
                if (mask == 0 || (payload[6] & 0xff) != check) {
                    return null;
                }
                socketBits = on ? (socketBits | mask) : (socketBits & ~mask);
                byte[] reply = new byte[16];
                System.arraycopy(payload, 0, reply, 0, 16);
                reply[14] = (byte) socketBits;
                return reply;
            }
            return null;
        }
        if (function == 0x01) {
            byte[] reply = new byte[16];
            reply[0] = 0x01;
            if (isA1()) {
                putTenths(reply, 4, temperature);
                putTenths(reply, 6, humidity);
                reply[8] = (byte) light;
                reply[10] = (byte) air;
                reply[12] = (byte) noise;
            } else if (isRm()) {
                putTenths(reply, 4, temperature);
            } else {
                reply[4] = (byte) (powerOn ? 1 : 0);
            }
            return reply;
        }
        if (isPlug()) {
            if (function == 0x02) {
                powerOn = payload[4] != 0;
                byte[] reply = new byte[16];
                reply[0] = 0x02;
                reply[4] = (byte) (powerOn ? 1 : 0);
                return reply;
            }
            if (function == 0x08 && typecode == SP2) {
                // The power is the preset load while the plug is on and zero while it is off,
                // whereas a real plug reports what it actually draws; for example, 12.5 W gives
                // 1250, sent as 50 in byte 5, 12 in byte 6 and 0 in byte 7.
                int centi = powerOn ? Math.round(load * 100) : 0;
                byte[] reply = new byte[16];
                reply[0] = 0x08;
                reply[5] = (byte) (centi % 100);
                reply[6] = (byte) ((centi / 100) & 0xff);
                reply[7] = (byte) ((centi / 100) >> 8);
                return reply;
            }
            return null;
        }
        if (isRm()) {
            byte[] reply = new byte[16];
            reply[0] = (byte) function;
            switch (function) {
                case 0x02:
                    // Sending a code only records it, as hex, for tests to read; no signal is
                    // transmitted, whereas a real remote sends it.
                    sentCodes.add(bytesToHex(codeOf(payload)));
                    return reply;
                case 0x03:
                    learning = true;
                    return reply;
                case 0x04:
                    // Learning picks up nothing: a code comes back only if one was preset with
                    // setLearnedCode and learning or a sweep was started, and the device then
                    // leaves both modes; a real remote returns what it actually picked up.
                    if (learnedCode == null || (!learning && !sweeping)) {
                        return new byte[0];
                    }
                    learning = false;
                    sweeping = false;
                    byte[] codeReply = new byte[4 + learnedCode.length];
                    codeReply[0] = 0x04;
                    System.arraycopy(learnedCode, 0, codeReply, 4, learnedCode.length);
                    return codeReply;
                case 0x19:
                    sweeping = true;
                    return reply;
                case 0x1a:
                    // A frequency is "found" once sweeping and an RF signal is in the air.
                    reply[4] = (byte) (sweeping && isRf(learnedCode) ? 1 : 0);
                    return reply;
                case 0x1b:
                    // As with 0x1a, the answer comes only from the sweep flag and the preset code;
                    // no frequency is actually scanned.
                    reply[4] = (byte) (sweeping && isRf(learnedCode) ? 1 : 0);
                    return reply;
                case 0x1e:
                    sweeping = false;
                    return reply;
                default:
                    return null;
            }
        }
        return null;
    }

    private static boolean isRf(byte[] code) {
        return code != null && code.length > 0 && ((code[0] & 0xff) == 0xb2 || (code[0] & 0xff) == 0xd7);
    }

    /** The code after the 4-byte header; its own length field (bytes 2-3) says where it ends. */
    private static byte[] codeOf(byte[] payload) {
        byte[] code = Arrays.copyOfRange(payload, 4, payload.length);
        if (code.length >= 4) {
            int len = 4 + getLe16(code, 2);
            if (len <= code.length) {
                return Arrays.copyOf(code, len);
            }
        }
        int end = code.length;
        while (end > 0 && code[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(code, end);
    }

    private byte[] reply(byte[] req, int error, byte[] payload, byte[] withKey) {
        byte[] encrypted = new byte[0];
        int payloadSum = 0;
        if (payload != null) {
            byte[] padded = Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
            payloadSum = checksum(padded, 0, padded.length);
            encrypted = crypt(Cipher.ENCRYPT_MODE, withKey, padded);
        }
        byte[] packet = new byte[0x38 + encrypted.length];
        System.arraycopy(MAGIC, 0, packet, 0, 8);
        putLe16(packet, 0x22, error);
        putLe16(packet, 0x24, typecode);
        packet[0x26] = req[0x26];
        packet[0x28] = req[0x28];
        packet[0x29] = req[0x29];
        for (int i = 0; i < 6; i++) {
            packet[0x2a + i] = mac[5 - i];
        }
        System.arraycopy(id, 0, packet, 0x30, 4);
        putLe16(packet, 0x34, payloadSum);
        System.arraycopy(encrypted, 0, packet, 0x38, encrypted.length);
        putLe16(packet, 0x20, checksum(packet, 0, packet.length));
        return packet;
    }

    // ----- one socket per port, shared by the devices on it -----

    private static final class Port extends Thread {
        final DatagramSocket socket;
        final List<StandInDevice> devices = new java.util.concurrent.CopyOnWriteArrayList<>();

        Port(InetSocketAddress address) throws SocketException {
            socket = new DatagramSocket(address);
            setDaemon(true);
            setName("stand-in device " + socket.getLocalPort());
        }

        @Override
        public void run() {
            byte[] buf = new byte[4096];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    byte[] req = Arrays.copyOf(in.getData(), in.getLength());
                    for (byte[] out : answer(req)) {
                        socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }

        private List<byte[]> answer(byte[] req) {
            List<byte[]> out = new ArrayList<>();
            boolean command = req.length >= 0x38 && Arrays.equals(Arrays.copyOf(req, 8), MAGIC);
            if (!command && req.length >= 0x30 && req[0x26] == 0x06) {
                for (StandInDevice device : devices) {
                    out.add(device.helloReply(req));
                }
            } else if (command) {
                for (StandInDevice device : devices) {
                    boolean mine = true;
                    for (int i = 0; i < 6; i++) {
                        mine &= req[0x2a + i] == device.mac[5 - i];
                    }
                    if (mine) {
                        out.add(device.commandReply(req));
                    }
                }
            }
            return out;
        }
    }

    // ----- helpers -----

    static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    static int checksum(byte[] b, int from, int to) {
        int sum = 0xbeaf;
        for (int i = from; i < to; i++) {
            sum += b[i] & 0xff;
        }
        return sum & 0xffff;
    }

    static int getLe16(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    static void putLe16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void putTenths(byte[] b, int at, float v) {
        int tenths = Math.round(v * 10);
        b[at] = (byte) (tenths / 10);
        b[at + 1] = (byte) (tenths % 10);
    }

    static byte[] parseMac(String mac) {
        String hex = mac.replace(":", "").replace("-", "");
        return hexToBytes(hex);
    }

    static byte[] hexToBytes(String hex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return out.toByteArray();
    }

    static String bytesToHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static int typeOf(String s) {
        switch (s.toLowerCase()) {
            case "rm2": return RM2;
            case "sp2": return SP2;
            case "spmini": case "sp-mini": return SP_MINI;
            case "mp1": return MP1;
            case "a1": return A1;
            default: return Integer.parseInt(s);
        }
    }

    /**
     * java devices.StandInDevice --type rm2|sp2|spmini|mp1|a1 [--port 80] [--bind 127.0.0.1]
     *   [--mac AA:BB:CC:DD:EE:FF] [--name Name] [--temperature 21.5] [--humidity 45.3] [--light 2]
     *   [--air 1] [--noise 0] [--load 12.5] [--learned HEX]
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int type = typeOf(options.getOrDefault("type", "rm2"));
        StandInDevice device = new StandInDevice(type, options.getOrDefault("mac", "34:EA:34:00:00:01"),
                options.getOrDefault("name", "Stand-in " + type));
        if (options.containsKey("temperature")) device.temperature = Float.parseFloat(options.get("temperature"));
        if (options.containsKey("humidity")) device.humidity = Float.parseFloat(options.get("humidity"));
        if (options.containsKey("light")) device.light = Integer.parseInt(options.get("light"));
        if (options.containsKey("air")) device.air = Integer.parseInt(options.get("air"));
        if (options.containsKey("noise")) device.noise = Integer.parseInt(options.get("noise"));
        if (options.containsKey("load")) device.load = Float.parseFloat(options.get("load"));
        if (options.containsKey("learned")) device.setLearnedCode(options.get("learned"));
        int port = device.start(options.getOrDefault("bind", "127.0.0.1"), Integer.parseInt(options.getOrDefault("port", "80")));
        System.out.println("stand-in device " + device.name + " (" + type + ", " + device.getMacString() + ") on UDP port " + port);
        while (true) {
            Thread.sleep(60000);
        }
    }
}
