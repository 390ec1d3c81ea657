// Stands in for ftp4j's FTPFile, which no registry here serves.
package it.sauronsoftware.ftp4j;

/**
 * One entry of a remote listing: its name and whether it is a file or a folder.
 */
public class FTPFile {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;

    private final String name;
    private final int type;

    FTPFile(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return name + (type == TYPE_DIRECTORY ? "/" : "");
    }
}
