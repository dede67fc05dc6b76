/*
 * Runs RPApplet against a loopback HTTP server that serves target/www and stores what is posted to
 * it. The applet reads audio from the file named by RP_AUDIO_IN and writes it to the file named by
 * RP_AUDIO_OUT. Everything printed on standard output is kept as the page's record of the scripts
 * the applet ran. Each test opens a fresh page through open or ready, calls the applet's public
 * methods, and polls with await, because downloads, recording, playback and uploads finish on
 * other threads. The input file is rewritten with the same seeded bytes before every test, so any
 * recording can be compared with a prefix of sound.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives RPApplet as the page does, with the stand-ins for the web server and the audio library. */
public class RPAppletTest {

    static File folder = new File("target/www");
    /**
     * Both environment variables must be set. A missing one yields null, and new File(null) throws
     * while the class is being initialised.
     */
    static File input = new File(System.getenv("RP_AUDIO_IN"));
    static File output = new File(System.getenv("RP_AUDIO_OUT"));
    /**
     * This is the same path as AppletSettings.dllFile, so deleting it forces the next page to
     * download the library.
     */
    static File library = new File(System.getProperty("java.io.tmpdir"), System.mapLibraryName("NativeAudio"));
    static ByteArrayOutputStream page = new ByteArrayOutputStream();
    /**
     * The seed 7 makes these 3000 bytes identical on every run.
     */
    static byte[] sound = new byte[3000];
    static HttpServer server;
    static String site;
    RPApplet applet;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port, and site is then built from the port actually
        // bound.
        server = WebServer.start(0, folder);
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        library.getParentFile().mkdirs();
        library.delete();
        new Random(7).nextBytes(sound);
        // Autoflush is on so that each printed script reaches page at once, which lets shown see
        // it while the applet is still running.
        System.setOut(new PrintStream(page, true));
    }

    @AfterClass
    public static void close() {
        server.stop(0);
    }

    @Before
    public void speak() throws Exception {
        // The input is rewritten before each test because inputThatCannotBeOpenedIsReported
        // deletes it.
        Files.write(input.toPath(), sound);
    }

    @After
    public void stop() {
        // Stopping keeps recording or playback from running into the next test. It is skipped when
        // the audio device was never set up, as happens after a parameter error.
        if (applet != null && applet.audio != null) applet.STOP_REC_PLAY();
    }

    /** Opens the page with its session and these <param>s, which replace those of the same name. */
    void open(String url, String... params) throws Exception {
        page.reset();
        // The defaults fill indices 0 to 3 and the extras are appended after them. AppletPage
        // stores the pairs in a map, so a later pair replaces an earlier one of the same name:
        // "maxtime=1" overrides "maxtime=60".
        String[] all = {"sessionid=s1", "sessionkey=KEY", "bgcolor=#102030", "maxtime=60"};
        all = Arrays.copyOf(all, all.length + params.length);
        System.arraycopy(params, 0, all, 4, params.length);
        applet = AppletPage.open(url, all);
    }

    void ready(String... params) throws Exception {
        open(site, params);
        // dllReady is set on the download thread only after the library has loaded and initDll has
        // returned.
        await(() -> applet.settings.dllReady);
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Each wait polls every 20 ms and fails with "timed out" after 8 seconds.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void shown(String message) throws Exception {
        // The match is a substring search of all output since the last page.reset.
        await(() -> page.toString().contains(message));
    }

    byte[] recorded() {
        Vector buffer = applet.audio.getRecBuffer();
        byte[] bytes = new byte[buffer.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (Byte) buffer.get(i);
        return bytes;
    }

    byte[] record(int millis) throws Exception {
        assertTrue(applet.RECORD());
        Thread.sleep(millis);
        applet.STOP_REC_PLAY();
        // The 200 ms pause lets the stop take effect before the buffer is read.
        Thread.sleep(200);
        return recorded();
    }

    static void assertStarts(byte[] prefix, File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertTrue(bytes.length >= prefix.length);
        assertArrayEquals(prefix, Arrays.copyOf(bytes, prefix.length));
    }

    @Test
    public void startDownloadsAndLoadsTheLibrary() throws Exception {
        library.delete();
        ready();
        shown(AppletSettings.statusReady);
        // The page's first line must be a number from 1 to 99, which is a download percentage that
        // DllDownloader reports only while the file is still incomplete. This proves the library
        // was downloaded rather than found.
        assertTrue(page.toString().matches("(?s)[1-9][0-9]?\n.*"));
        assertTrue(library.exists());
        // Closing the page releases the library
        applet.stop();
        applet.destroy();
        assertFalse(applet.RECORD());
    }

    @Test
    public void parameterErrorsAreReportedAndLeaveTheAppletIdle() throws Exception {
        String[][] cases = {
            {AppletSettings.labelNoSession, "sessionkey"},
            {AppletSettings.labelBadColor, "bgcolor=grey"},
            {AppletSettings.labelNoRecordingTime, "maxtime=0"},
            {AppletSettings.labelBadTimeLimit, "maxtime=ten"},
        };
        for (String[] error : cases) {
            // A bare name is the <param> left out
            if (error[1].indexOf('=') == -1) {
                page.reset();
                // The pairs are passed directly because open would add sessionkey back.
                applet = AppletPage.open(site, "sessionid=s1", "bgcolor=#102030", "maxtime=60");
            } else {
                open(site, error[1]);
            }
            shown(error[0]);
            // After any parameter error, audio stays null and RECORD refuses.
            assertNull(applet.audio);
            assertFalse(applet.RECORD());
        }
    }

    @Test
    public void localPageWithoutTheLibraryReportsTheFailedInstall() throws Exception {
        library.delete();
        // A file: URI makes the page local. With the library deleted, the install fails.
        open(new File("page.html").toURI().toString());
        shown(AppletSettings.labelInstallFailed);
        assertNull(applet.audio);
    }

    @Test
    public void recordKeepsTheInputFrameByFrame() throws Exception {
        ready();
        byte[] bytes = record(500);
        // Recording keeps whole frames of 54 bytes, and after 500 ms there are at least four of
        // them.
        assertTrue(bytes.length >= 4 * 54);
        assertEquals(0, bytes.length % 54);
        assertArrayEquals(Arrays.copyOf(sound, bytes.length), bytes);
        // Recording again over the buffer warns and keeps it; pressed again, it records anew
        assertTrue(applet.RECORD());
        shown(AppletSettings.labelOverwrite);
        assertArrayEquals(bytes, recorded());
        // The new take is again compared with the start of the input, so recording over the buffer
        // starts from the beginning.
        bytes = record(300);
        assertArrayEquals(Arrays.copyOf(sound, bytes.length), bytes);
    }

    @Test
    public void recordingStopsAtTheTimeLimit() throws Exception {
        ready("maxtime=1");
        assertTrue(applet.RECORD());
        await(() -> !applet.audio.recording);
        shown(AppletSettings.statusStopped);
        // A 1-second limit allows at most 12 frames, which is 648 bytes.
        assertTrue(recorded().length <= 12 * 54);
    }

    @Test
    public void inputThatCannotBeOpenedIsReported() throws Exception {
        ready();
        input.delete();
        assertTrue(applet.RECORD());
        shown(input.getPath());
        await(() -> !applet.audio.recording);
    }

    @Test
    public void pausedRecordingDoesNotGrow() throws Exception {
        ready();
        assertTrue(applet.RECORD());
        Thread.sleep(300);
        applet.PAUSE();
        Thread.sleep(200);
        // Sampling 200 ms after pausing lets the last frame land. The next 500 ms must then add
        // nothing, and resuming must add more.
        int paused = recorded().length;
        Thread.sleep(500);
        assertEquals(paused, recorded().length);
        applet.PAUSE();
        Thread.sleep(500);
        assertTrue(recorded().length > paused);
    }

    @Test
    public void playbackPlaysTheRecording() throws Exception {
        ready();
        assertFalse(applet.PLAYBACK());
        shown(AppletSettings.labelNothingToPlay);
        byte[] bytes = record(500);
        assertTrue(applet.PLAYBACK());
        await(() -> !applet.audio.playing);
        assertStarts(bytes, output);
    }

    @Test
    public void uploadStoresTheRecordingUnderTheKey() throws Exception {
        ready();
        assertFalse(applet.UPLOAD("take1"));
        shown(AppletSettings.labelNothingToUpload);
        byte[] bytes = record(300);
        // Each pair holds a refused name and the message it must produce.
        String[][] refused = {{"", AppletSettings.labelNoFileName}, {"take.1", AppletSettings.labelBadFileName}, {"KEYtake1", AppletSettings.labelBadFileName}};
        for (String[] name : refused) {
            page.reset();
            assertFalse(applet.UPLOAD(name[0]));
            shown(name[1]);
        }
        assertTrue(applet.UPLOAD("take1"));
        // The uploader is cleared once the upload has finished.
        await(() -> applet.uploader == null);
        // The stored name is the session folder, then the name, then the key.
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "s1/take1KEY").toPath()));
        // The server can't store over a folder
        new File(folder, "s1/take2KEY/x").mkdirs();
        assertTrue(applet.UPLOAD("take2"));
        // Copying over a directory that is not empty fails on the server, so the POST never gets a
        // 200.
        shown(AppletSettings.labelUploadFailed);
        assertNull(applet.uploader);
    }

    @Test
    public void webplayPlaysTheServedFile() throws Exception {
        ready();
        byte[] song = Arrays.copyOf(sound, 700);
        new File(folder, "s1").mkdirs();
        Files.write(new File(folder, "s1/song").toPath(), song);
        assertTrue(applet.WEBPLAY("song"));
        await(() -> applet.player == null);
        assertStarts(song, output);
        // A stream that comes in short reads plays to its end; one whose read fails ends
        assertTrue(applet.audio.jStreamPlay(new ByteArrayInputStream(song) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read is capped at 100 bytes.
                return super.read(b, off, Math.min(len, 100));
            }
        }));
        await(() -> !applet.audio.streaming);
        assertStarts(song, output);
        assertTrue(applet.audio.jStreamPlay(new InputStream() {
            // This stream gives 360 zero bytes and then throws.
            int left = 360;
            public int read() throws IOException {
                if (--left < 0) throw new IOException();
                return 0;
            }
        }));
        await(() -> !applet.audio.streaming);
        // A null name is refused with the play-failure message.
        assertFalse(applet.WEBPLAY(null));
        shown(AppletSettings.labelPlayFailed);
        page.reset();
        // A missing file gets a 404, so openStream throws and the player is released.
        applet.WEBPLAY("missing");
        shown(AppletSettings.labelPlayFailed);
        assertNull(applet.player);
    }

    @Test
    public void fileQueries() throws Exception {
        ready();
        File file = new File("target/five");
        Files.write(file.toPath(), new byte[5]);
        assertTrue(applet.isExistFile(file.getPath()));
        assertEquals(5, applet.getFileSize(file.getPath()));
        // A missing file reports false and size 0.
        assertFalse(applet.isExistFile("target/missing"));
        assertEquals(0, applet.getFileSize("target/missing"));
    }
}
