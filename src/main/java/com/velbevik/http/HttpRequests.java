/*
 * Sends JSON, multipart and download HTTP requests through copies of the client from
 * FileFetcher.client(), each copy with its own timeouts. Exceptions raised while building or
 * executing a request are caught and logged through ExceptionReporter rather than thrown. Results
 * come back as HttpResponse objects holding a status code and an optional body string. Code 505
 * means the device was found offline, either before the call or after a failure. sendWithMethod,
 * sendBody and enqueue share the same method dispatch and header copying through addJsonHeaders,
 * and requestWithParams serialises a JSONObject and hands it to sendWithMethod.
 */
package com.velbevik.http;

import android.content.Context;
import android.os.NetworkOnMainThreadException;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;

import com.velbevik.cdn.FileFetcher;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequests {

    /**
     * Content type of every request body this class builds, including the empty body sent when no
     * multipart contributor is given.
     */
    public static final MediaType jsonMediaType = MediaType.parse("application/json");

    /**
     * Always sends a POST, with a multipart form body when multipartContributor is non-null and
     * otherwise an empty JSON body. headerContributor is called in both branches, so a null one
     * throws inside the try, is logged, and the response keeps its initial code.
     */
    public static HttpResponse<String> requestWithContributors(String url, boolean cleanStream, MultipartContributor multipartContributor, HeaderContributor headerContributor, Context context) throws IOException{
        // Checking connectivity first returns 505 without building a request or touching the
        // network.
        if(!CommonUtils.isNetworkConnected(context)) {
            HttpResponse<String> response = new HttpResponse<>();
            response.code = 505;
            return response;
        }
        HttpResponse<String> r = new HttpResponse<>();

        try {
            Request.Builder builder = new Request.Builder();
            Request request;
            if (multipartContributor != null) {
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                // FORM is multipart/form-data, so the guard below passes as written; it only
                // matters if the type is changed.
                MediaType type = MultipartBody.FORM;
                // the body type has to be a multipart/* media type
                if (!"multipart".equals(type.type())) {
                    throw new IllegalArgumentException("multipart != " + type);
                }
                bodyBuilder.setType(type);
                multipartContributor.appendTo(bodyBuilder);
                MultipartBody body = bodyBuilder.build();
                headerContributor.appendTo(builder);
                builder.post(body);
                request = builder.url(url).build();
            } else {
                RequestBody requestBody = RequestBody.create("", jsonMediaType);
                headerContributor.appendTo(builder);
                request = builder.url(url).post(requestBody).build();
            }

            // The copied client uses 60 s connect and read timeouts (60*1000 ms);
            // try-with-resources closes the response even when the body is never read.
            try (Response response = FileFetcher.client()
                    .newBuilder()
                    .connectTimeout(60*1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60*1000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .execute()){
                r.code = response.code();
                // The body is read only when the caller asked for it through cleanStream and
                // HttpResponse.isSuccess() accepts the code; otherwise r.body is left unset.
                if(cleanStream && r.isSuccess()){
                    ResponseBody responseBody = response.body();
                    if(responseBody != null){
                        r.body = responseBody.string();
                    }
                }
            } catch (Exception e){
                // Connectivity is checked again after a failure: offline becomes 505, while online
                // keeps the initial code and is logged with the other flag.
                if(!CommonUtils.isNetworkConnected(context)) {
                    ExceptionReporter.logException(e, false);
                    r.code = 505;
                }else{
                    ExceptionReporter.logException(e, true);
                }
            }
        } catch (Exception e){
            // Reached for failures while building the request, such as an invalid URL rejected by
            // Request.Builder.url.
            ExceptionReporter.logException(e, CommonUtils.isNetworkConnected(context));
        }
        return r;
    }

    /**
     * cleanStream is not passed on, and sendWithMethod always reads the body. A null params
     * becomes an empty-string body.
     */
    public static HttpResponse<String> requestWithParams(String url, JSONObject params, JSONObject headers, boolean cleanStream, String method, Context context) throws IOException {
        String content = params==null ? "" : params.toString();
        return sendWithMethod(url, content, headers, method, context);
    }

    /**
     * POST, PUT and DELETE, matched without regard to case, get content as a JSON body. Any other
     * method string leaves the builder at its GET default, and content is then ignored.
     */
    public static HttpResponse<String> sendWithMethod(String url, String content, JSONObject headers, String method, Context context) throws IOException {
        HttpResponse<String> r = new HttpResponse<>();
        try {
            Request.Builder post = new Request.Builder();
            addJsonHeaders(post, headers);
            RequestBody body;
            if("POST".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.post(body);
            } else if("PUT".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.put(body);
            } else if("DELETE".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.method("DELETE", body);
            }
            // Headers are added before the method, so they apply whichever branch was taken.
            Request request = post.url(url).build();

            try (
                Response response = FileFetcher.client()
                        .newBuilder()
                        .connectTimeout(60*1000, TimeUnit.MILLISECONDS)
                        .readTimeout(60*1000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(request)
                        .execute()) {
                r.code = response.code();
                // Unlike requestWithContributors, the body is read for every status code, errors
                // included.
                ResponseBody responseBody = response.body();
                if(responseBody != null){
                    r.body = responseBody.string();
                }
            } catch (NetworkOnMainThreadException e){
                ExceptionReporter.logException(e, false);
            } catch (Exception e){
                if(!CommonUtils.isNetworkConnected(context)) {
                    ExceptionReporter.logException(e, false);
                    r.code = 505;
                }else{
                    ExceptionReporter.logException(e, true);
                }
            }
        } catch (Exception e){
            ExceptionReporter.logException(e, true);
        }
        return r;
    }

    /**
     * A null object adds no headers. Each key becomes one header, with optString turning
     * non-string values into text.
     */
    private static void addJsonHeaders(Request.Builder request, JSONObject headers) {
        if(headers == null) return;
        Iterator<String> headerKeys = headers.keys();
        while (headerKeys.hasNext()) {
            String name = headerKeys.next();
            String value = headers.optString(name);
            request.addHeader(name, value);
        }
    }

    /**
     * Works like sendWithMethod but adds no custom headers and uses 120 s timeouts. A successful
     * body is streamed into the file at tempPath, and that path is returned as the body.
     */
    public static HttpResponse<String> sendBody(String url, String content, String method, String tempPath, Context context) throws IOException {
        HttpResponse<String> r = new HttpResponse<>();
        try {
            Request.Builder post = new Request.Builder();
            // Passing null makes addJsonHeaders return at once, so the request carries only
            // OkHttp's default headers.
            addJsonHeaders(post, null);
            RequestBody body;
            if("POST".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.post(body);
            } else if("PUT".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.put(body);
            } else if("DELETE".equalsIgnoreCase(method)) {
                body = RequestBody.create(content, jsonMediaType);
                post.method("DELETE", body);
            }

            try (
                Response response = FileFetcher.client()
                        .newBuilder()
                        .connectTimeout(120*1000, TimeUnit.MILLISECONDS)
                        .readTimeout(120*1000, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(post.url(url).build())
                        .execute()) {
                r.code = response.code();
                // On a non-success code nothing is written to tempPath and r.body stays unset.
                if(r.isSuccess()) {
                    FileUtil.saveResponseBody(response, tempPath);
                    r.body = tempPath;
                }
            } catch (NetworkOnMainThreadException e){
                ExceptionReporter.logException(e, false);
            } catch (Exception e){
                if(!CommonUtils.isNetworkConnected(context)) {
                    ExceptionReporter.logException(e, false);
                    r.code = 505;
                }else{
                    ExceptionReporter.logException(e, true);
                }
            }
        } catch (Exception e){
            ExceptionReporter.logException(e, true);
        }
        return r;
    }

    /**
     * Asynchronous counterpart of sendWithMethod: params supplies the headers and content supplies
     * the body. OkHttp delivers the outcome to callback on its own thread. If building fails, the
     * exception is logged here and callback is never invoked.
     */
    public static void enqueue(String url, String content, JSONObject params, String method, Callback callback, Context context) throws IOException {
        try {
            Request.Builder postRequest = new Request.Builder();
            addJsonHeaders(postRequest, params);
            RequestBody postBody;
            if("POST".equalsIgnoreCase(method)) {
                postBody = RequestBody.create(content, jsonMediaType);
                postRequest.post(postBody);
            } else if("PUT".equalsIgnoreCase(method)) {
                postBody = RequestBody.create(content, jsonMediaType);
                postRequest.put(postBody);
            } else if("DELETE".equalsIgnoreCase(method)) {
                postBody = RequestBody.create(content, jsonMediaType);
                postRequest.method("DELETE", postBody);
            }
            Request request = postRequest.url(url).build();
            FileFetcher.client()
                    .newBuilder()
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .enqueue(callback);
        } catch (Exception e) {
            ExceptionReporter.logException(e, CommonUtils.isNetworkConnected(context));
        }
    }

    /**
     * Sends a GET, the builder default, tagged so the request can be recognised later through its
     * Object.class tag. It returns 505 without a call when offline.
     */
    public static HttpResponse<String> getWithDictionary(String url, String dictionary, Context context) {
        if(!CommonUtils.isNetworkConnected(context)) {
            HttpResponse<String> response = new HttpResponse<>();
            response.code = 505;
            return response;
        }
        Request.Builder builder = new Request.Builder();
        builder = builder.url(url).tag(Object.class, "DL_DATA_QUERY");
        // The dictionary header is sent only when TextUtils2.isBlank does not report the value
        // blank.
        if(!TextUtils2.isBlank(dictionary)) {
            builder.addHeader("X-mTrip-Dict", dictionary);
        }
        try (
            Response response = FileFetcher.client()
                    .newBuilder()
                    .connectTimeout(60*1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60*1000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(builder.build())
                    .execute()) {
            HttpResponse<String> r = new HttpResponse<>(response.code());
            // The inner try closes the body as soon as it has been read; the outer try also closes
            // the response.
            try (ResponseBody body = response.body()) {
                // A 423 status also has its body read, along with responses where response.isSuccessful()
                // holds.
                if((response.isSuccessful() || r.code==423)
                    && body != null) {
                    r.body = body.string();
                }
            }
            return r;
        } catch (Exception e){
            // Offline at failure time gives 505. Online failures are logged and fall through to
            // the no-argument response below.
            if(!CommonUtils.isNetworkConnected(context)) {
                ExceptionReporter.logException(e, false);
                HttpResponse<String> response = new HttpResponse<>();
                response.code = 505;
                return response;
            }else{
                ExceptionReporter.logException(e, true);
            }
        }
        return new HttpResponse<>();
    }
}
