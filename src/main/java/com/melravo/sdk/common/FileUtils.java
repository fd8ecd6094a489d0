/*
 * File helpers built on java.io for deleting, making directories, checking existence, renaming,
 * and reading or writing whole files as UTF-8 text. @SneakyThrows lets IOException escape methods
 * that do not declare it, so callers such as CacheInfo.load catch Exception and test for
 * IOException. readFile sizes its buffer from the file channel when none is given, and treats an
 * empty file as an IOException.
 */
package com.melravo.sdk.common;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import lombok.SneakyThrows;

public class FileUtils {

    public static boolean deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            // Returns false, and removes nothing, when the path is missing or names a directory.
            return file.exists() && file.isFile() && file.delete();
        } else {
            return false;
        }
    }

    public static void deleteFiles(String... filePaths) {
        for (String filePath : filePaths) {
            // Each delete's result is ignored, so a file that cannot be removed does not stop the
            // rest.
            deleteFile(filePath);
        }
    }

    public static boolean makeDirectory(String destinationPath, boolean withParents) {
        final File file = new File(destinationPath);
        return withParents ? file.mkdirs() : file.mkdir();
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    @SneakyThrows
    public static void renameFile(File from, File to) {
        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException carrying both paths.
        if (!from.renameTo(to)) {
            throw new IOException("Rename: " + from.getAbsolutePath() + " to: " + to.getAbsolutePath() + " failed.");
        }
    }

    /**
     * Reads file to string.
     */
    public static String readFileToString(String path) {
        // A null buffer makes readFile allocate one as large as the file.
        return FileUtils.readFile(path, null);
    }

    /**
     * Writes string data into a file.
     */
    @SneakyThrows
    public static void writeFile(String path, String data) {
        // FileOutputStream creates the file or truncates an existing one, so the old content is
        // replaced rather than appended to.
        FileOutputStream out = new FileOutputStream(path);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        try {
            writer.write(data);
        } finally {
            // Closing the writer flushes the buffered text and closes the underlying stream, even
            // when write throws.
            writer.close();
        }
    }

    /**
     * Reads file to string.
     */
    @SneakyThrows
    public static String readFile(String path, @Nullable byte[] buffer) {
        File file = new File(path);
        FileInputStream in = new FileInputStream(file);
        try {
            if (buffer == null) {
                // With a buffer the size of the whole file, readStream usually finishes after one
                // full read plus the read that returns -1.
                int size = (int) in.getChannel().size();
                // An empty file raises IOException, which CacheInfo.load treats like an unreadable
                // file and resets its state.
                if (size == 0) {
                    throw new IOException("Zero size file: " + file.getAbsolutePath());
                }
                buffer = new byte[size];
            }
            return FileUtils.readStreamToString(in, buffer);
        } finally {
            in.close();
        }
    }

    /**
     * Reads a stream fully into a UTF-8 string.
     */
    @SneakyThrows
    public static String readStreamToString(InputStream in, byte[] buffer) {
        // Bytes are decoded only after the whole stream is collected, so a multi-byte UTF-8
        // character split across two reads still decodes correctly.
        return new String(readStream(in, buffer), "UTF-8");
    }

    /**
     * Reads a stream fully into a byte array.
     */
    @SneakyThrows
    public static byte[] readStream(InputStream in, byte[] buffer) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            while (true) {
                // Each chunk of up to buffer.length bytes is copied out before the next read
                // reuses the buffer. The loop ends only at end of stream (-1).
                int count = in.read(buffer, 0, buffer.length);
                if (count == -1) {
                    break;
                }
                stream.write(buffer, 0, count);
            }
            stream.flush();
            return stream.toByteArray();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Joins with exactly one separator when at most one is present at the seam. For example,
     * ("/a/", "/b") and ("/a", "b") both give "/a/b". Only one leading separator is stripped from
     * child.
     */
    public static String joinPath(String parent, String child) {
        StringBuilder sb = new StringBuilder(parent);
        if (!parent.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        if (child.startsWith(File.separator)) {
            child = child.substring(1);
        }
        return sb.append(child).toString();
    }
}
