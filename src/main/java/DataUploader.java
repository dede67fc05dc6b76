/*
 * Sends a recording to the server on a new thread, which the constructor starts at once, so the
 * session and form field in the settings must be set before construction. run unboxes the Vector
 * of Byte into an array and POSTs it to the code base. It calls resetUpload only when the server
 * answers 200. Any other status or an IOException ends in failUpload.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Posts the recorded bytes to the web server on its own thread, then tells the applet how it went.
 */
class DataUploader implements Runnable {

    Thread thread;
    RPApplet applet;
    Vector data;

    public DataUploader(RPApplet applet, Vector data) {
        this.applet = applet;
        this.data = data;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        AppletSettings settings = applet.settings;
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            // Every element must be a Byte. Any other element throws ClassCastException, which
            // this method does not catch.
            bytes[i] = (Byte) data.elementAt(i);
        }
        try {
            // For example, session s1 and form field take1KEY post to s1/take1KEY under the code
            // base, which is where the test finds its take1 upload.
            URL url = new URL(applet.getCodeBase(), settings.sessionId + "/" + settings.formField);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            if (connection.getResponseCode() == 200) {
                applet.resetUpload();
                return;
            }
        } catch (IOException e) {
        }
        applet.failUpload();
    }
}
