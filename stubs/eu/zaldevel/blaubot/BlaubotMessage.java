// Stand-in for the Blaubot mesh library (not served): one message received on a channel.
package eu.zaldevel.blaubot;

public class BlaubotMessage {
    private final short channelId;
    private final byte[] payload;
    private final String senderUniqueDeviceID;

    public BlaubotMessage(short channelId, byte[] payload, String senderUniqueDeviceID) {
        this.channelId = channelId;
        this.payload = payload;
        this.senderUniqueDeviceID = senderUniqueDeviceID;
    }

    public short getChannelId() {
        return channelId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getSenderUniqueDeviceID() {
        return senderUniqueDeviceID;
    }
}
