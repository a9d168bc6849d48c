/*
 * Keeps each GLog record in its own file under the app's files directory, one folder per record
 * type, and uses a private SharedPreferences file as the list of files that are completely
 * written. writeRecord creates and then marks a file, getCanUploadExistsFile returns only marked
 * files of a type, and removeRecordFilesAndClearSp drops both the file and its mark once it is
 * handled.
 */
package com.tellanix.glog;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Record files, one directory per type (666 runtime, 1 error, 2 ANR). Each file holds ",{...}"
 * lines; a file may be uploaded once its SharedPreferences entry marks it as completely written.
 */
public class FileHelper {
    private static final String SP_NAME = "glog_record_files";

    public static File getRecordDir(Context context) {
        return getDir(context, "record");
    }

    public static File getErrorRecordDir(Context context) {
        return getDir(context, "error");
    }

    public static File getAnrRecordDir(Context context) {
        return getDir(context, "anr");
    }

    /**
     * mkdirs makes the folder on first use, so later writes and listings find it; its result is
     * ignored when the folder already exists.
     */
    private static File getDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "glog/" + name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Every type other than 1 and 2, including the 666 GLog uses for events, falls through to the
     * runtime record folder.
     */
    private static File getDir(Context context, int type) {
        switch (type) {
            case 1:
                return getErrorRecordDir(context);
            case 2:
                return getAnrRecordDir(context);
            default:
                return getRecordDir(context);
        }
    }

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes the record into a new file of the type and returns the file's name.
     */
    static String writeRecord(Context context, int type, String record) throws IOException {
        // The millisecond prefix makes the names sort by creation time while the count keeps its
        // digit length, and the random UUID keeps two files made in the same millisecond apart.
        String fileName = System.currentTimeMillis() + "_" + UUID.randomUUID();
        FileWriter writer = new FileWriter(new File(getDir(context, type), fileName));
        writer.write("," + record + "\n");
        writer.close();
        // The mark is stored only after the writer closes, so a write that throws leaves a file
        // without a mark, which the upload listing then skips.
        getSp(context).edit().putInt(fileName, type).commit();
        return fileName;
    }

    /**
     * The completely written files of the type, oldest first.
     */
    public static List<String> getCanUploadExistsFile(Context context, int type) {
        List<String> files = new ArrayList<>();
        String[] names = getDir(context, type).list();
        if (names == null) {
            return files;
        }
        // Sorting the names sorts by their millisecond prefix, which gives the oldest first.
        Arrays.sort(names);
        SharedPreferences sp = getSp(context);
        for (String name : names) {
            // The -1 default skips files with no mark, and so do marks holding a different type.
            if (sp.getInt(name, -1) == type) {
                files.add(name);
            }
        }
        return files;
    }

    public static void removeRecordFilesAndClearSp(Context context, int type, String fileName) {
        new File(getDir(context, type), fileName).delete();
        getSp(context).edit().remove(fileName).commit();
    }
}
