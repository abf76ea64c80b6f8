/*
 * Restores the attendee database from a gzip archive saved in the app's files directory, copying
 * the decompressed bytes in 1 KB chunks.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.GZIPInputStream;

public final class DatabaseUnzipper {
    /**
     * Static, so every call reuses the same 1 KB array as its copy buffer.
     */
    static byte[] buffer = new byte[1024];

    /**
     * Decompresses the gzip file `entry` from the files dir over CSAttendeeList.db in private
     * storage. A failure is logged and deletes what was written, so the caller finds no database.
     */
    public static void unzipDatabase(String entry) {
        Log.e("DownloadUtil", "------------------UNZIP------------------entry" + entry);
        try {
            File zipFile = new File(AttendeeApp.getAppContext().getFilesDir(), entry);
            // Try-with-resources closes all three streams, flushing the output, before either the
            // completion log or the cleanup in the catch runs.
            try (FileInputStream fileInputStreamin = new FileInputStream(zipFile.getAbsolutePath());
                 GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStreamin);
                 FileOutputStream out = AttendeeApp.getAppContext().openFileOutput("CSAttendeeList.db", Context.MODE_PRIVATE)) {
                int len;
                // read returns -1 at end of stream, which ends the loop; a zero-length read would
                // end it as well.
                while ((len = gzipInputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            Log.e("DownloadUtil", "------------------UNZIP------------------completed");
        } catch (Exception e) {
            Log.e("DownloadUtil", "------------------UNZIP------------------entry" + e.getMessage());
            System.out.println(e);
            AttendeeApp.getAppContext().deleteFile("CSAttendeeList.db");
        }
    }
}
