package com.velbevik.cdn;

import com.velbevik.Availability;
import com.velbevik.tools.ConsoleLog;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.model.UnzipParameters;
import net.lingala.zip4j.util.Zip4jUtil;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

public final class FileFetcher {
    /**
     * Access point to call http service. Zip files are saved into destPath and extracted there.
     * @param url Complete url address.
     * @param destPath Destination directory for zip files
     * @param availability If null or available the request goes through the http client, otherwise through HttpURLConnection
     * @return content, or an empty string on failure
     */
    public static String fetchAndExtract(String url, String destPath, Availability availability) throws Exception {
        String content;

        try {
            // The file name is the part after the last "/": ".../data/guide.zip" gives
            // "guide.zip".
            String filename = url.substring(url.lastIndexOf("/") + 1);
            if (!url.endsWith(".zip")) {
                // Non-zip urls return fetchUrl's result as is, which is null when the request
                // fails.
                content = fetchUrl(url, false, null, availability, 30000, 30000);
            } else {
                // The archive is saved as destPath/filename and is extracted only when the
                // download reports "OK".
                content = fetchUrl(url, true, destPath + "/" + filename, availability, 30000, 30000);
                if ("OK".equalsIgnoreCase(content)) {
                    String zipFilePath = destPath + "/" + filename;
                    net.lingala.zip4j.ZipFile zipFile = new net.lingala.zip4j.ZipFile(zipFilePath);
                    UnzipParameters parameters = new UnzipParameters();

                    // validate or create the output directory
                    if (!Zip4jUtil.isStringNotNullAndNotEmpty(destPath)) {
                        throw new net.lingala.zip4j.exception.ZipException("output path is null or invalid");
                    }
                    File outputDir = new File(destPath);
                    // An existing path must be a directory; otherwise mkdirs creates it along with
                    // any missing parents.
                    if (outputDir.exists()) {
                        if (!outputDir.isDirectory()) {
                            throw new net.lingala.zip4j.exception.ZipException("output directory is not valid");
                        }
                    } else if (!outputDir.mkdirs()) {
                        throw new net.lingala.zip4j.exception.ZipException("Cannot create output directories");
                    }

                    // extract all entries into destPath
                    zipFile.extractAll(destPath, parameters);

                    // Expects the archive to hold a file named like the archive without its
                    // extension: "guide.zip" yields "guide".
                    content = FileUtil.readFileAsString(destPath + "/" + filename.replaceAll("\\.zip", ""));
                } else {
                    content = "";
                }
            }
        } catch (Exception err) {
            // Every failure above, including the zip errors thrown there, is logged with the url
            // and turned into an empty string.
            ConsoleLog.printLong(" with url >" + url + "<");
            content = "";
        }

        return content;
    }

    /**
     * Access point to call http service.
     * @param url Complete url address.
     * @param writeToFile - true if you want to write to given file
     * @param destPath Target file
     * @param availability If null or available the request goes through the http client, otherwise through HttpURLConnection
     * @param timeoutConnection Timeout in milliseconds
     * @param timeoutSocket Timeout in milliseconds
     * @return Body, "OK"/"NOK" when writing to a file, or null on failure
     */
    public static String fetchUrl(String url, boolean writeToFile, String destPath, Availability availability, int timeoutConnection, int timeoutSocket) throws Exception {
        // A null availability counts as available; otherwise HttpURLConnection is the fallback.
        if (availability == null || availability.isAvailable()) {
            // The tag lets cancelQueries find and cancel only these requests.
            final Request httpGet = new Request.Builder().url(url).tag(Object.class, "DL_DATA_QUERY").build();

            // try-with-resources closes the response after the body is read or saved.
            try (Response response = client().newBuilder().connectTimeout(timeoutConnection, TimeUnit.MILLISECONDS).readTimeout(timeoutSocket, TimeUnit.MILLISECONDS).build().newCall(httpGet).execute()) {
                if (writeToFile) {
                    // fetchAndExtract compares this "OK" case-insensitively.
                    return FileUtil.saveResponseBody(response, destPath) ? "OK" : "NOK";
                } else {
                    if (!response.isSuccessful()) return null;
                    ResponseBody b = response.body();
                    return b == null ? null : b.string();
                }
            } catch (Exception err) {
                // Any exception, timeouts included, yields null rather than propagating.
                ConsoleLog.printLong(" with url >" + url + "<");
                return null;
            }
        } else {
            return fetchWithRedirects(url, writeToFile, destPath);
        }
    }

    /**
     * Follows at most one 301, 302 or 303 redirect; any other status, or a second redirect,
     * returns null.
     */
    private static String fetchWithRedirects(String url, boolean writeToFile, String destPath) throws Exception {
        HttpURLConnection connection = null;
        HttpURLConnection redirectConnection = null;
        try {
            connection = (HttpURLConnection)new java.net.URL(local(url)).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            connection.connect();

            int status = connection.getResponseCode();
            switch(status) {

                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    String location = connection.getHeaderField("Location");
                    String cookies = connection.getHeaderField("Set-Cookie");
                    // A relative Location such as "/path" makes new URL throw, and the catch then
                    // returns null.
                    redirectConnection = (HttpURLConnection)new java.net.URL(location).openConnection();
                    // Carries the first response's Set-Cookie header to the redirected request.
                    redirectConnection.setRequestProperty("Cookie", cookies);
                    redirectConnection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    redirectConnection.addRequestProperty("User-Agent", "Mozilla");
                    redirectConnection.addRequestProperty("Referer", "google.com");
                    // Reassigned so the finally block closes the redirected connection.
                    closeConnection(connection);
                    connection = redirectConnection;
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (writeToFile) {
                            return FileUtil.writeStreamToFile(connection.getInputStream(), destPath, true)?"OK":"NOK";
                        } else {
                            return FileUtil.readStreamToString(connection.getInputStream());
                        }
                    }

                    break;

                case HttpURLConnection.HTTP_OK:
                    if (writeToFile) {
                        return FileUtil.writeStreamToFile(connection.getInputStream(), destPath, true)?"OK":"NOK";
                    } else {
                        return FileUtil.readStreamToString(connection.getInputStream());
                    }
            }
        } catch (Exception err) {
            ConsoleLog.printLong(" with url >" + url + "<");
        } finally {
            closeConnection(connection);
        }

        return null;
    }

    private static OkHttpClient httpClient;

    /**
     * Created on first use and then reused by every caller. Each request goes to local(url).
     */
    public static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(local(chain.request().url().toString())).build())).build();
        }

        return httpClient;
    }

    /**
     * While the system property "local.server" names a server on this machine (for example
     * "http://127.0.0.1:8080"), "https://host/path" is sent there as "http://127.0.0.1:8080/host/path";
     * unset, the url stays as written.
     */
    public static String local(String url) {
        String server = System.getProperty("local.server");
        return server == null ? url : url.replaceFirst("^https?://", server + "/");
    }

    /**
     * getInputStream may throw for error statuses; that is ignored so disconnect still runs.
     */
    private static void closeConnection(java.net.HttpURLConnection connection) {
        if (connection != null) {
            try {
                IOUtils.closeQuietly(connection.getInputStream());
            } catch (Exception err) {
            }
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Parse body from response as string.
     * @param response Response
     * @return Body as string
     */
    public static String readBody(final Response response) {
        // Returns null for a null response, a missing body or a read error; any body obtained is
        // closed in finally.
        ResponseBody b = null;
        try {
            if (response != null && response.isSuccessful()) {
                b = response.body();
                if (b != null) {
                    return b.string();
                }
            }
        } catch (Exception ignored) {

        } finally {
            IOUtils.closeQuietly(b);
        }

        return null;
    }

    /**
     * Cancels all enqueued or executed queries.
     */
    public static void cancelQueries() {
        Dispatcher dispatcher = client().dispatcher();
        for (okhttp3.Call call : dispatcher.queuedCalls()) {
            // Matches the tag set in fetchUrl, ignoring case; untagged calls on the shared client
            // keep running.
            if ("DL_DATA_QUERY".equalsIgnoreCase(TextUtils2.toStringOrEmpty(call.request().tag(Object.class)))) {
                call.cancel();
            }        
        }

        // Same tag test on the dispatcher's second call list.
        for (okhttp3.Call call : dispatcher.runningCalls()) {
            if ("DL_DATA_QUERY".equalsIgnoreCase(TextUtils2.toStringOrEmpty(call.request().tag(Object.class)))) {
                call.cancel();
            }   
        }
    }
}
