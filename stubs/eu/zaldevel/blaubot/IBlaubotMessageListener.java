// Stand-in for the Blaubot mesh library (not served): receives the messages of a channel.
package eu.zaldevel.blaubot;

public interface IBlaubotMessageListener {
    void onMessage(BlaubotMessage message);
}
