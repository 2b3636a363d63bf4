/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator:
 * only the members that the game and the SMS centre stand-in call. Part of the host, not of the
 * game's jar.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
