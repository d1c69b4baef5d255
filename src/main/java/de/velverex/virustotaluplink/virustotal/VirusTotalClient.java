/*
 * Sends the service's three multipart form POST calls with OkHttp and maps their JSON answers with
 * Gson. Each public *Async method starts a new thread that runs the matching blocking method,
 * turns any exception into an error code, and posts either the result or the code to mHandler, so
 * callbacks run on the main looper. Uploading streams the cache copy written by
 * FileUtils.saveToTmp, so that copy must exist first. Rescan and report look a file up by its md5,
 * so that field must already be set. checkAndThrowExceptions checks every response before any
 * parsing.
 */
package de.velverex.virustotaluplink.virustotal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;

import de.velverex.virustotaluplink.utils.FileUtils;
import de.velverex.virustotaluplink.virustotal.exceptions.ApiForbiddenException;
import de.velverex.virustotaluplink.virustotal.exceptions.ApiLimitExceededException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class VirusTotalClient
{


    /**
     * onProgress may arrive many times, before exactly one call to onComplete or onError.
     */
    public interface UploadCallbacks
    {
        public void onProgress(int percent);

        public void onComplete(FileQueuedReport report);

        public void onError(int errorcode);
    }

    public interface RescanCallbacks
    {
        public void onQueued(FileQueuedReport report);

        public void onError(int errorcode);
    }

    public interface ReportCallbacks
    {
        public void onReceived(VirusTotalScanReport report);

        public void onError(int errorcode);
    }

    /**
     * Bound to the main looper, so every Runnable posted here, including progress updates, runs on
     * the UI thread.
     */
    private Handler mHandler;
    private OkHttpClient httpClient;
    private Gson gson;

    public VirusTotalClient()
    {
        // Each client owns one OkHttpClient and one Gson, shared by all its calls and threads.
        mHandler = new Handler(Looper.getMainLooper());
        httpClient = new OkHttpClient();
        gson = new Gson();
    }


    /**
     * No thread pool is used: every call starts its own thread, so parallel uploads run
     * concurrently.
     */
    public void uploadFileAsync(final Context ctx, final VirusTotalFile file, final UploadCallbacks callbacks)
    {
        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                final FileQueuedReport resp;
                try {
                    resp = upload(ctx, file, callbacks);
                } catch (Exception e) {
                    // Anything other than the two API exceptions, including a JSON parse failure
                    // from Gson, is reported as ERRORCODE_IOERROR.
                    int errorCode = VirusTotal.ERRORCODE_IOERROR;
                    if (e instanceof ApiLimitExceededException)
                        errorCode = VirusTotal.ERRORCODE_APILIMIT_EXCEEDED;
                    if (e instanceof ApiForbiddenException)
                        errorCode = VirusTotal.ERRORCODE_API_FORBIDDEN;
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final int cbErrorCode = errorCode;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onError(cbErrorCode);
                        }
                    });
                    // Returning here keeps onComplete from being posted after onError.
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onComplete(resp);
                    }
                });
            }
        });
        network.start();
    }

    /**
     * Same thread and error mapping as uploadFileAsync, but it calls rescan and delivers onQueued.
     */
    public void rescanAsync(final VirusTotalFile file, final RescanCallbacks callbacks)
    {

        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                final FileQueuedReport resp;
                try {
                    resp = rescan(file);
                } catch (Exception e) {
                    int errorCode = VirusTotal.ERRORCODE_IOERROR;
                    if (e instanceof ApiLimitExceededException)
                        errorCode = VirusTotal.ERRORCODE_APILIMIT_EXCEEDED;
                    if (e instanceof ApiForbiddenException)
                        errorCode = VirusTotal.ERRORCODE_API_FORBIDDEN;
                    final int cbErrorCode = errorCode;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onError(cbErrorCode);
                        }
                    });
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onQueued(resp);
                    }
                });
            }
        });
        network.start();
    }

    /**
     * Same pattern again for the report lookup, delivering onReceived.
     */
    public void getReportAsync(final VirusTotalFile file, final ReportCallbacks callbacks)
    {
        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                final VirusTotalScanReport resp;
                try {
                    resp = getReport(file);
                } catch (Exception e) {
                    int errorCode = VirusTotal.ERRORCODE_IOERROR;
                    if (e instanceof ApiLimitExceededException)
                        errorCode = VirusTotal.ERRORCODE_APILIMIT_EXCEEDED;
                    if (e instanceof ApiForbiddenException)
                        errorCode = VirusTotal.ERRORCODE_API_FORBIDDEN;
                    final int cbErrorCode = errorCode;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onError(cbErrorCode);
                        }
                    });
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onReceived(resp);
                    }
                });
            }
        });
        network.start();
    }

    /**
     * uploads the file to VirusTotal
     *
     * @param ctx       - use getApplicationContext()
     * @param file      - the file object to upload
     * @param callbacks - the interface to communicate with main thread
     * @return - a FileQueuedReport instance; I/O and API errors are thrown
     */
    private FileQueuedReport upload(Context ctx, VirusTotalFile file, final UploadCallbacks callbacks) throws IOException, ApiLimitExceededException, ApiForbiddenException
    {
        // The form carries the API key and the file part. The file part's body streams the cache
        // copy and reports progress as OkHttp writes it.
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("apikey", VirusTotal.API_KEY)
                .addFormDataPart("file", file.name, createTrackableRequestBody(ctx, file, callbacks))
                .build();

        // execute blocks this worker thread until the whole upload is sent and the answer arrives.
        Response response = httpClient.newCall(getRequest(VirusTotal.URL_UPLOAD, body)).execute();
        checkAndThrowExceptions(response);
        // The body is read as a string only after the status check has passed.
        return gson.fromJson(response.body().string(), FileQueuedReport.class);
    }

    /**
     * rescans an already uploaded file
     * @param file the file object to rescan
     * @return a FileQueuedReport instance; I/O and API errors are thrown
     */
    private FileQueuedReport rescan(VirusTotalFile file) throws IOException, ApiLimitExceededException, ApiForbiddenException
    {
        // The resource field is the md5 stored on the file, so an earlier hash calculation or
        // report must have filled it.
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("apikey", VirusTotal.API_KEY)
                .addFormDataPart("resource", file.md5)
                .build();

        Response response = httpClient.newCall(getRequest(VirusTotal.URL_RESCAN, body)).execute();
        checkAndThrowExceptions(response);
        return gson.fromJson(response.body().string(), FileQueuedReport.class);
    }

    /**
     * checks, if the file was already scanned by VirusTotal and returns the results
     * @param file - the file to check
     * @return - the scan report; I/O and API errors are thrown
     */
    private VirusTotalScanReport getReport(VirusTotalFile file) throws IOException, ApiLimitExceededException, ApiForbiddenException
    {
        // Same form as rescan, sent to the report endpoint; Gson maps the answer to
        // VirusTotalScanReport instead.
        RequestBody body = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("apikey", VirusTotal.API_KEY)
                .addFormDataPart("resource", file.md5)
                .build();

        Response response = httpClient.newCall(getRequest(VirusTotal.URL_REPORT, body)).execute();
        checkAndThrowExceptions(response);
        return gson.fromJson(response.body().string(), VirusTotalScanReport.class);
    }

    /**
     * Every call is a POST with the given body.
     */
    private Request getRequest(String url, RequestBody body)
    {
        return new Request.Builder()
                .url(url)
                .post(body)
                .build();
    }

    private void checkAndThrowExceptions(Response response) throws IOException, ApiLimitExceededException, ApiForbiddenException
    {
        // A missing response is treated like a network failure.
        if (response == null)
            throw new IOException();
        // A failed response's body is closed here, since no caller reads it.
        if (response.code() == VirusTotal.HTTPCODE_API_EXCEEDED || !response.isSuccessful())
            response.body().close();
        // 204 is checked on its own because OkHttp counts every 2xx code as successful, so
        // isSuccessful alone would let a 204 answer through to parsing.
        if (response.code() == VirusTotal.HTTPCODE_API_EXCEEDED)
            throw new ApiLimitExceededException();
        if (response.code() == VirusTotal.HTTPCODE_API_FORBIDDEN)
            throw new ApiForbiddenException();
        // Any other non-2xx code, for example 500, becomes a plain IOException and so
        // ERRORCODE_IOERROR.
        if (!response.isSuccessful())
            throw new IOException();
    }


    private RequestBody createTrackableRequestBody(final Context ctx, final VirusTotalFile file, final UploadCallbacks callbacks)
    {
        // Anonymous body whose fields hold the progress state of one upload.
        return new RequestBody() {

            private long total;
            private long read;
            private int percent;
            // Starts at -1 so the first computed percentage, even 0, is always posted.
            private int oldPercent = -1;

            // Reads the percent field when it runs, not when it was posted, so the main thread may
            // see a value newer than the one that triggered the post.
            private Runnable postProgress = new Runnable() {
                @Override
                public void run() {
                    callbacks.onProgress(percent);
                }
            };

            @Override
            public MediaType contentType() {
                // No content type is given for the file part.
                return null;
            }

            @Override
            public long contentLength() {
                // The declared length is the size recorded when the record was created, not the
                // size of the cache file.
                return file.filesize;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                File inFile = FileUtils.getTmpFile(ctx, file);
                // The cache copy must exist; without it the upload fails with IOException before
                // any file data is written.
                if (inFile == null || !inFile.exists())
                    throw new IOException();
                InputStream is = null;
                try {
                    is = new FileInputStream(inFile);

                    source = Okio.source(is);
                    total = 0;
                    // Moves up to 2048 bytes per step from the file into the sink's buffer and
                    // flushes it, so progress follows what was handed to the network.
                    while ((read = source.read(sink.buffer(), 2048)) != -1) {
                        total += read;
                        sink.flush();
                        // Rounds to the nearest percent: 1024 of 3000 bytes gives 34.13 + 0.5,
                        // truncated to 34.
                        percent = (int) (((double) total * 100 / contentLength()) + 0.5);
                        // Capped because the cache file can be larger than the recorded filesize.
                        if (percent > 100)
                            percent = 100;
                        // Posts only when the value changes, and percent never falls, so a file of
                        // any size produces at most 101 posts.
                        if (percent != oldPercent) {
                            oldPercent = percent;
                            mHandler.post(postProgress);
                        }
                    }
                } finally {
                    Util.closeQuietly(source);
                    if (is != null)
                        is.close();
                }
            }
        };
    }

}
