// Stand-in for the unserved library simple-storage (com.sromku.simple.storage): written from this app's calls.
package com.sromku.simple.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Directories and files under one root directory; directory names may hold sub-paths ("a/b").
 */
public class Storage {
    private final File root;

    Storage(File root) {
        this.root = root;
    }

    public boolean isDirectoryExists(String directoryName) {
        return new File(root, directoryName).isDirectory();
    }

    public boolean createDirectory(String directoryName) {
        return new File(root, directoryName).mkdirs();
    }

    public File getFile(String directoryName, String fileName) {
        return new File(new File(root, directoryName), fileName);
    }

    /**
     * Returns the file's bytes, or null when it cannot be read.
     */
    public byte[] readFile(String directoryName, String fileName) {
        File file = getFile(directoryName, fileName);
        byte[] content = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < content.length) {
                int count = in.read(content, read, content.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return content;
        } catch (IOException e) {
            return null;
        }
    }

    public void createFile(String directoryName, String fileName, byte[] content) throws IOException {
        try (OutputStream out = new FileOutputStream(getFile(directoryName, fileName))) {
            out.write(content);
        }
    }

    public void copy(File file, String directoryName, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(getFile(directoryName, fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Renames the file into place, or copies and deletes it when the rename fails (another file system).
     */
    public void move(File file, String directoryName, String fileName) throws IOException {
        if (!file.renameTo(getFile(directoryName, fileName))) {
            copy(file, directoryName, fileName);
            file.delete();
        }
    }
}
