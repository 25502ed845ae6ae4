/*
 * Shows one image file, read from a "file:" URL, on a full-screen canvas that the direction keys
 * scroll. loadImage saves the screen that was showing, switches to this canvas and starts a thread
 * that runs run(), which decodes the file into image and repaints. Until then paint draws only
 * statusText. Any other key, or the Done command, goes through commandAction, which drops the
 * image and shows the saved screen again. loadImage has to be called first, because commandAction
 * uses the midlet and the screen that loadImage stores.
 */
package ralvaria;

import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ImageViewer extends Canvas implements Runnable, CommandListener {

    public ImageViewer() {
        doneCommand = new Command("Done", Command.CANCEL, 1);
        this.addCommand(doneCommand);
        this.setCommandListener(this);
    }

    private MIDlet midlet;
    private Displayable returnDisplayable;
    private Command doneCommand;

    private Image image = null;
    private int offsetX = 0;
    private int offsetY = 0;
    private String imagePath = null;
    private String statusText = "Loading Image...";
    private Thread job = null;

    /**
     * Paths that are null or don't start with "file:" are ignored, so the viewer is never shown
     * for them.
     */
    protected final void loadImage(MIDlet p, String ip) {
        if ((ip == null) || (!ip.startsWith("file:"))) {
            return;
        }

        // trim the trailing non-breaking space that marks an edited description, as
        // AudioFilePlayer does
        if (ip.endsWith("\u00a0")) {
            ip = ip.substring(0, ip.length() - 1).trim();
        }
        imagePath = ip;
        midlet = p;

        // The screen that is current now is kept so that closing the viewer can return to it.
        returnDisplayable = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(this);

        job = new Thread(this);
        job.start();
    }

    public final void run() {
        FileConnection fileconn = null;
        InputStream in = null;
        try {
            fileconn = (FileConnection) Connector.open(imagePath, Connector.READ);
            // A missing file ends the thread without an error, so the canvas keeps showing
            // "Loading Image...".
            if (!fileconn.exists()) {
                fileconn.close();
                return;
            }

            in = fileconn.openInputStream();
            image = Image.createImage(in);
            statusText = null;
            repaint();
        } catch (Exception f) {
            AppState.log("Cannot load image " + imagePath);
            statusText = "Error Loading Image!";
            return;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fileconn != null) {
                    fileconn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // Scrolls the image with the direction keys; any other key closes the viewer
    private void scroll(int k, boolean repeat) {
        if (image == null) {
            return;
        }

        // Held keys scroll 8 pixels per repeat event instead of 2 per press.
        int inc = 2;
        if (repeat) {
            inc = 8;
        }

        if (k == AppState.keyCodes[13]) {
            // Each offset stays within half the difference between the image size and the canvas
            // size. For example, an image 400 pixels high on a 300-pixel canvas allows offsetY
            // from about -50 to 50, so its edges never come inside the screen. An image 200 pixels
            // high gives bounds of 50 and -50 in reverse order, so neither test passes and the
            // image can't scroll on that axis.
            if (offsetY > (this.getHeight() - image.getHeight()) / 2) {
                offsetY -= inc;
            }
        } else if (k == AppState.keyCodes[12]) {
            if (offsetY < (image.getHeight() - this.getHeight()) / 2) {
                offsetY += inc;
            }
        } else if (k == AppState.keyCodes[15]) {
            if (offsetX > (this.getWidth() - image.getWidth()) / 2) {
                offsetX -= inc;
            }
        } else if (k == AppState.keyCodes[14]) {
            if (offsetX < (image.getWidth() - this.getWidth()) / 2) {
                offsetX += inc;
            }
        } else {
            // Any key that is not a direction key closes the viewer just as Done does.
            commandAction(null, null);
        }

        this.repaint();
    }

    protected final void keyPressed(int k) {
        scroll(k, false);
    }

    protected final void keyRepeated(int k) {
        scroll(k, true);
    }

    public final void commandAction(Command c, Displayable d) {
        image = null;
        Display.getDisplay(midlet).setCurrent(returnDisplayable);
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        if (statusText != null) {
            g.setColor(0x00FFFF00); // Bright Yellow
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(statusText, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }

        if (image != null) {
            // The image is centred on the canvas and then shifted by the scroll offsets.
            g.drawImage(image, (this.getWidth() / 2) + offsetX, (this.getHeight() / 2) + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
