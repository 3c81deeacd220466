/*
 * Sends every request through one OkHttp client built once in the static initializer, either
 * blocking the caller (execute) or on OkHttp's own threads (enqueue, enqueueQuietly). buildQuery
 * turns key/value pairs into a URL-encoded string in the format named by FORM_MEDIA_TYPE.
 */
package cn.elvetro.manga.md.http;

import cn.elvetro.manga.md.model.json.KeyValue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpUtil {
    private static OkHttpClient client;
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    static {
        // Shared client with 10 second timeouts
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        client = builder.build();
    }

    /**
     * Blocks the calling thread. Network errors are thrown, and the caller must close the returned
     * Response.
     */
    public static Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /**
     * A null charset means UTF-8. An unsupported charset is rethrown as an unchecked
     * IllegalArgumentException. URLEncoder encodes a space as "+".
     */
    private static String urlEncode(String content, String charset) {
        try {
            return URLEncoder.encode(content, charset == null ? CHARSET_UTF8 : charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String buildQuery(List<KeyValue> params) {
        return buildQuery(params, CHARSET_UTF8);
    }

    /**
     * Example: [("q", "a b"), ("p", null)] gives "q=a+b&p=". A null value keeps its key with an
     * empty value, and "&" goes before every pair but the first.
     */
    public static String buildQuery(List<? extends KeyValue> params, String charset) {
        StringBuilder query = new StringBuilder();
        for (KeyValue param : params) {
            String name = urlEncode(param.getKey(), charset);
            String value = param.getValue();
            if (value != null) {
                value = urlEncode(value, charset);
            } else {
                value = "";
            }
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(name);
            query.append("=");
            query.append(value);
        }
        return query.toString();
    }

    /**
     * The callback runs on an OkHttp worker thread, not the caller's thread.
     */
    public static void enqueue(Request request, Callback callback) {
        client.newCall(request).enqueue(callback);
    }

    // Sends the request asynchronously and ignores the outcome
    public static void enqueueQuietly(Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection back to the pool even though the
                // body is never read.
                response.close();
            }
        });
    }
}
