/*
 * Stores exception reports as files in a private app directory while offline and uploads them
 * later. The constructor collects the files already in that directory. sendPendingReports posts
 * each of them on its own thread to the SDK log endpoint and deletes it afterwards, whether or not
 * the post succeeded. saveStackTrace builds a pipe-separated key:value string of device, SDK,
 * campaign and exception details, URL-encodes it, and writes it to a file named after the current
 * millisecond time. Both methods do nothing when the manager has no init info or the error report
 * mode is 1.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class StackTraceReporter {
    private static final String                  LOG_TAG = "ExceptionReporter";
    private static       StackTraceReporter      instance;
    private              Context                 context;
    /**
     * Filled only by the constructor, so files saved later by this instance are not in the list.
     */
    private              ArrayList<File>         pendingFiles;

    private StackTraceReporter(Context context) {
        this.context = context;
        pendingFiles = new ArrayList<>();

        if (context != null) {
            File       reportsDir = getReportsDir();
            if (reportsDir != null && reportsDir.exists() && reportsDir.listFiles() != null) {
                for (File pendingFile : reportsDir.listFiles()) {
                    pendingFiles.add(pendingFile);
                }
            }
        }
    }

    private int callerLineNumber(StackTraceElement[] stack) {
        // Takes the element at index 2 of the given stack, and returns -1 when the stack is null.
        return (stack != null && stack[2] != null) ? stack[2].getLineNumber() : -1;
    }

    private File getReportsDir() {
        return (context != null) ? context.getDir(FileManager.StorageDirectory.vc_reports.toString(), Context.MODE_PRIVATE) : null;
    }

    private void deleteFile(File f) {
        if (f.exists()) {
            if (!f.delete()) {
                Logger.log(false, "VC_STACKTRACE", "Error removing stacktrace file " + f.getName() + ".", Logger.LogLevel.LOG_ERROR);
            }
        }
    }

    /**
     * Not synchronized. The context is used only on the first call, and later contexts are
     * ignored.
     */
    public static StackTraceReporter getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new StackTraceReporter(context);
            return instance;
        }
    }

    private String callerMethodName(StackTraceElement[] stack) {
        return (stack != null && stack[2] != null) ? stack[2].getMethodName() : "unknown";
    }

    private void uploadReport(final File f) {
        if (f == null) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String message;
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {
                        // One line holds the whole report, because URL encoding turns the newlines
                        // of the stack trace into %0A.
                        message = br.readLine();
                    }

                    // An empty file is deleted without sending any request.
                    if (message == null) {
                        deleteFile(f);
                        return;
                    }

                    URL url = new URL(ApiUrls.resolve(ApiUrls.SDK_LOG_URL));

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    // A chunk length of 0 selects the default chunk size.
                    connection.setChunkedStreamingMode(0);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "text/plain");
                    connection.getOutputStream().write(message.getBytes("UTF-8"));
                    // Reading the response code makes the request complete before the log line is
                    // written.
                    Logger.log(false, LOG_TAG, connection.getResponseCode() + " - " + f.toString(), Logger.LogLevel.LOG_DEV);
                } catch (Exception e) {
                    // An analytics error is sent only when the tracking key and user id are both
                    // present.
                    if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null) {
                        AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "2000 : WS error", LOG_TAG + " - " + ApiUrls.SDK_LOG_URL + " - " + ((BridaNoManagerBase.getInstance().currentCampaign != null) ? BridaNoManagerBase.getInstance().currentCampaign.toString() : "null") + " - ", BridaNoManagerBase.getInstance().getUserInfo().getUserId());
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Runs on success and on failure alike, so a failed upload is not retried.
                    deleteFile(f);
                }
            }
        }).start();

    }

    public void sendPendingReports() {
        if (BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getInitInfo() == null || BridaNoManagerBase.getInstance().getInitInfo().getErrorReportMode() == 1)
            return;

        if (pendingFiles.size() == 0) {
            Logger.log(false, "Stacktraces", "No stacktraces to send", Logger.LogLevel.LOG_INFO);
            return;
        }
        // Without a network connection the files stay on disk for a later call.
        if (context != null && SdkUtils.isNetworkAvailable(context)) {
            for (File f : pendingFiles) {
                uploadReport(f);
            }
        }
    }

    public boolean saveStackTrace(Exception e, StackTraceElement[] stack, Campaign currentCampaign) {
        if (BridaNoManagerBase.getInstance() == null || BridaNoManagerBase.getInstance().getInitInfo() == null || BridaNoManagerBase.getInstance().getInitInfo().getErrorReportMode() == 1)
            return false;

        // Reports are only stored while the device is offline
        if (BridaNoManagerBase.getInstance().config == null || SdkUtils.isNetworkAvailable(BridaNoManagerBase.getInstance().getContext()))
            return false;

        int caller_line = callerLineNumber(stack);
        String caller_method = callerMethodName(stack);
        String requestStringParams = "gl_os:Android|",
                encodedParameters = "";
        BridaNoManagerBase sdk = BridaNoManagerBase.getInstance();
        if (sdk != null) {
            // Values are joined as they are, so a '|' or ':' inside a value is not escaped.
            requestStringParams += "gl_uuid:" + sdk.getInitInfo().getUuid() + "|" +
                    "gl_lmt:" + (sdk.getInitInfo().isLimitAdTracking() ? "1" : "0") + "|" +
                    "gl_locale:" + Locale.getDefault().toString() + "|" +
                    "gl_language:" + Locale.getDefault().getLanguage() + "|" +
                    "gl_date:" + SdkUtils.formatDate(Locale.ENGLISH) + "|" +
                    "gl_device_version:" + Build.VERSION.SDK_INT + "|" +
                    "gl_device_model:" + Build.MODEL + "|";
            if (context != null) {
                // Any orientation that is not portrait, including undefined, is reported as
                // landscape.
                requestStringParams += "gl_device_orientation:" + (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape") + "|";
            } else {
                requestStringParams += "gl_device_orientation:Unknown|";
            }
            requestStringParams += "gl_device_connectivity:" + sdk.getNetworkType() + "|" +
                    "vc_version:" + ManagerConfig.SDK_VERSION + "|" +
                    "vc_app_name:" + (sdk.getUserInfo() != null ? sdk.getUserInfo().getUserId() : null) + "|" +
                    "vc_app_code:" + sdk.getGameId() + "|";
        }

        if (currentCampaign != null)
            requestStringParams += "vc_app_placement:" + currentCampaign.getPlacement() + "|vc_campaign:" + currentCampaign.toString() + "|";
        else
            requestStringParams += "vc_app_placement:Unknown|vc_campaign:Unknown|";

        requestStringParams += "e_method:" + caller_method + "|" +
                "e_line:" + caller_line + "|" +
                "e_name:" + e.getClass().getName() + "|" +
                "e_reason:" + e.getMessage() + "|" +
                "e_stacktrace:" + Log.getStackTraceString(e);

        try {
            // Encodes the whole string, so '|' becomes %7C, ':' becomes %3A and spaces become '+'.
            encodedParameters = URLEncoder.encode(requestStringParams, "utf-8");
        } catch (Exception ex) {
            if (BridaNoManagerBase.getInstance() != null && BridaNoManagerBase.getInstance().getInitInfo() != null && BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey() != null && BridaNoManagerBase.getInstance().getUserInfo() != null && BridaNoManagerBase.getInstance().getUserInfo().getUserId() != null) {
                AnalyticsTracker.track(AnalyticsTracker.HitType.ERROR, AnalyticsTracker.MessageLevel.Error, BridaNoManagerBase.getInstance().getInitInfo().getTrackingKey(), "2000 : WS error", LOG_TAG + " - " + ApiUrls.SDK_LOG_URL + " - " + BridaNoManagerBase.getInstance().currentCampaign.toString(), BridaNoManagerBase.getInstance().getUserInfo().getUserId());
            }
            return false;
        }

        Date    date     = new Date();
        String  fileName = String.valueOf(date.getTime());
        // Example: time 1234567890123 gives the file 1234567890123f.txt. A second report in the
        // same millisecond finds the file already there, so createNewFile returns false and
        // nothing is written.
        File    lStacktraceFile = new File(getReportsDir(), fileName + "f.txt");
        boolean isCreated;
        try {
            if ((isCreated = lStacktraceFile.createNewFile())) {
                try (FileOutputStream fos = new FileOutputStream(lStacktraceFile);
                     OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
                    osw.append(encodedParameters);
                }
            }
            // Returns true only when this call created the file and the write did not throw.
            return isCreated;
        } catch (Exception ex) {
            Logger.log(false, LOG_TAG, "Exception - " + Log.getStackTraceString(ex), Logger.LogLevel.LOG_DEV);
            // A report that could not be written is not kept.
            deleteFile(lStacktraceFile);
            return false;
        }
    }
}
