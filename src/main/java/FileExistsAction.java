/*
 * Checks whether a file exists inside a privileged action and keeps the answer so it can be read
 * afterwards.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileExistsAction implements PrivilegedAction {

    public FileExistsAction(File file) {
        this.file = file;
    }

    public Object run() {
        exists = file.exists();
        return null;
    }

    /**
     * Stays false until run has been called.
     */
    public boolean getValue() {
        return exists;
    }

    private File file;
    private boolean exists;
}
