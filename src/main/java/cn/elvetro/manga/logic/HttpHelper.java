package cn.elvetro.manga.logic;

import android.os.SystemClock;
import android.util.Log;

import cn.elvetro.manga.md.http.HttpUtil;
import cn.elvetro.manga.md.image.ImageFormat;
import cn.elvetro.manga.md.image.ImageFormatDetector;
import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Static request helpers that return a HttpResponse instead of throwing. An IOException sets
 * hasError and leaves body empty.
 */
public class HttpHelper {

    public static HttpResponse get(String url)
    {
        HttpResponse ret = new HttpResponse();
        e.z req = new e.z.a_2().a(url).a();

        try {
            e.ab resp = HttpUtil.execute(req);
            ret.statusCode = resp.h().b();
            // The body is read only when this check on the response passes. Otherwise body stays
            // "" while statusCode still holds the received code.
            if (resp.c())
                ret.body = resp.f().e();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    /**
     * fileExt is passed as the part's second argument, after the field name.
     */
    @Deprecated
    public static HttpResponse uploadFile(String url, String filePath, String fileFieldName, String fileExt, String mediaType, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        e.v.a_2 builder = new e.v.a_2();
        builder.a(e.v.e_3);

        builder.a(fileFieldName, fileExt, e.aa.a(e.u.a(mediaType), new File(filePath)));

        for (KeyValue kv : params) {
            builder.a(kv.getKey(), kv.getValue());
        }

        e.v requestBody = builder.a();
        e.z request = new e.z.a_2().a(url).a(requestBody).a();

        long start =SystemClock.elapsedRealtime();
        try {
            e.ab resp = HttpUtil.execute(request);
            ret.statusCode = resp.h().b();
            if(resp.c())
                ret.body = resp.f().e();
        } catch (IOException e) {
            ret.hasError = true;
        }
        long end = SystemClock.elapsedRealtime();
        // Logs the elapsed time in seconds. For example, start 1000 and end 3500 gives 2.5.
        Log.d("uploadFile", "start : "  + start + " , end : " + end + ", used time : " + ((end - start) / 1000.0f));
        return ret;
    }

    public static HttpResponse post(String url, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        e.aa requestBody = e.aa.a(HttpUtil.FORM_MEDIA_TYPE, HttpUtil.buildQuery(params));
        e.z request = new e.z.a_2().a(url).a(requestBody).a();

        try {
            e.ab resp = HttpUtil.execute(request);
            ret.statusCode = resp.h().b();
            if (resp.c())
                ret.body = resp.f().e();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    /**
     * The value of data is handed to uploadFiles as a file path, not as inline content.
     */
    public static HttpResponse postWithField(String url, List<KeyValue> params, String fieldName, String data) {
        List<KeyValue> files = new ArrayList<KeyValue>();
        files.add(new KeyValuePair(fieldName, data));
        return uploadFiles(url, params, files);
    }

    public static HttpResponse uploadFiles(String url, List<KeyValue> params, List<KeyValue> files) {
        HttpResponse ret = new HttpResponse();

        e.v.a_2 builder = new e.v.a_2();
        builder.a(e.v.e_3);

        for(KeyValue kv : params) {
            builder.a(kv.getKey(), kv.getValue());
        }

        for(KeyValue kv : files) {
            String fileFieldName = kv.getKey();
            String fullName = kv.getValue();
            // Uses the name between the last path separator and the last dot, so "/a/b/page.jpg"
            // gives "page". With no dot, or a dot before the last separator, substring throws and
            // "default" is kept.
            String fileExt = "default";
            try {
                fileExt = fullName.substring(fullName.lastIndexOf(File.separatorChar) + 1,
                        fullName.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
            }
            // The media type comes from the detected image format, and falls back to
            // application/octet-stream when none is detected.
            ImageFormat format = ImageFormatDetector.detect(fullName);
            String mediaType = format == null ? "application/octet-stream" : format.getMimeType();
            builder.a(fileFieldName, fileExt,
                    e.aa.a(e.u.a(mediaType), new File(fullName)));
        }
        e.v requestBody = builder.a();
        e.z request = new e.z.a_2().a(url).a(requestBody).a();

        long start =SystemClock.elapsedRealtime();
        try {
            e.ab resp = HttpUtil.execute(request);
            ret.statusCode = resp.h().b();
            if(resp.c())
                ret.body = resp.f().e();
        } catch (IOException e) {
            ret.hasError = true;
        }
        long end = SystemClock.elapsedRealtime();
        Log.d("uploadFile", "start : "  + start + " , end : " + end + ", used time : " + ((end - start) / 1000.0f));
        return ret;
    }


    /**
     * params is sent as the raw body under the form media type, with no query encoding.
     */
    public static HttpResponse postBytes(String url, byte[] params) {
        HttpResponse ret = new HttpResponse();
        e.aa requestBody = e.aa.a(HttpUtil.FORM_MEDIA_TYPE, params);
        e.z request = new e.z.a_2().a(url).a(requestBody).a();

        try {
            e.ab resp = HttpUtil.execute(request);
            ret.statusCode = resp.h().b();
            if (resp.c())
                ret.body = resp.f().e();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    /**
     * Same request as post(), but the response body is gunzipped in memory before becoming a
     * string.
     */
    public static HttpResponse postGzip(String url, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        e.aa requestBody = e.aa.a(HttpUtil.FORM_MEDIA_TYPE, HttpUtil.buildQuery(params));
        e.z request = new e.z.a_2().a(url).a(requestBody).a();

        try {
            e.ab resp = HttpUtil.execute(request);
            ret.statusCode = resp.h().b();
            if (resp.c()) {
                InputStream gzipStream = resp.f().c();
                gzipStream = new GZIPInputStream(gzipStream);
                ByteArrayOutputStream memstream = new ByteArrayOutputStream();
                int readBytes;
                // Reads in 128 KB chunks until read returns 0 or -1.
                int bufSize = 128 * 1024;
                byte[] buffer = new byte[bufSize];
                while (true) {
                    readBytes = gzipStream.read(buffer);
                    if (readBytes > 0)
                        memstream.write(buffer, 0, readBytes);
                    else
                        break;
                }
                // toString() decodes the bytes with the platform default charset.
                ret.body = memstream.toString();
                memstream.close();
                gzipStream.close();
            }
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }
}
