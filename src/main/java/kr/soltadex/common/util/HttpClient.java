/*
 * Posts a JSON body with optional headers through one OkHttpClient held in a static field, so
 * every HttpClient instance reuses the same client and its connection pool.
 */
package kr.soltadex.common.util;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON bodies over HTTP.
 */
public class HttpClient {
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public Response post(String url, Map<String, String> headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON_TYPE, body));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The caller must close the returned Response to free the connection; a non-2xx status
        // comes back as a Response, and only I/O failures throw.
        return CLIENT.newCall(builder.build()).execute();
    }
}
