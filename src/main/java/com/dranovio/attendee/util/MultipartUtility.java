/*
 * Sends files to a URL as a multipart/form-data POST over one HttpURLConnection and returns the
 * response body as lines. The constructor opens the connection and its output stream at once.
 * addFilePart() may then be called any number of times; it writes part headers through a
 * PrintWriter and file bytes straight to the same stream. readResponse() must come last, since it
 * writes the closing boundary, closes the writer and reads the reply.
 */
package com.dranovio.attendee.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public final class MultipartUtility {
    private final String boundary;
    private HttpURLConnection connection;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL,
                            String charset) throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        // getOutputStream connects, so the request properties above must be set before it; setting
        // them afterwards throws IllegalStateException.
        outputStream = connection.getOutputStream();
        Log.d("MultipartUtility", "Sending DATA to : " + requestURL);
        // Auto-flush applies only to println, printf and format, so the append calls below are
        // followed by explicit flush() calls.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

    }

    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        // Each part opens with "--" plus the boundary on its own CRLF-ended line; for example,
        // boundary "===123===" gives the line "--===123===".
        writer.append("--" + boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\"")
                .append("\r\n");

        writer.append(
                "Content-Type: "
                        + URLConnection
                        .guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary")
                .append("\r\n");
        writer.append("\r\n");
        // Flushing the writer before the raw bytes keeps the headers ahead of the file content,
        // since both go to the same outputStream.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // This CRLF ends the file data before the next boundary line.
        writer.append("\r\n");
        Log.d("MultipartUtility", "Writing DATA : " + writer);
        writer.flush();
    }

    /**
     * Call this once, after all parts have been added; it closes the writer, so no part can be
     * added afterwards.
     */
    public List<String> readResponse() throws IOException {
        List<String> response = new ArrayList<String>();

        writer.append("\r\n").flush();
        // The boundary followed by "--" marks the end of the body.
        writer.append("--" + boundary + "--").append("\r\n");
        writer.close();

        Log.e("MultipartUtility", "Start running Webservice");
        // checks server's status code first
        int status = connection.getResponseCode();
        // Only 200 counts as success; any other status, including other 2xx codes, throws an
        // IOException that carries the status.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Empty lines are dropped, so the list holds only non-empty lines.
                if(!TextUtils.isEmpty(line)){
                    response.add(line);
                }
            }
            reader.close();
            connection.disconnect();
            Log.e("MultipartUtility", "Success running Webservice");
        } else {
            Log.e("MultipartUtility", "Error running Webservice");
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response;
    }
}
