/*
 * Posts stored log record files to GLogConfig URLs as JSON arrays over HTTP POST, and deletes each
 * file and its shared-preference entry through FileHelper once the server answers 200. An int type
 * picks the kind of record: 666 runtime, 1 error, 2 ANR. upload(type) checks the isUploading flag
 * and the network, lists the files that can be sent, and calls the private doUpload for each one,
 * which reads the file and tags every array element with a local_timestamp. The package-level
 * doUpload sends content it is given, and on failure starts a timer-driven series of retries.
 * Every upload path clears the shared isUploading flag in its finally block.
 */
package com.tellanix.glog;

import android.content.Context;
import android.util.Log;

import com.tellanix.glog.util.NetworkChecker;
import com.tellanix.glog.util.Utils;
import com.tellanix.util.GLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadManager {
    /**
     * Kept from the first getInstance call, and used for the app id, the record directories, the
     * network check and file removal.
     */
    private Context context;
    /**
     * Passed to setReadTimeout in every request: 1000 ms to wait for the response.
     */
    private static final int UPLOAD_READ_TIMEOUT = 1 * 1000;
    /**
     * Passed to setConnectTimeout in every request: 10000 ms.
     */
    private static final int UPLOAD_WRITE_TIMEOUT = 10 * 1000;
    /**
     * Set by upload before its loop, and cleared again in the finally block of every send method.
     */
    private boolean isUploading;

    /**
     * volatile so that the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile UploadManager instance;
    private final static Object lock = new Object();

    /**
     * Uploads a stored record file of the given type (666 runtime, 1 error, 2 ANR).
     */
    private void doUpload(int type, final String fileName) {
        HttpURLConnection connection = null;
        URL url;
        try {
            // Any type other than 1 or 2, including 666, posts to UPLOAD_URL. Types 1 and 2 append
            // the app id from the manifest metadata to their URL, so type 1 gives
            // UPLOAD_ERROR_URL_PREFIX followed by that id.
            switch (type) {
                case 666:
                    url = new URL(GLogConfig.UPLOAD_URL);
                    break;
                case 1:
                    url = new URL(GLogConfig.UPLOAD_ERROR_URL_PREFIX + Utils.getAppIdFromMetaData(context));
                    break;
                case 2:
                    url = new URL(GLogConfig.UPLOAD_URL_ANR + Utils.getAppIdFromMetaData(context));
                    break;
                default:
                    url = new URL(GLogConfig.UPLOAD_URL);
                    break;
            }

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_WRITE_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // A missing or unreadable file throws IOException here before anything is written, so
            // the catch below leaves it for a later upload.
            String reportContent = getReportContent(type, fileName);
            reportContent = writeLocalTime(reportContent);
            GLog.d("GLog", "reportContent: " + reportContent);
            OutputStream out = connection.getOutputStream();
            OutputStreamWriter outWrite = new OutputStreamWriter(out);
            outWrite.write(reportContent);
            outWrite.flush();
            outWrite.close();
            GLog.d("GLog", "upload returned:" + connection.getResponseCode());
            // Only exactly 200 counts as success. Any other code leaves the file in place, and
            // this path schedules no retry.
            if (connection.getResponseCode() == 200) {
                GLog.d("GLog", "upload success");
                FileHelper.removeRecordFilesAndClearSp(context, type, fileName);
            } else {
                GLog.w("GLog", "upload fail code :" + connection.getResponseCode() + "response message: " + connection.getResponseMessage());
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            // Connection and read failures are only printed, and the record file stays on disk.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            isUploading = false;
        }
    }

    /**
     * Uploads the given record content to the given url, retrying on failure.
     */
    void doUpload(final String urlStr, int type, final String fileName, final String content) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_WRITE_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            BufferedOutputStream outBuff = new BufferedOutputStream(out);
            // Wraps the content as an array, so content {"a":1} becomes [{"a":1}] before
            // writeLocalTime tags the element.
            String reportContent = "[" + content + "]";
            reportContent = writeLocalTime(reportContent);
            GLog.d("GLog", "uploadRecord: " + reportContent);
            // getBytes uses the platform default charset, which on Android is UTF-8 and matches
            // the declared Content-Type.
            outBuff.write(reportContent.getBytes());
            outBuff.flush();
            outBuff.close();
            GLog.d("GLog", "url: " + url + ", upload returned:" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                GLog.d("GLog", "upload success 200");
                // The file is removed when this first send succeeds, or when a retry does. The
                // retries send content wrapped in brackets again but never call writeLocalTime.
                FileHelper.removeRecordFilesAndClearSp(context, type, fileName);
            } else {
                GLog.d("GLog", "upload fail:" + connection.getResponseCode());
                doUploadRetry(urlStr, type, fileName, content);
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("GLog", e.getMessage() == null ? "exception message null" : e.getMessage());
            // MalformedURLException is an IOException, so a bad urlStr also starts the retry
            // timer, and each retry fails the same way.
            doUploadRetry(urlStr, type, fileName, content);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared even while retries are still pending on the timer thread.
            isUploading = false;
        }
    }

    /**
     * Single retry attempt; returns whether the server answered 200.
     */
    private boolean doUploadForRetry(final String urlStr, final String reportContent) {
        HttpURLConnection connection = null;
        // Starts true and becomes false only on a non-200 code or an IOException.
        boolean isSuccess = true;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(UPLOAD_WRITE_TIMEOUT);
            connection.setReadTimeout(UPLOAD_READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            BufferedOutputStream outBuff = new BufferedOutputStream(out);
            // Wraps the content the same way the first send does, but without calling
            // writeLocalTime.
            String content = "[" + reportContent + "]";
            GLog.d("GLog", "uploadRecord: " + content);
            outBuff.write(content.getBytes());
            outBuff.flush();
            outBuff.close();
            GLog.d("GLog", "upload returned:" + connection.getResponseCode());
            if (connection.getResponseCode() == 200) {
                GLog.d("GLog", "upload success 200");
            } else {
                GLog.w("GLog", "upload fail:" + connection.getResponseCode());
                isSuccess = false;
            }
            if (out != null) {
                // a failing close keeps the result already determined
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Retries run on the Timer thread and also clear the shared flag when they finish.
            isUploading = false;
        }
        return isSuccess;
    }

    /**
     * Retries on a fresh Timer per failure: the first attempt runs at once, then every 10 s. Only
     * i[0] values 0 to 5 attempt, so at most six sends, at 0, 10, 20, 30, 40 and 50 s, and the
     * tick at 60 s cancels the timer. A retry that succeeds removes the record file; the body gets
     * no local_timestamp.
     */
    private void doUploadRetry(final String urlStr, final int type, final String fileName, final String reportContent) {
        // java.util.Timer runs its tasks on its own background thread, so every failed send adds
        // one thread, which ends when cancel is called.
        final Timer timer = new Timer();
        // A one-element array serves as a counter the anonymous TimerTask can change, since it can
        // only capture effectively final locals.
        final int[] i = {0};
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (i[0] < 6) {
                    Log.e("GLog", "doUploadRetry start111: " + i[0]);
                    boolean isSuccess = doUploadForRetry(urlStr, reportContent);
                    if (isSuccess) {
                        Log.e("GLog", "doUploadRetry start222");
                        FileHelper.removeRecordFilesAndClearSp(context, type, fileName);
                        // Cancelling stops the remaining fixed-rate ticks once a send has
                        // succeeded.
                        timer.cancel();
                        return;
                    }
                } else {
                    timer.cancel();
                    return;
                }
                // Reached only after a failed attempt. For example, three failures raise the
                // counter to 3, and the fourth tick tries again.
                i[0]++;
            }
        }, 0L, 10000L);
    }

    private UploadManager(Context context) {
        this.context = context;
    }

    static UploadManager getInstance(Context context) {
        // Double-checked locking. The context given on any call after the first is ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UploadManager(context);
                }
            }
        }
        return instance;
    }

    void uploadErrorRecordsIfNeeded() {
        upload(1);
    }

    void uploadRecordsIfNeeded() {
        upload(666);
    }

    void uploadAnrRecordsIfNeeded() {
        upload(2);
    }

    private void upload(int type) {
        if (!isUploading && !NetworkChecker.isOffline(context)) {
            List<String> existsFile = FileHelper.getCanUploadExistsFile(context, type);
            // An empty list returns before the flag is set, so the next call is not blocked.
            if (existsFile.size() == 0) {
                return;
            }
            isUploading = true;
            for (String file : existsFile) {
                // Files are sent one after another on the calling thread. The first doUpload
                // clears isUploading in its finally block, so the flag stays set only until the
                // first file finishes.
                doUpload(type, file);
            }
        } else {
            Log.e("GLog", "UploadManager->upload isUploading|offline return");
        }
    }

    private String getReportContent(int type, String fileName) throws IOException {
        File file = null;
        // Picks the same record directory as the URL mapping in doUpload: 666 for records, 1 for
        // errors, 2 for ANR.
        switch (type) {
            case 666:
                file = new File(FileHelper.getRecordDir(context), fileName);
                break;
            case 1:
                file = new File(FileHelper.getErrorRecordDir(context), fileName);
                break;
            case 2:
                file = new File(FileHelper.getAnrRecordDir(context), fileName);
                break;
        }
        return writeWithoutFirstLineFistChar(file);
    }

    private String writeWithoutFirstLineFistChar(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String temp;
        StringBuilder builder = new StringBuilder();
        boolean firstLine = true;
        // Lines are joined with no separator. A file with the lines ,{"a":1} and ,{"b":2} gives
        // {"a":1},{"b":2}, and the method returns [{"a":1},{"b":2}].
        while ((temp = bufferedReader.readLine()) != null) {
            if (firstLine) {
                // ignore first char
                temp = temp.substring(1);
                firstLine = false;
            }
            builder.append(temp);
        }
        GLog.d("GLog", "-------------------------111");
        GLog.d("GLog", builder.toString());
        GLog.d("GLog", "-------------------------222");
        bufferedReader.close();
        is.close();
        return "[" + builder.toString() + "]";
    }

    private void write(OutputStreamWriter writer, File failedLogFile) throws IOException {
        FileInputStream is = new FileInputStream(failedLogFile);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        String temp;
        // Copies the file line by line into the writer, dropping the line breaks and leaving the
        // writer open.
        while ((temp = bufferedReader.readLine()) != null) {
            writer.write(temp);
        }
        bufferedReader.close();
        is.close();
    }

    /**
     * Adds "local_timestamp" to each array element. The value is a random UUID with hyphens
     * removed, 32 hex characters, not a clock reading. If any parsing fails the content is
     * returned unchanged, and posted as it is.
     */
    private String writeLocalTime(String reportContent) {
        JSONArray jsonArray = null;
        try {
            // Content that does not parse as an array throws here, and the catch returns it
            // untouched.
            JSONArray rootArray = new JSONArray(reportContent);
            jsonArray = new JSONArray();

            for (int i = 0; i < rootArray.length(); ++i) {
                // Each element is turned back into text and parsed again. An element that is not
                // an object, such as a number, throws, and the whole input is then returned
                // without any tags.
                JSONObject j = new JSONObject(rootArray.get(i).toString());
                String str = UUID.randomUUID().toString();
                j.put("local_timestamp", str.replace("-", ""));
                jsonArray.put(j);
            }

            // The new array is printed in compact form without whitespace, so its text can differ
            // from the input beyond the added keys.
            return jsonArray.toString();
        } catch (Exception e) {
            return reportContent;
        }
    }
}
