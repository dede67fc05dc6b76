/*
 * Reads a file's length inside a privileged action and keeps it so it can be read afterwards.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileLengthAction implements PrivilegedAction {

    public FileLengthAction(File file) {
        this.file = file;
    }

    public Object run() {
        // The cast narrows the long length to an int; getValue returns 0 until this runs.
        length = (int)file.length();
        return null;
    }

    public int getValue() {
        return length;
    }

    private File file;
    private int length;
}
