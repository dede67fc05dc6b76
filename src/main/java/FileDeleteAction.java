/*
 * Wraps a file deletion as a privileged action and keeps the outcome so it can be read after the
 * action runs.
 */
import java.io.File;
import java.security.PrivilegedAction;

class FileDeleteAction implements PrivilegedAction {

    public FileDeleteAction(File file) {
        this.file = file;
    }

    public Object run() {
        deleted = file.delete();
        return null;
    }

    /**
     * Stays false until run has deleted the file.
     */
    public boolean getValue() {
        return deleted;
    }

    private File file;
    private boolean deleted;
}
