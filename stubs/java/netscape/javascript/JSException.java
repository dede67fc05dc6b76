// Stand-in for the browser's error from a page script.
package netscape.javascript;

public class JSException extends RuntimeException {
}
