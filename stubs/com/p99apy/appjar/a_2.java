// Stand-in for the Gash payment library's message class, under the shortened name the code uses
// (the Gash library is not served by any registry): a map of fields that is written to and read
// from one string, here as URL-encoded key=value pairs joined by '&'.
package com.p99apy.appjar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {
    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public a_2() {
    }

    public a_2(String data) {
        try {
            for (String pair : data.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a field. */
    public void a(String key, String value) {
        fields.put(key, value);
    }

    /** Reads a field; null when absent. */
    public String a(String key) {
        return fields.get(key);
    }

    /** Writes all fields to one string. */
    public String a() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
