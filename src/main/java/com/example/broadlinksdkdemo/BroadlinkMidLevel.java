/*
 * Talks to devices over UDP on the local network. probe broadcasts one unencrypted hello packet,
 * turns each reply into a DeviceInfo and records its address through BroadlinkAPIAuth. addDevice
 * then runs a handshake encrypted with the initial key and stores the per-device id and key that
 * later commands use, so a device needs a known address and a stored key before sendAndReceive can
 * reach it. Each command path ends in exchange, which pads and encrypts the payload, builds the
 * header with a shared rolling packet counter and two checksums, and waits for the reply carrying
 * the same counter. Command results come back as a RawReceiveModel, with failures as its error
 * text.
 */
package com.example.broadlinksdkdemo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.orhanobut.logger.Logger;
import com.parse.codec.binary.Hex;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import us.renlavex.tasker.managers.SettingsManager;
import us.renlavex.tasker.plugin.PluginApplication;

/**
 * The devices' LAN protocol (UDP, AES-128-CBC) under BroadlinkAPI: discovery, the per-device
 * handshake, and the encrypted command packets.
 */
public class BroadlinkMidLevel {
    /**
     * Fixed 8-byte header that opens every command packet; exchange also uses it to reject replies
     * that do not start with the same bytes.
     */
    private static final byte[] MAGIC = {0x5a, (byte) 0xa5, (byte) 0xaa, 0x55, 0x5a, (byte) 0xa5, (byte) 0xaa, 0x55};
    /**
     * One IV array shared by every encryption and decryption, so the device must use the same IV
     * for each packet; it is never written after creation.
     */
    private static final byte[] IV = new byte[16];
    /**
     * Total listening window for discovery replies, measured from the send, not per reply.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 1000;
    /**
     * Total time exchange waits for the matching reply before giving up with a "no reply" error.
     */
    private static final int COMMAND_TIMEOUT_MS = 3000;

    protected Context context;

    // Caches for the vendor-app import; nothing fills them here.
    protected ArrayList<DeviceInfo> deviceInfoArrayList;
    protected ArrayList<CodeInfo> codeInfoArrayList;

    /**
     * MACs that passed addDevice in this instance, upper-cased so lookups ignore case;
     * synchronized because commands may run on several threads. It lives only in memory; the
     * stored key is what survives a restart.
     */
    private final Set<String> addedMacs = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Counter written into each command packet and expected back in the reply; it starts from the
     * low 16 bits of the clock and wraps within 0 to 0xffff.
     */
    private int packetCount = (int) (System.nanoTime() & 0xffff);

    protected BroadlinkMidLevel(Context context) {
        this.context = context;
    }

    /**
     * Settings are read through the running application's context, the kept context before the
     * application is up.
     */
    private Context settingsContext() {
        // Before the application object exists getAppContext gives null, so the context given to
        // the constructor is used instead.
        Context appContext = PluginApplication.getAppContext();
        return appContext != null ? appContext : context;
    }

    /** *** Wi-Fi ************************************ */

    public String getCurrentSSID() {
        WifiInfo info = getWifiInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        // The surrounding quotes Android adds to a readable SSID are removed; any other quote
        // characters go too.
        return info.getSSID().replace("\"", "");
    }

    public String getCurrentBSSID() {
        WifiInfo info = getWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    private WifiInfo getWifiInfo() {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager == null ? null : wifiManager.getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** *** Discovery ************************************ */

    /** The old native SDK's discovery (BLNetwork) does not load here: it finds nothing. */
    public ArrayList<DeviceInfo> mid_getProbeListOld() {
        return new ArrayList<>();
    }

    /**
     * Null means the broadcast could not be sent; an empty list means nobody answered within the
     * window.
     */
    public ArrayList<DeviceInfo> mid_getProbeList() {
        return probe();
    }

    /**
     * Broadcasts the hello packet and collects every answer until the timeout; null when the
     * broadcast cannot be sent.
     */
    private ArrayList<DeviceInfo> probe() {
        SettingsManager settings = SettingsManager.getInstance(settingsContext());
        ArrayList<DeviceInfo> result = new ArrayList<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetSocketAddress target = new InetSocketAddress(settings.getDiscoveryBroadcastAddress(), settings.getDevicePort());

            // Stays four zero bytes if the local address cannot be found; the packet is then sent
            // without it.
            byte[] localAddress = new byte[4];
            try {
                // Connecting a UDP socket only picks the local interface that routes to the
                // target, without sending. The disconnect is needed because a connected socket
                // would only accept replies from the broadcast address, not from the devices.
                socket.connect(target);
                localAddress = socket.getLocalAddress().getAddress();
                socket.disconnect();
            } catch (Exception e) {
                // the address field stays zero
            }

            byte[] packet = new byte[0x30];
            Calendar now = Calendar.getInstance();
            // Raw offset in whole hours, written as a little-endian 32-bit value: UTC+2 gives 02
            // 00 00 00, and UTC-5 gives FB FF FF FF through sign extension.
            int tz = TimeZone.getDefault().getRawOffset() / 3600000;
            packet[0x08] = (byte) tz;
            packet[0x09] = (byte) (tz >> 8);
            packet[0x0a] = (byte) (tz >> 16);
            packet[0x0b] = (byte) (tz >> 24);
            putLe16(packet, 0x0c, now.get(Calendar.YEAR));
            packet[0x0e] = (byte) now.get(Calendar.MINUTE);
            packet[0x0f] = (byte) now.get(Calendar.HOUR_OF_DAY);
            packet[0x10] = (byte) (now.get(Calendar.YEAR) % 100);
            packet[0x11] = (byte) now.get(Calendar.DAY_OF_WEEK);
            packet[0x12] = (byte) now.get(Calendar.DAY_OF_MONTH);
            packet[0x13] = (byte) (now.get(Calendar.MONTH) + 1);
            if (localAddress.length == 4) {
                for (int i = 0; i < 4; i++) {
                    // The address goes in reversed: a.b.c.d is stored as d, c, b, a at 0x18 to
                    // 0x1b.
                    packet[0x18 + i] = localAddress[3 - i];
                }
            }
            // The port the socket got from the system, so the device can answer to it.
            putLe16(packet, 0x1c, socket.getLocalPort());
            packet[0x26] = 0x06;
            // The checksum runs over the whole packet while its own field at 0x20 is still zero,
            // so it must be the last field written.
            putLe16(packet, 0x20, checksum(packet));

            socket.send(new DatagramPacket(packet, packet.length, target));

            long end = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
            byte[] buf = new byte[2048];
            while (true) {
                // Recomputed each time, so a steady stream of replies cannot stretch the total
                // wait past the window.
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout(left);
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    break;
                }
                byte[] reply = Arrays.copyOf(in.getData(), in.getLength());
                // Replies shorter than 0x40 bytes have no MAC or name field and are skipped.
                if (reply.length < 0x40) {
                    continue;
                }
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.typecode = (reply[0x34] & 0xff) | ((reply[0x35] & 0xff) << 8);
                StringBuilder mac = new StringBuilder();
                // The six MAC bytes at 0x3a to 0x3f come in reverse order, so reading from the
                // last gives the usual upper-case form, e.g. "AA:BB:CC:DD:EE:FF".
                for (int i = 5; i >= 0; i--) {
                    mac.append(String.format("%02X", reply[0x3a + i] & 0xff));
                    if (i > 0) {
                        mac.append(':');
                    }
                }
                deviceInfo.mac = mac.toString();
                // The name runs from 0x40 to the first zero byte, or to the end of the reply when
                // there is none.
                int nameEnd = 0x40;
                while (nameEnd < reply.length && reply[nameEnd] != 0) {
                    nameEnd++;
                }
                deviceInfo.name = new String(reply, 0x40, nameEnd - 0x40, "UTF-8");
                deviceInfo.lanaddr = in.getAddress().getHostAddress();
                // Storing the sender's address under its MAC is what lets exchange find the device
                // later.
                BroadlinkAPIAuth.saveIpStringForMac(deviceInfo.mac, deviceInfo.lanaddr);
                result.add(deviceInfo);
            }
        } catch (Exception e) {
            Logger.t("BroadlinkMidLevel").e("probe: " + e);
            return null;
        }
        return result;
    }

    /** *** Handshake ************************************ */

    public boolean isDeviceAdded(DeviceInfo deviceInfo) {
        return deviceInfo != null && deviceInfo.mac != null && addedMacs.contains(deviceInfo.mac.toUpperCase());
    }

    /**
     * Authenticates once per MAC; the id and key are kept through BroadlinkAPIAuth, so a device
     * with a stored key is not asked again.
     */
    @Nonnull
    public RawReceiveModel addDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.mac == null) {
            return new RawReceiveModel("no device MAC");
        }
        // A stored key counts as added with no network traffic, and the in-memory set is filled so
        // the next check is cheap.
        if (isDeviceAdded(deviceInfo) || BroadlinkAPIAuth.hasAuthKeyForMac(deviceInfo.mac)) {
            addedMacs.add(deviceInfo.mac.toUpperCase());
            return new RawReceiveModel();
        }

        byte[] payload = new byte[0x50];
        // Bytes 0x04 to 0x12, fifteen in all, are set to 0x31; the rest of the 0x50-byte payload
        // stays zero apart from the bytes set below.
        for (int i = 0x04; i <= 0x12; i++) {
            payload[i] = 0x31;
        }
        payload[0x13] = 0x01;
        payload[0x2d] = 0x01;
        byte[] clientName = "Android".getBytes();
        // Only the first six bytes of the seven-byte name fit the field, so "Androi" is copied.
        System.arraycopy(clientName, 0, payload, 0x30, Math.min(clientName.length, 6));

        // No per-device key exists yet, so the handshake is encrypted with the initial key and
        // sent with a zero id.
        RawReceiveModel receiveModel = exchange(payload, (byte) 0x65, deviceInfo, BroadlinkAPIAuth.initialKey, new byte[4]);
        if (receiveModel.hasError()) {
            return receiveModel;
        }
        byte[] reply = receiveModel.decryptedPayload;
        // 0x14 is the 4 id bytes plus the 16 key bytes read below.
        if (reply == null || reply.length < 0x14) {
            return receiveModel.setCustomError("authentication reply too short");
        }
        // Bytes 0 to 3 are the device-assigned id and 4 to 19 the 16-byte AES key, both stored as
        // hex under the MAC for sendAndReceive.
        BroadlinkAPIAuth.saveIdStringForMac(deviceInfo.mac, new String(Hex.encodeHex(Arrays.copyOfRange(reply, 0, 4))));
        BroadlinkAPIAuth.saveAuthKeyForMac(deviceInfo.mac, new String(Hex.encodeHex(Arrays.copyOfRange(reply, 4, 0x14))));
        addedMacs.add(deviceInfo.mac.toUpperCase());
        return receiveModel;
    }

    /** *** Commands ************************************ */

    /**
     * Encrypts the payload with the device's key, sends it and returns the decrypted reply in
     * decryptedPayload; an error result (never null) when there is no reply or the device reports
     * an error.
     */
    @Nonnull
    public RawReceiveModel sendAndReceive(byte[] payload, byte command, DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.mac == null) {
            return new RawReceiveModel("no device MAC");
        }
        byte[] id;
        try {
            // A missing or unreadable stored id, including a null string, falls back to four zero
            // bytes.
            id = Hex.decodeHex(BroadlinkAPIAuth.getIdStringForMac(deviceInfo.mac).toCharArray());
        } catch (Exception e) {
            id = new byte[4];
        }
        // The stored key is used as is; if it is missing, crypt fails and exchange returns
        // "encryption failed".
        return exchange(payload, command, deviceInfo, BroadlinkAPIAuth.getAuthKeyForMac(deviceInfo.mac), id);
    }

    @Nonnull
    public RawReceiveModel sendAndReceiveControlCommand(DeviceInfo deviceInfo, byte controlFunction) {
        // Sixteen bytes with the function number first; exchange needs no padding here since it is
        // already one AES block.
        byte[] payload = new byte[16];
        payload[0] = controlFunction;
        return sendAndReceive(payload, (byte) 0x6a, deviceInfo);
    }

    @Nonnull
    public RawReceiveModel sendAndReceiveStatusCommand(DeviceInfo deviceInfo) {
        // Function 1 in the control packet asks the device for its status.
        return sendAndReceiveControlCommand(deviceInfo, (byte) 0x01);
    }

    @Nonnull
    public RawReceiveModel mid_spControl(DeviceInfo deviceInfo, boolean on) {
        byte[] payload = new byte[16];
        payload[0] = 0x02;
        // Function 2 switches the plug: byte 4 is 1 for on and 0 for off.
        payload[4] = (byte) (on ? 1 : 0);
        return sendAndReceive(payload, (byte) 0x6a, deviceInfo);
    }

    @Nonnull
    public RawReceiveModel getCurrentPowerSp2(DeviceInfo deviceInfo) {
        // Ten bytes, which exchange pads with zeros to sixteen.
        byte[] payload = new byte[10];
        payload[0] = 0x08;
        RawReceiveModel receiveModel = sendAndReceive(payload, (byte) 0x6a, deviceInfo);
        if (!receiveModel.hasError() && receiveModel.decryptedPayload != null && receiveModel.decryptedPayload.length > 7) {
            byte[] data = receiveModel.decryptedPayload;
            // Byte 7 is the high part, byte 6 the low part and byte 5 hundredths: bytes 5 to 7 of
            // 0x32, 0x10, 0x00 give 0 + 16 + 0.5 = 16.5.
            receiveModel.currentPower = (data[7] & 0xff) * 256f + (data[6] & 0xff) + (data[5] & 0xff) / 100f;
        }
        return receiveModel;
    }

    /**
     * Switches the MP1 sockets the code's bits name, one packet per socket; a toggle works from
     * the given current status.
     */
    @Nonnull
    public RawReceiveModel mid_mp1Control(DeviceInfo deviceInfo, CodeInfo codeInfo, MP1Status current) {
        int[][] bits = {
                {CodeInfo.MASK_BIT_S1_ON, CodeInfo.MASK_BIT_S1_OFF, CodeInfo.MASK_BIT_S1_TOGGLE},
                {CodeInfo.MASK_BIT_S2_ON, CodeInfo.MASK_BIT_S2_OFF, CodeInfo.MASK_BIT_S2_TOGGLE},
                {CodeInfo.MASK_BIT_S3_ON, CodeInfo.MASK_BIT_S3_OFF, CodeInfo.MASK_BIT_S3_TOGGLE},
                {CodeInfo.MASK_BIT_S4_ON, CodeInfo.MASK_BIT_S4_OFF, CodeInfo.MASK_BIT_S4_TOGGLE}};
        // With no status every socket reads as off, but the toggle branch below is skipped anyway
        // when current is null.
        boolean[] currentOn = current == null ? new boolean[4]
                : new boolean[]{current.s1on, current.s2on, current.s3on, current.s4on};

        // Returned as is when no socket is selected by the code.
        RawReceiveModel receiveModel = new RawReceiveModel("no MP1 socket in the code");
        for (int socket = 0; socket < 4; socket++) {
            Boolean on = null;
            // On wins over off, and off over toggle, and an ALL bit counts for every socket; a
            // code with both S1 on and S1 off switches S1 on.
            if (codeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_ON) || codeInfo.checkMP1CodeInfoBit(bits[socket][0])) {
                on = true;
            } else if (codeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_OFF) || codeInfo.checkMP1CodeInfoBit(bits[socket][1])) {
                on = false;
            } else if (current != null && (codeInfo.checkMP1CodeInfoBit(CodeInfo.MASK_BIT_ALL_TOGGLE) || codeInfo.checkMP1CodeInfoBit(bits[socket][2]))) {
                on = !currentOn[socket];
            }
            if (on == null) {
                continue;
            }
            // For the third socket (index 2) the mask is 4, so byte 6 is 0xb2 + 8 = 0xba when
            // switching on and 0xb2 + 4 = 0xb6 when switching off.
            int mask = 1 << socket;
            byte[] payload = new byte[16];
            payload[0] = 0x0d;
            payload[2] = (byte) 0xa5;
            payload[3] = (byte) 0xa5;
            payload[4] = 0x5a;
            payload[5] = 0x5a;
            payload[6] = (byte) (0xb2 + (on ? mask << 1 : mask));
            payload[7] = (byte) 0xc0;
            payload[8] = 0x02;
            payload[10] = 0x03;
            payload[13] = (byte) mask;
            payload[14] = (byte) (on ? mask : 0);
            // One packet per socket; the first failure stops the loop, and otherwise the last
            // reply is what the caller sees.
            receiveModel = sendAndReceive(payload, (byte) 0x6a, deviceInfo);
            if (receiveModel.hasError()) {
                break;
            }
        }
        return receiveModel;
    }

    /** *** Packets ************************************ */

    @Nonnull
    private RawReceiveModel exchange(byte[] payload, byte command, DeviceInfo deviceInfo, byte[] key, byte[] id) {
        // The address comes from what probe stored, so a device never seen by discovery cannot be
        // reached.
        String ip = BroadlinkAPIAuth.getIpStringForDevice(deviceInfo);
        if (ip == null || ip.isEmpty()) {
            return new RawReceiveModel("no address for device " + deviceInfo.mac);
        }
        byte[] mac;
        try {
            mac = Hex.decodeHex(deviceInfo.mac.replace(":", "").toCharArray());
        } catch (Exception e) {
            return new RawReceiveModel("invalid device MAC " + deviceInfo.mac);
        }
        if (mac.length != 6) {
            return new RawReceiveModel("invalid device MAC " + deviceInfo.mac);
        }

        // Zero-pads to whole 16-byte blocks because the cipher uses no padding: 10 bytes become
        // 16, 0x50 stays 0x50, and 17 become 32.
        byte[] padded = Arrays.copyOf(payload, (payload.length + 15) / 16 * 16);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key, padded);
        if (encrypted == null) {
            return new RawReceiveModel("encryption failed");
        }

        int count;
        synchronized (this) {
            // The increment and the read happen together under the lock, so concurrent calls get
            // different counters to match their replies by.
            count = packetCount = (packetCount + 1) & 0xffff;
        }
        byte[] packet = new byte[0x38 + encrypted.length];
        System.arraycopy(MAGIC, 0, packet, 0, MAGIC.length);
        putLe16(packet, 0x24, deviceInfo.typecode);
        packet[0x26] = command;
        putLe16(packet, 0x28, count);
        for (int i = 0; i < 6; i++) {
            // The MAC goes in reversed, the same order the device uses in its discovery reply.
            packet[0x2a + i] = mac[5 - i];
        }
        System.arraycopy(id, 0, packet, 0x30, Math.min(4, id.length));
        // This checksum covers the plain padded payload, not the encrypted bytes.
        putLe16(packet, 0x34, checksum(padded));
        System.arraycopy(encrypted, 0, packet, 0x38, encrypted.length);
        // Written last: it covers the whole packet, including the payload checksum and the
        // encrypted data, with its own field still zero.
        putLe16(packet, 0x20, checksum(packet));

        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(ip);
            socket.send(new DatagramPacket(packet, packet.length, address, SettingsManager.getInstance(settingsContext()).getDevicePort()));
            byte[] buf = new byte[4096];
            long end = System.currentTimeMillis() + COMMAND_TIMEOUT_MS;
            while (true) {
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0) {
                    return new RawReceiveModel("no reply from device " + deviceInfo.mac);
                }
                socket.setSoTimeout(left);
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException e) {
                    return new RawReceiveModel("no reply from device " + deviceInfo.mac);
                }
                byte[] reply = Arrays.copyOf(in.getData(), in.getLength());
                // Only the answer to this packet counts: same magic and counter.
                if (reply.length < 0x38 || !Arrays.equals(Arrays.copyOf(reply, 8), MAGIC)
                        || (reply[0x28] & 0xff | (reply[0x29] & 0xff) << 8) != count) {
                    // Replies from other packets, such as late answers to an earlier call, are
                    // dropped, and waiting continues within the same deadline.
                    continue;
                }
                // A nonzero little-endian code at 0x22 is reported as the error text, and the
                // payload is not decrypted.
                int error = (reply[0x22] & 0xff) | ((reply[0x23] & 0xff) << 8);
                if (error != 0) {
                    return new RawReceiveModel(String.format("device error 0x%04x", error));
                }
                RawReceiveModel receiveModel = new RawReceiveModel();
                byte[] encryptedReply = Arrays.copyOfRange(reply, 0x38, reply.length);
                // The encrypted part is cut to whole blocks before decrypting, e.g. 37 bytes
                // become 32. If decrypting fails, decryptedPayload is null, and callers check for
                // that.
                if (encryptedReply.length > 0) {
                    receiveModel.decryptedPayload = crypt(Cipher.DECRYPT_MODE, key,
                            Arrays.copyOf(encryptedReply, encryptedReply.length / 16 * 16));
                }
                return receiveModel;
            }
        } catch (Exception e) {
            return new RawReceiveModel("send failed: " + e);
        }
    }

    /**
     * Returns null instead of throwing, so callers can turn a bad key or a block-size error into
     * an error result.
     */
    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.t("BroadlinkMidLevel").e("crypt: " + e);
            return null;
        }
    }

    /**
     * Starts at 0xbeaf, adds each byte as unsigned and keeps the low 16 bits: the bytes 0x01 and
     * 0xff give 0xbeaf + 1 + 255 = 0xbfaf.
     */
    private static int checksum(byte[] data) {
        int sum = 0xbeaf;
        for (byte b : data) {
            sum += b & 0xff;
        }
        return sum & 0xffff;
    }

    /**
     * Low byte first, and bits above 16 are dropped: 0x1234 is stored as 34 12.
     */
    private static void putLe16(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }
}
