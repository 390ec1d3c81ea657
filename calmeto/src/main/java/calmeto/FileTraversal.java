package calmeto;

import java.io.File;

/**
 * Walks a folder tree and calls onFile for each file in it.
 */
public abstract class FileTraversal {

    public void traverse(final File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            // list fails on an unreadable folder; there is nothing in it to hand on
            if (children != null) {
                for (File child : children) {
                    traverse(child);
                }
            }
        } else if (f.isFile()) {
            onFile(f);
        }
    }

    public abstract void onFile(final File f);
}
