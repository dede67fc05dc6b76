import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;

/**
 * Installs the native audio library from the applet's code base on its own thread, then loads it
 * and makes the device ready.
 */
class DllDownloader implements Runnable {

    Thread thread;
    RPApplet applet;

    public DllDownloader(RPApplet applet) {
        this.applet = applet;
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        AppletSettings settings = applet.settings;
        File file = settings.dllFile;
        try {
            URLConnection connection = new URL(applet.getCodeBase(), file.getName()).openConnection();
            InputStream in = connection.getInputStream();
            int length = connection.getContentLength();
            FileLengthAction installed = new FileLengthAction(file);
            AccessController.doPrivileged(installed);
            // An installed file of the server's length is kept; a missing one has length 0
            if (installed.getValue() != length) {
                AccessController.doPrivileged(new FileDeleteAction(file));
                OutputStream out = new FileOutputStream(file);
                byte[] block = new byte[4096];
                int done = 0;
                for (int n; (n = in.read(block)) != -1; ) {
                    out.write(block, 0, n);
                    done += n;
                    if (done < length) applet.setJsDll(done * 100 / length);
                }
                out.close();
            }
            in.close();
            System.load(file.getPath());
            settings.dllReady = applet.initDll();
            applet.setJsDll(100);
        } catch (Throwable e) {
            settings.downloadFailed = true;
            applet.report(settings.labelInstallFailed);
        }
    }
}
