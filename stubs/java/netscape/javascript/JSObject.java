// Stand-in for the browser's bridge to the page: the page's window runs a script by printing it on
// standard output.
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println(script);
        return null;
    }
}
