package ralvaria;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message on a background thread.
 */
public final class SmsSender implements Runnable {

    private String number;
    private String text;
    private Thread sendThread = null;

    /** Create a sender.
     * @param n phone number to send to
     * @param s message text to send to the number
     */
    public SmsSender(String n, String s) {
        number = n;
        text = s;
    }

    /**
     * A call made while a send is still running is ignored. A call made after the send finishes
     * sends the same number and text again.
     */
    protected final void startSending() {
        if (sendThread == null) {
            sendThread = new Thread(this);
            sendThread.start();
        }
    }

    public final void run() {
        MessageConnection messageConn = null;
        try {
            messageConn = (MessageConnection) Connector.open("sms://" + number, Connector.WRITE);
            TextMessage textMessage = (TextMessage) messageConn.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(text);
            messageConn.send(textMessage);
        } catch (Exception error) {
            AppState.logError(error.toString(), "SendSMS");
        } finally {
            if (messageConn != null) {
                try {
                    messageConn.close();
                } catch (Exception closeError) {
                    AppState.logError(closeError.toString(), "SendSMS");
                }
            }
        }

        // Clearing the reference after the connection is closed lets a later startSending start a
        // new thread.
        sendThread = null;
        return;
    }

}
