/*
 * Stand-in for the phone network's SMS service (JSR-120), given to MicroEmulator with
 * --impl stubs.SmsNetwork. It registers the "sms" connection: each text message sent goes to a file
 * of its own in ${user.home}/sms/ (the phone home folder) holding the number and the text. A send to
 * an empty or invalid number fails with an IOException, as the network would refuse it.
 */
package stubs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class SmsNetwork extends ConnectorAdapter implements ImplementationInitialization {

  private static int sent;

  public void registerImplementation(Map parameters) {
    ImplFactory.registerGCF("sms", this);
  }

  public void notifyMIDletStart() {
  }

  public void notifyMIDletDestroyed() {
  }

  public Connection open(String name, int mode, boolean timeouts) {
    return new SmsConnection(name);
  }

  /** Delivers a message: the number is what follows "sms://", up to an optional ":port". */
  static synchronized Path deliver(String address, String text) throws IOException {
    String number = address == null ? "" : address.replaceFirst("^sms://", "").replaceFirst(":.*", "");
    if (!number.matches("\\+?[0-9]{3,20}")) {
      throw new IOException("SMS refused by the network: invalid number '" + number + "'");
    }
    Path folder = Paths.get(System.getProperty("user.home"), "sms");
    Files.createDirectories(folder);
    Path file = folder.resolve(String.format("%tY%<tm%<td-%<tH%<tM%<tS-%d.txt", new Date(), ++sent));
    Files.write(file, ("To: " + number + "\n\n" + (text == null ? "" : text)).getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static final class SmsConnection implements MessageConnection {
    private final String address;

    SmsConnection(String address) {
      this.address = address;
    }

    public Message newMessage(String type) {
      return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
      return new Text(to);
    }

    public void send(Message message) throws IOException, InterruptedIOException {
      String to = message.getAddress() != null ? message.getAddress() : address;
      System.out.println("SMS sent: " + deliver(to, ((TextMessage) message).getPayloadText()));
    }

    /**
     * This stub always answers one segment; JSR-120 gives the segments the message would need, or
     * 0 if it cannot be sent.
     */
    public int numberOfSegments(Message message) {
      return 1;
    }

    /**
     * This stub fails at once; JSR-120 receive blocks until a message arrives.
     */
    public Message receive() throws IOException {
      throw new IOException("no incoming messages");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
  }

  static final class Text implements TextMessage {
    private String address;
    private String text;
    private Date timestamp;

    Text(String address) {
      this.address = address;
    }

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public Date getTimestamp() {
      return timestamp;
    }

    public String getPayloadText() {
      return text;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
