/*
 * Recursive file-tree helpers: one copies a tree into another place, the other removes a tree
 * bottom-up.
 */
package com.jalnerex.androidcoresdk;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    /**
     * Copies the whole tree under source into destination, replacing files that are already there.
     */
    public static void copyDirectory(File source, File destination) throws IOException {
        // A directory is recreated at the destination and its entries are copied one by one
        // through the same method, so nesting of any depth is followed; a plain file goes straight
        // to Files.copy.
        if (source.isDirectory()) {
            if (!destination.exists() && !destination.mkdirs()) {
                throw new IOException("Could not create " + destination);
            }
            String[] children = source.list();
            for (String child : children) {
                copyDirectory(new File(source, child), new File(destination, child));
            }
        } else {
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void deleteDirectory(File directory) {
        // listFiles gives null for a plain file, which ends the recursion at the leaves.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        // Runs after the children are gone because File.delete removes a directory only when it is
        // empty.
        directory.delete();
    }
}
