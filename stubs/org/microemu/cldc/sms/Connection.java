/*
 * SMS centre stand-in, part of the host and not of the game's jar: MicroEmulator's Connector opens
 * "sms://<number>" as org.microemu.cldc.sms.Connection. It takes each text message sent and
 * appends it as one line, "<number><tab><text>", to the file named by the system property
 * "sms.record" (default "sms-sent.txt" in the working directory). A send fails with an
 * IOException when that file cannot be written.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode,
                                                           boolean timeouts) {
        address = name;
        return this;
    }

    /**
     * The type is ignored and the message is always text, where JSR 120 gives a binary message for
     * BINARY_MESSAGE and throws on unknown types.
     */
    public Message newMessage(String type) {
        return new Text(address);
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress();
        String line = address.substring(address.indexOf("//") + 2) + "\t"
                + ((TextMessage) message).getPayloadText() + "\n";
        OutputStream out = new FileOutputStream(System.getProperty("sms.record", "sms-sent.txt"),
                true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    // a text message to the connection's address
    private static final class Text implements TextMessage {

        private final String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
