/*
 * Fans one push message out to many topics. The notification and data blocks are built once, and
 * each batch of topics overwrites the condition field of the same JSONObject before its text is
 * taken and posted. Every post goes asynchronously through the shared FileFetcher client with one
 * callback, which logs transport failures and non-2xx codes and closes response bodies. An empty
 * topic list sends nothing, and any exception while building is only logged.
 */
package com.velbevik.api;

import android.content.Context;

import com.velbevik.http.HttpRequests;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Sends a notification through FCM (`https://fcm.googleapis.com/fcm/send`) to the
 * devices subscribed to the given topics, spreading the topics over several requests.
 */
public final class PushNotifier {
    public static void sendNotification(String title, String body, String voyageId, ArrayList<String> topics, String delivered, Context context) {
        try {
            if (topics.isEmpty()) return;
            String url = "https://fcm.googleapis.com/fcm/send";
            JSONObject m = new JSONObject();
            JSONObject notification = new JSONObject();
            notification.put("body", body);
            notification.put("title", title);
            notification.put("voyageID", voyageId);
            // The delivered argument is sent as threadID in both blocks, next to voyageID.
            notification.put("threadID", delivered);
            JSONObject data = new JSONObject();
            data.put("voyageID", voyageId);
            data.put("threadID", delivered);
            m.put("notification", notification);
            m.put("data", data);
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ExceptionReporter.logException(e, false);
                }

                @Override
                public void onResponse(Call call, Response resp) throws IOException {
                    if (!resp.isSuccessful()) {
                        ExceptionReporter.logException(new IOException("Push request failed with HTTP " + resp.code()), false);
                    }
                    ResponseBody rb = resp.body();
                    if (rb != null) {
                        IOUtils.closeQuietly(rb);
                    }
                }
            };
            int size = topics.size();
            ArrayList<String> current = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                current.add(topics.get(i));
                // A batch closes at every index after 0 that is divisible by 4, and at the last
                // index. So the first batch holds five topics and later ones four: with 7 topics,
                // indices 0 to 4 go in one request and 5 to 6 in a second.
                if ((i > 0 && i % 4 == 0) || i == size - 1) {
                    // The condition joins the batch with ||; for topics a and b it reads 'a' in
                    // topics || 'b' in topics, with extra spaces. Topic names are inserted as
                    // given between single quotes.
                    StringBuilder sb = new StringBuilder(String.format(" '%s' in topics ", current.get(0)));
                    int currentSize = current.size();
                    for (int j = 1; currentSize > 1 && j < currentSize; j++) {
                        sb.append(String.format(" || '%s' in topics ", current.get(j)));
                    }
                    m.put("condition", sb.toString());
                    // The text is captured here, so the next batch overwriting condition does not
                    // change a request already enqueued.
                    String rawString = m.toString();

                    // The key is rebuilt for each batch from three resource strings. When it is
                    // blank, the batch is reported through the shared callback with a null Call
                    // and is not sent.
                    String sKey = TripHelper.buildThreePartString(R.string.s_fi_sk, R.string.s_fi_em, R.string.s_fi_ss, context);
                    if (TextUtils2.isBlank(sKey)) {
                        callback.onFailure(null, new IOException(context.getString(R.string.The_connection_to_the_authentication_server_failed)));
                    } else {
                        RequestBody body2 = RequestBody.create(rawString, HttpRequests.jsonMediaType);
                        Request request = new Request.Builder()
                                .url(url)
                                .post(body2)
                                .addHeader("Authorization", "key=" + sKey)
                                .build();
                        FileFetcher.client().newCall(request).enqueue(callback);
                    }
                    current.clear();
                }
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

}
