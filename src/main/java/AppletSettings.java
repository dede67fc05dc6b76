/*
 * Reads the page's setup for the applet and records each problem as a flag instead of throwing.
 * The constructor works out whether the page came from a local file and whether the native library
 * file is already in the temporary folder, checking the file through a privileged action.
 * setHTMLParameters must run after that, once the applet's parameters can be read. It fills the
 * session, colour and time-limit fields. The message and status strings are shared constants that
 * the other classes report to the page.
 */
import java.awt.Color;
import java.io.File;
import java.security.AccessController;

/**
 * Holds the page's parameters, the applet's state flags and the messages it shows the page.
 */
class AppletSettings {

    // Messages reported to the page
    static final String labelInstallFailed = "The audio library could not be installed from the web server.";
    static final String labelNoSession = "The page gives no session.";
    static final String labelBadTimeLimit = "The recording time limit is not a number.";
    static final String labelBadColor = "The page gives no valid background colour.";
    static final String labelNoRecordingTime = "The page allows no recording time.";
    static final String labelOverwrite = "The last recording will be discarded: press RECORD again to record over it.";
    static final String labelNothingToPlay = "Nothing has been recorded to play back.";
    static final String labelNothingToUpload = "Nothing has been recorded to upload.";
    static final String labelNoFileName = "Give the recording a name to upload it.";
    static final String labelBadFileName = "The recording's name is not allowed.";
    static final String labelPlayFailed = "The file could not be played from the web server.";
    static final String labelUploadFailed = "The upload failed.";
    // Statuses shown by the page
    static final String statusStopped = "Stopped";
    static final String statusReady = "Ready";
    static final String statusRecording = "Recording";
    static final String statusPlaying = "Playing";
    static final String statusPaused = "Paused";
    static final String statusBuffering = "Buffering";
    static final String statusStreaming = "Playing from the web server";
    static final String statusUploading = "Uploading";

    final boolean resultOk = true;
    final boolean resultFail = false;

    RPApplet applet;
    /** The native library's installed file. */
    File dllFile = new File(System.getProperty("java.io.tmpdir"), System.mapLibraryName("NativeAudio"));
    boolean localPage, dllMissing;
    boolean sessionMissing, timeInvalid, colorMissing, timeDisabled;
    boolean errorReported, dllReady, overwriteWarned, downloadFailed;
    String sessionId, sessionKey;
    Color backgroundColor;
    int maxMinutes, maxSeconds, recordedMinutes, recordedSeconds;
    String formField = "";
    String statusMessage = "";

    public AppletSettings(RPApplet applet) {
        this.applet = applet;
        // This is true only for a page loaded from a file: URL, never for one served over HTTP.
        localPage = applet.getDocumentBase().getProtocol().equals("file");
        FileExistsAction installed = new FileExistsAction(dllFile);
        AccessController.doPrivileged(installed);
        // dllMissing is the negation of the result that the privileged existence check stored in
        // the action.
        dllMissing = !installed.getValue();
    }

    public void setHTMLParameters() {
        sessionId = applet.getParameter("sessionid");
        sessionKey = applet.getParameter("sessionkey");
        // Either parameter left out sets the flag. An empty value still counts as given.
        sessionMissing = sessionId == null || sessionKey == null;
        try {
            // A parameter left out makes Color.decode throw NullPointerException, and a value such
            // as "grey" makes it throw NumberFormatException. Both leave backgroundColor null and
            // set colorMissing.
            backgroundColor = Color.decode(applet.getParameter("bgcolor"));
        } catch (NullPointerException | NumberFormatException e) {
            colorMissing = true;
        }
        String maxTime = applet.getParameter("maxtime");
        try {
            // The recording limit in seconds
            int limit = Integer.parseInt(maxTime);
            // For example, 150 gives 2 minutes and 30 seconds. Zero or a negative limit still
            // fills both fields but disables recording.
            timeDisabled = limit <= 0;
            maxMinutes = limit / 60;
            maxSeconds = limit % 60;
        } catch (NumberFormatException e) {
            // Integer.parseInt(null) also throws NumberFormatException, so a limit left out counts
            // as recording disabled, and only a present but non-numeric value such as "ten" counts
            // as invalid.
            if (maxTime == null) timeDisabled = true; else timeInvalid = true;
        }
    }
}
