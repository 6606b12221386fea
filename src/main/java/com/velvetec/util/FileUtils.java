package com.velvetec.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Line files in the app's files directory (the transaction logs and their metadata).
 */
public class FileUtils {

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * @return true when the file exists; false without a context
     */
    public static boolean exists(Context context, String name) {
        return context != null && file(context, name).exists();
    }

    /**
     * Deletes the file.
     */
    public static synchronized boolean delete(Context context, String name) {
        return context != null && file(context, name).delete();
    }

    /**
     * Appends each entry as a line, creating the file if needed.
     */
    public static synchronized boolean append(Context context, String name, String[] lines) {
        try (Writer writer = new FileWriter(file(context, name), true)) {
            for (String line : lines) {
                writer.write(line == null ? "" : line);
                writer.write('\n');
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the lines of the file, or null when it can't be read
     */
    public static synchronized String[] readData(Context context, String name) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file(context, name)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            return null;
        }
        return lines.toArray(new String[0]);
    }

    /**
     * @return the file's last-modified time in ms, 0 when it doesn't exist
     */
    public static long lastModified(Context context, String name) {
        return file(context, name).lastModified();
    }

    /**
     * Replaces each line equal to oldValue with newValue.
     */
    public static synchronized boolean replace(Context context, String name, String oldValue, String newValue) {
        String[] lines = readData(context, name);
        if (lines == null) {
            return false;
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(oldValue)) {
                lines[i] = newValue;
            }
        }
        return file(context, name).delete() && append(context, name, lines);
    }
}
