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
        byte[] r = new byte[0x80];
        System.arraycopy(req, 0, r, 0, Math.min(0x30, req.length));
        r[0x26] = 0x07;
        putLe16(r, 0x34, typecode);
        for (int i = 0; i < 6; i++) {
            r[0x3a + i] = mac[5 - i];
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(n, 0, r, 0x40, Math.min(n.length, 0x3f));
        putLe16(r, 0x20, 0);
        putLe16(r, 0x20, checksum(r, 0, r.length));
        return r;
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
        byte[] enc = Arrays.copyOfRange(req, 0x38, req.length);
        if (command == 0x65) {
            byte[] p = crypt(Cipher.DECRYPT_MODE, initialKey, enc);
            if (p == null || getLe16(req, 0x34) != checksum(p, 0, p.length) || p.length < 0x36 || p[0x13] != 1) {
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
        byte[] p = crypt(Cipher.DECRYPT_MODE, key, enc);
        if (p == null || !Arrays.equals(Arrays.copyOfRange(req, 0x30, 0x34), id)
                || getLe16(req, 0x34) != checksum(p, 0, p.length)) {
            return reply(req, ERR_AUTH, null, key);
        }
        int function = p[0] & 0xff;
        commands.add(function);
        byte[] data = handle(function, p);
        if (data == null) {
            return reply(req, ERR_UNKNOWN, null, key);
        }
        if (data.length == 0) {
            return reply(req, ERR_NOT_LEARNED, null, key);
        }
        return reply(req, 0, data, key);
    }

    /** The reply payload for one device command; null = unknown, empty = "not learned". */
    private byte[] handle(int function, byte[] p) {
        if (isMp1()) {
            if (function == 0x0a) {
                byte[] r = new byte[16];
                System.arraycopy(p, 0, r, 0, 14);
                r[14] = (byte) socketBits;
                return r;
            }
            if (function == 0x0d) {
                int mask = p[13] & 0x0f;
                boolean on = (p[14] & 0xff) == mask;
                int check = (0xb2 + (on ? mask << 1 : mask)) & 0xff;
                if (mask == 0 || (p[6] & 0xff) != check) {
                    return null;
                }
                socketBits = on ? (socketBits | mask) : (socketBits & ~mask);
                byte[] r = new byte[16];
                System.arraycopy(p, 0, r, 0, 16);
                r[14] = (byte) socketBits;
                return r;
            }
            return null;
        }
        if (function == 0x01) {
            byte[] r = new byte[16];
            r[0] = 0x01;
            if (isA1()) {
                putTenths(r, 4, temperature);
                putTenths(r, 6, humidity);
                r[8] = (byte) light;
                r[10] = (byte) air;
                r[12] = (byte) noise;
            } else if (isRm()) {
                putTenths(r, 4, temperature);
            } else {
                r[4] = (byte) (powerOn ? 1 : 0);
            }
            return r;
        }
        if (isPlug()) {
            if (function == 0x02) {
                powerOn = p[4] != 0;
                byte[] r = new byte[16];
                r[0] = 0x02;
                r[4] = (byte) (powerOn ? 1 : 0);
                return r;
            }
            if (function == 0x08 && typecode == SP2) {
                int centi = powerOn ? Math.round(load * 100) : 0;
                byte[] r = new byte[16];
                r[0] = 0x08;
                r[5] = (byte) (centi % 100);
                r[6] = (byte) ((centi / 100) & 0xff);
                r[7] = (byte) ((centi / 100) >> 8);
                return r;
            }
            return null;
        }
        if (isRm()) {
            byte[] r = new byte[16];
            r[0] = (byte) function;
            switch (function) {
                case 0x02:
                    sentCodes.add(bytesToHex(codeOf(p)));
                    return r;
                case 0x03:
                    learning = true;
                    return r;
                case 0x04:
                    if (learnedCode == null || (!learning && !sweeping)) {
                        return new byte[0];
                    }
                    learning = false;
                    sweeping = false;
                    byte[] c = new byte[4 + learnedCode.length];
                    c[0] = 0x04;
                    System.arraycopy(learnedCode, 0, c, 4, learnedCode.length);
                    return c;
                case 0x19:
                    sweeping = true;
                    return r;
                case 0x1a:
                    // A frequency is "found" once sweeping and an RF signal is in the air.
                    r[4] = (byte) (sweeping && isRf(learnedCode) ? 1 : 0);
                    return r;
                case 0x1b:
                    r[4] = (byte) (sweeping && isRf(learnedCode) ? 1 : 0);
                    return r;
                case 0x1e:
                    sweeping = false;
                    return r;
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
    private static byte[] codeOf(byte[] p) {
        byte[] code = Arrays.copyOfRange(p, 4, p.length);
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
        byte[] enc = new byte[0];
        int payloadSum = 0;
        if (payload != null) {
            byte[] padded = Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
            payloadSum = checksum(padded, 0, padded.length);
            enc = crypt(Cipher.ENCRYPT_MODE, withKey, padded);
        }
        byte[] r = new byte[0x38 + enc.length];
        System.arraycopy(MAGIC, 0, r, 0, 8);
        putLe16(r, 0x22, error);
        putLe16(r, 0x24, typecode);
        r[0x26] = req[0x26];
        r[0x28] = req[0x28];
        r[0x29] = req[0x29];
        for (int i = 0; i < 6; i++) {
            r[0x2a + i] = mac[5 - i];
        }
        System.arraycopy(id, 0, r, 0x30, 4);
        putLe16(r, 0x34, payloadSum);
        System.arraycopy(enc, 0, r, 0x38, enc.length);
        putLe16(r, 0x20, checksum(r, 0, r.length));
        return r;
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
                for (StandInDevice d : devices) {
                    out.add(d.helloReply(req));
                }
            } else if (command) {
                for (StandInDevice d : devices) {
                    boolean mine = true;
                    for (int i = 0; i < 6; i++) {
                        mine &= req[0x2a + i] == d.mac[5 - i];
                    }
                    if (mine) {
                        out.add(d.commandReply(req));
                    }
                }
            }
            return out;
        }
    }

    // ----- helpers -----

    static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return c.doFinal(data);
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
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int type = typeOf(o.getOrDefault("type", "rm2"));
        StandInDevice d = new StandInDevice(type, o.getOrDefault("mac", "34:EA:34:00:00:01"),
                o.getOrDefault("name", "Stand-in " + type));
        if (o.containsKey("temperature")) d.temperature = Float.parseFloat(o.get("temperature"));
        if (o.containsKey("humidity")) d.humidity = Float.parseFloat(o.get("humidity"));
        if (o.containsKey("light")) d.light = Integer.parseInt(o.get("light"));
        if (o.containsKey("air")) d.air = Integer.parseInt(o.get("air"));
        if (o.containsKey("noise")) d.noise = Integer.parseInt(o.get("noise"));
        if (o.containsKey("load")) d.load = Float.parseFloat(o.get("load"));
        if (o.containsKey("learned")) d.setLearnedCode(o.get("learned"));
        int port = d.start(o.getOrDefault("bind", "127.0.0.1"), Integer.parseInt(o.getOrDefault("port", "80")));
        System.out.println("stand-in device " + d.name + " (" + type + ", " + d.getMacString() + ") on UDP port " + port);
        while (true) {
            Thread.sleep(60000);
        }
    }
}
