/*
 * Wraps native audio calls so an applet can record into an in-memory byte list, play that list
 * back, or stream audio from an InputStream. The j* methods start or stop an operation under the
 * object lock and set volatile flags. A thread started in the constructor polls every 100 ms and
 * handles each active mode in the same order: native error first, then stop state, then moving
 * blocks between audioBuffer and the native side while passing timers and status to the applet.
 * audioBuffer, bufferOffset, lastBlock and recBuffer are shared by that thread and the public
 * methods.
 */
import java.io.InputStream;
import java.util.Vector;

class NativeAudio implements Runnable {

    Thread playerThread;
    RPApplet applet;
    InputStream inputStream;

    /**
     * Flags read by the polling thread; lastResult holds the result of the latest native call made
     * through a j* method, new16k or delete16k.
     */
    volatile boolean lastResult, recording, paused, playing, bufferReady, streaming;
    String text;
    /**
     * One-element arrays used as out parameters for the native queries and handed to
     * applet.setJsTimer.
     */
    double[] recordState = {0}, playState = {0}, recordTime = {0}, playTime = {0};
    /**
     * Shared by recording, buffer playback and streaming; every block handed to SetBuffer is 180
     * bytes but the last, which may be shorter.
     */
    byte[] audioBuffer = new byte[180];
    /**
     * Byte count of the streaming block now in audioBuffer, set by jStreamPlay and by each
     * accepted SetBuffer in run.
     */
    int bytesRead = 0;
    boolean lastBlock = false;
    byte[] errorBuffer = new byte[300];
    String errorMessage;
    /**
     * Index in recBuffer of the next 180-byte playback window; reset by jStop, by emptyRecBuffer
     * and when recording or playback stops normally.
     */
    int bufferOffset = 0;
    /**
     * Holds boxed Byte values; it grows while recording and is read while playing.
     */
    Vector recBuffer = new Vector();


    // native function calls
    public native int GetVersion();
    public native boolean NewJavaClass4800();
    public native boolean DeleteJavaClass4800();
    public native boolean Pause();
    public native boolean Stop();
    public native boolean FunIsStopRecording(double[] state);
    public native boolean FunIsStopPlaying(double[] state);
    public native boolean FunGetTimeRecording(double[] time);
    public native boolean FunGetTimePlaying(double[] time);
    public native boolean PlayBuffer();
    public native boolean RecordBuffer();
    public native boolean SetBuffer(byte[] buffer, int bytes, boolean last);
    public native boolean GetBuffer(byte[] buffer);
    public native boolean FunGetError(byte[] buffer);
    public native boolean FunGetIsBuffering();

    /**
     * applet is assigned before the thread starts, so run always sees it.
     */
    public NativeAudio(RPApplet applet) {
        super();
        this.applet = applet;
        playerThread = new Thread(this);
        playerThread.start();
    }

    /**
     * recording mirrors the native result, so the polling thread only drains blocks after the
     * native side accepted the start.
     */
    synchronized public boolean jRecord() {
        lastResult = RecordBuffer();
        recording = lastResult;
        return lastResult;
    }

    synchronized public boolean jPlay() {
        lastResult = PlayBuffer();
        playing = lastResult;
        return lastResult;
    }

    synchronized public boolean jPause() {
        lastResult = Pause();
        // Pause toggles: the same call resumes
        if (lastResult) paused = !paused;
        return lastResult;
    }

    /**
     * Flags stay set here; the polling thread clears them once FunIsStopRecording or
     * FunIsStopPlaying returns true.
     */
    synchronized public boolean jStop() {
        lastResult = Stop();
        bufferOffset = 0;
        return lastResult;
    }

    /**
     * The first block is read at once so the first SetBuffer in run has data; lastBlock keeps its
     * current value for that block.
     */
    synchronized public boolean jStreamPlay(InputStream is) {
        inputStream = is;
        lastResult = PlayBuffer();
        if (lastResult) {
            bytesRead = readBlock();
            streaming = lastResult;

        }
        return lastResult;
    }

    public void jIsStop(double timeServlet) {
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            } // wait for .1 seconds

            if (recording) {

                // While paused nothing is polled, not even the error state.
                if (!paused) {

                    if (FunGetError(errorBuffer)) {
                        if (FunIsStopRecording(recordState)) {
                            applet.setJsTimer(recordState);
                        }
                        recording = false;
                        paused = false;
                        applet.STOP_REC_PLAY();
                        errorMessage = new String(errorBuffer);
                        // The reported message is the text before the first zero char in
                        // errorBuffer.
                        errorMessage = errorMessage.substring(0, errorMessage.indexOf(0));
                        applet.report(errorMessage);
                    } else if (FunIsStopRecording(recordState)) {
                        recording = false;
                        paused = false;
                        bufferOffset = 0;
                        applet.setJsTimer(recordState);
                        applet.STOP_REC_PLAY();
                    } else {
                        if (FunGetTimeRecording(recordTime)) {
                            applet.setJsTimer(recordTime);
                        }
                        // only the first 54 bytes of each recorded block are kept
                        while (GetBuffer(audioBuffer) && recording) {
                            // The record buffer grows by 54 bytes per block but is played back in
                            // 180-byte windows; for example, 7 blocks give 378 bytes, so the third
                            // window holds only 18 recorded bytes and sets lastBlock.
                            for (int i = 0; i < 54; i++) {
                                recBuffer.addElement(new Byte(audioBuffer[i]));
                            }
                        }
                    }
                }
            }

            if (playing) {

                if (!paused) {

                    if (FunGetError(errorBuffer)) {
                        if (FunIsStopPlaying(playState)) {
                            applet.setJsTimer(playState);
                        }
                        playing = false;
                        paused = false;
                        applet.STOP_REC_PLAY();
                        errorMessage = new String(errorBuffer);
                        errorMessage = errorMessage.substring(0, errorMessage.indexOf(0));
                        applet.report(errorMessage);
                    } else if (FunIsStopPlaying(playState)) {
                        playing = false;
                        paused = false;
                        bufferOffset = 0;
                        lastBlock = false;
                        applet.setJsTimer(playState);
                        applet.STOP_REC_PLAY();
                    } else {
                        // copy the next block of the recorded buffer; running past its end marks the last block
                        int count = 0;
                        // When recBuffer ends exactly on a window, say 360 bytes at offset 360,
                        // count stays 0 and SetBuffer gets an empty block with lastBlock true.
                        for (int i = 0; i < 180; i++) {
                            if (bufferOffset + i < recBuffer.size()) {
                                audioBuffer[i] = (Byte) recBuffer.elementAt(bufferOffset + i);
                                count++;
                            } else {
                                lastBlock = true;
                            }
                        }
                        // The offset only advances when the native side accepted the block;
                        // otherwise the same window is copied and sent again on the next poll.
                        if (SetBuffer(audioBuffer, count, lastBlock) && playing) {
                            bufferOffset += 180;
                        }
                        if (FunGetTimePlaying(playTime)) {
                            applet.setStatus(AppletSettings.statusPlaying);
                            applet.setJsTimer(playTime);
                        }
                    }
                }
            }

            if (streaming) {

                if (paused) {
                    // continue skips straight to the next sleep, so a paused stream is neither
                    // sent data nor checked for errors.
                    continue;
                }

                if (FunGetError(errorBuffer)) {
                    if (FunIsStopPlaying(playState)) {
                        applet.setJsTimer(playState);
                    }
                    streaming = false;
                    paused = false;
                    lastBlock = false;
                    applet.STOP_REC_PLAY();
                    errorMessage = new String(errorBuffer);
                    errorMessage = errorMessage.substring(0, errorMessage.indexOf(0));
                    applet.report(errorMessage);
                    continue;
                }

                if (FunIsStopPlaying(playState)) {
                    streaming = false;
                    paused = false;
                    lastBlock = false;
                    applet.setJsTimer(playState);
                    applet.STOP_REC_PLAY();
                    continue;
                }

                // Buffering status is shown before the send; a successful send below replaces it
                // with the streaming status when a play time is available.
                if (FunGetIsBuffering()) {
                    applet.setStatus(AppletSettings.statusBuffering);
                }

                // A block is resent on each poll until SetBuffer returns true, and only then is
                // the next one read.
                if (SetBuffer(audioBuffer, bytesRead, lastBlock)) {
                    if (streaming) {
                        bytesRead = readBlock();
                        // a short block marks the last one
                        if (bytesRead == 180) {
                            lastBlock = false;
                        } else {
                            lastBlock = true;
                        }
                        if (FunGetTimePlaying(playTime)) {
                            applet.setStatus(AppletSettings.statusStreaming);
                            applet.setJsTimer(playTime);
                        }
                    }
                }

            }
        }
    }

    /**
     * Fills audioBuffer from the stream and gives the bytes read, fewer than 180 only at the end of
     * the stream or on a read error.
     */
    int readBlock() {
        int count = 0, n;
        try {
            // read may return fewer bytes than asked, so the loop keeps filling until 180 bytes or
            // a read returns 0 or -1; an exception ends the loop and the count so far is returned.
            while (count < 180 && (n = inputStream.read(audioBuffer, count, 180 - count)) > 0) {
                count += n;
            }
        } catch (Exception e) {
        }
        return count;
    }

    public boolean new16k() {
        synchronized (this) {
            // The native call runs under the object lock like the j* methods; its result is
            // returned through lastResult.
            lastResult = NewJavaClass4800();
        }
        return lastResult;
    }

    public boolean delete16k() {
        synchronized (this) {
            lastResult = DeleteJavaClass4800();
        }
        return lastResult;
    }

    /**
     * Gives the live Vector, so the caller sees later recording and clearing.
     */
    public Vector getRecBuffer() {
        return recBuffer;
    }

    public void emptyRecBuffer() {
        // Clearing together with resetting bufferOffset makes the next playback start from an
        // empty list at offset 0; System.gc only requests collection of the dropped Byte objects.
        recBuffer.removeAllElements();
        bufferOffset = 0;
        System.gc();
    }
}
