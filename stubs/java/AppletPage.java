// Stand-in for the browser and the web page: `AppletPage PAGE-URL [name=value ...]` hosts RPApplet
// with the page's address as its document and code base and the pairs as its <param>s, then calls
// the applet's public methods as the page's scripts would, a line `METHOD [argument]` each on
// standard input. What the applet asks the page to run shows through the JSObject stand-in.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppletPage implements AppletStub {

    URL page;
    Map<String, String> params = new HashMap<>();

    public static RPApplet open(String page, String... pairs) throws MalformedURLException {
        AppletPage stub = new AppletPage();
        stub.page = new URL(page);
        for (String pair : pairs) {
            int equals = pair.indexOf('=');
            stub.params.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        RPApplet applet = new RPApplet();
        applet.setStub(stub);
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws Exception {
        RPApplet applet = open(args[0], Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 2);
            for (Method method : RPApplet.class.getMethods()) {
                if (!method.getName().equals(words[0])) continue;
                // A one-argument method called without one gets null, as from a page script
                Object[] arguments = method.getParameterCount() == 0 ? new Object[0]
                        : new Object[] {words.length > 1 ? words[1] : null};
                try {
                    Object answer = method.invoke(applet, arguments);
                    if (method.getReturnType() != void.class) System.out.println(answer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        applet.stop();
        applet.destroy();
        System.exit(0);
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
