import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays a file of the web server through the native audio library as it arrives.
 */
class StreamPlayer {

    RPApplet applet;
    InputStream stream;

    public StreamPlayer(RPApplet applet) {
        this.applet = applet;
    }

    public void startPlay(String sessionId, String file) {
        try {
            stream = new URL(applet.getCodeBase(), sessionId + "/" + file).openStream();
            if (applet.audio.jStreamPlay(stream)) return;
        } catch (IOException e) {
        }
        applet.report(applet.settings.labelPlayFailed);
        // Releases this player
        applet.STOP_REC_PLAY();
    }

    public void stopPlay() {
        try {
            if (stream != null) stream.close();
        } catch (IOException e) {
        }
    }
}
