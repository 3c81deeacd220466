/*
 * Blocking HTTP helpers on OkHttp that return an HttpResponse instead of throwing IOException.
 * Each method sends through HttpUtil.execute and copies the status code. It reads the body as a
 * string only for a 2xx status and closes the body otherwise. An IOException sets hasError, and
 * statusCode then stays at its default of 200 with body "", so hasError, not statusCode, shows a
 * failed exchange. Form posts encode params with HttpUtil.buildQuery. The multipart methods send
 * the contents of files from local paths.
 */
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpHelper {

    public static HttpResponse get(String url)
    {
        HttpResponse ret = new HttpResponse();
        Request req = new Request.Builder().url(url).build();

        try {
            Response resp = HttpUtil.execute(req);
            ret.statusCode = resp.code();
            // Closing the unread body on a non-2xx status releases the connection. On success the
            // body is read fully into a string.
            if (resp.isSuccessful())
                ret.body = resp.body().string();
            else
                resp.body().close();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    @Deprecated
    public static HttpResponse uploadFile(String url, String filePath, String fileFieldName, String fileExt, String mediaType, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // fileExt is sent as the part's filename, and the whole file at filePath becomes the part
        // body.
        builder.addFormDataPart(fileFieldName, fileExt, RequestBody.create(MediaType.parse(mediaType), new File(filePath)));

        for (KeyValue kv : params) {
            builder.addFormDataPart(kv.getKey(), kv.getValue());
        }

        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();

        long start =SystemClock.elapsedRealtime();
        try {
            Response resp = HttpUtil.execute(request);
            ret.statusCode = resp.code();
            if(resp.isSuccessful())
                ret.body = resp.body().string();
            else
                resp.body().close();
        } catch (IOException e) {
            ret.hasError = true;
        }
        long end = SystemClock.elapsedRealtime();
        // Elapsed milliseconds are divided by 1000 to log seconds, e.g. 2500 ms is logged as 2.5.
        Log.d("uploadFile", "start : "  + start + " , end : " + end + ", used time : " + ((end - start) / 1000.0f));
        return ret;
    }

    public static HttpResponse post(String url, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        RequestBody requestBody = RequestBody.create(HttpUtil.FORM_MEDIA_TYPE, HttpUtil.buildQuery(params));
        Request request = new Request.Builder().url(url).post(requestBody).build();

        try {
            Response resp = HttpUtil.execute(request);
            ret.statusCode = resp.code();
            if (resp.isSuccessful())
                ret.body = resp.body().string();
            else
                resp.body().close();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    /**
     * The single pair's value is a file path: uploadFiles reads the file named by data and sends
     * it under fieldName.
     */
    public static HttpResponse postWithField(String url, List<KeyValue> params, String fieldName, String data) {
        List<KeyValue> files = new ArrayList<KeyValue>();
        files.add(new KeyValuePair(fieldName, data));
        return uploadFiles(url, params, files);
    }

    public static HttpResponse uploadFiles(String url, List<KeyValue> params, List<KeyValue> files) {
        HttpResponse ret = new HttpResponse();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        for(KeyValue kv : params) {
            builder.addFormDataPart(kv.getKey(), kv.getValue());
        }

        for(KeyValue kv : files) {
            String fileFieldName = kv.getKey();
            String fullName = kv.getValue();
            String fileExt = "default";
            try {
                // Takes the text between the last path separator and the last dot, so
                // "/sdcard/p/page.jpg" gives "page", which becomes the part's filename. With no
                // dot the end index is -1, or a dot only in a directory name puts the end before
                // the start. In both cases substring throws and the name stays "default".
                fileExt = fullName.substring(fullName.lastIndexOf(File.separatorChar) + 1,
                        fullName.lastIndexOf("."));
            } catch (IndexOutOfBoundsException e) {
            }
            ImageFormat format = ImageFormatDetector.detect(fullName);
            // Formats the detector does not recognise fall back to application/octet-stream.
            String mediaType = format == null ? "application/octet-stream" : format.getMimeType();
            builder.addFormDataPart(fileFieldName, fileExt,
                    RequestBody.create(MediaType.parse(mediaType), new File(fullName)));
        }
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder().url(url).post(requestBody).build();

        long start =SystemClock.elapsedRealtime();
        try {
            Response resp = HttpUtil.execute(request);
            ret.statusCode = resp.code();
            if(resp.isSuccessful())
                ret.body = resp.body().string();
            else
                resp.body().close();
        } catch (IOException e) {
            ret.hasError = true;
        }
        long end = SystemClock.elapsedRealtime();
        Log.d("uploadFile", "start : "  + start + " , end : " + end + ", used time : " + ((end - start) / 1000.0f));
        return ret;
    }


    public static HttpResponse postBytes(String url, byte[] params) {
        HttpResponse ret = new HttpResponse();
        // The bytes are sent unchanged under the form media type; nothing here encodes them.
        RequestBody requestBody = RequestBody.create(HttpUtil.FORM_MEDIA_TYPE, params);
        Request request = new Request.Builder().url(url).post(requestBody).build();

        try {
            Response resp = HttpUtil.execute(request);
            ret.statusCode = resp.code();
            if (resp.isSuccessful())
                ret.body = resp.body().string();
            else
                resp.body().close();
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }

    public static HttpResponse postGzip(String url, List<KeyValue> params) {
        HttpResponse ret = new HttpResponse();
        RequestBody requestBody = RequestBody.create(HttpUtil.FORM_MEDIA_TYPE, HttpUtil.buildQuery(params));
        Request request = new Request.Builder().url(url).post(requestBody).build();

        try {
            Response resp = HttpUtil.execute(request);
            ret.statusCode = resp.code();
            if (resp.isSuccessful()) {
                InputStream gzipStream = resp.body().byteStream();
                try {
                // If the body is not gzip data, this constructor throws. gzipStream still holds
                // the raw stream, so the finally block closes that and the catch sets hasError.
                gzipStream = new GZIPInputStream(gzipStream);
                ByteArrayOutputStream memstream = new ByteArrayOutputStream();
                int readBytes;
                int bufSize = 128 * 1024;
                byte[] buffer = new byte[bufSize];
                while (true) {
                    readBytes = gzipStream.read(buffer);
                    // A read of 0 or -1 ends the loop. The whole decompressed body is gathered in
                    // memory, up to 128 KiB per read.
                    if (readBytes > 0)
                        memstream.write(buffer, 0, readBytes);
                    else
                        break;
                }
                // toString decodes the bytes with the platform default charset.
                ret.body = memstream.toString();
                memstream.close();
                } finally {
                    gzipStream.close();
                }
            } else {
                resp.body().close();
            }
        } catch (IOException e) {
            ret.hasError = true;
        }
        return ret;
    }
}
