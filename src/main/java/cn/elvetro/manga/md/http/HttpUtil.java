package cn.elvetro.manga.md.http;

import cn.elvetro.manga.md.model.json.KeyValue;

import e.ab;
import e.e_2;
import e.f_2;
import e.u;
import e.w;
import e.z;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpUtil {
    private static w client;
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final u FORM_MEDIA_TYPE = u.a("application/x-www-form-urlencoded; charset=utf-8");

    static {
        // Shared client with 10 second timeouts
        w.a_2 builder = new w.a_2();
        builder.a(10L, TimeUnit.SECONDS);
        builder.b(10L, TimeUnit.SECONDS);
        client = builder.a();
    }

    public static ab execute(z request) throws IOException {
        return client.a(request).b();
    }

    private static String urlEncode(String content, String charset) {
        try {
            // A null charset falls back to UTF-8, so buildQuery(params, null) encodes the same way
            // as buildQuery(params).
            return URLEncoder.encode(content, charset == null ? CHARSET_UTF8 : charset);
        } catch (UnsupportedEncodingException e) {
            // The checked exception is rethrown unchecked, so an unknown charset name fails at the
            // call site instead of being declared.
            throw new IllegalArgumentException(e);
        }
    }

    public static String buildQuery(List<KeyValue> params) {
        return buildQuery(params, CHARSET_UTF8);
    }

    /**
     * Pairs keep list order and duplicates are kept. A null value still sends its key, so [("q","a
     * b"),("p",null)] gives "q=a+b&p=". An empty list gives "".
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

    public static void enqueue(z request, f_2 callback) {
        client.a(request).a(callback);
    }

    // Sends the request asynchronously and ignores the outcome
    public static void enqueueQuietly(z request) {
        client.a(request).a(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
            }

            @Override
            public void a(e_2 call, ab response) {
            }
        });
    }
}
