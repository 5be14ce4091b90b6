/*
 * Adapts an OkHttpClient to the Google HTTP client's HttpTransport. Each buildRequest returns a
 * request object that collects headers into an OkHttp Request.Builder. execute turns the streaming
 * content into an OkHttp RequestBody, runs the call synchronously on the shared client, and wraps
 * the result. The response wrapper reads status, headers and body straight from the OkHttp
 * Response.
 */
package gs.envios.app.inject;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

class OkHttpTransport extends HttpTransport {

    private final OkHttpClient client;

    OkHttpTransport(OkHttpClient client) {
        this.client = client;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new OkHttpRequest(method, url);
    }

    static class OkHttpResponse extends LowLevelHttpResponse {
        private final Response response;
        private final ResponseBody body;

        OkHttpResponse(Response response) {
            this.response = response;
            this.body = response.body();
        }

        @Override
        public InputStream getContent() {
            return body != null ? body.byteStream() : null;
        }

        // reports the charset of the body's media type
        @Override
        public String getContentEncoding() {
            final MediaType contentType = body.contentType();
            final Charset charset = contentType != null ? contentType.charset() : null;
            return charset != null ? charset.name() : null;
        }

        @Override
        public long getContentLength() {
            // OkHttp reports -1 when the length is unknown, and that value is passed through
            // unchanged.
            return body.contentLength();
        }

        @Override
        public String getContentType() {
            final MediaType contentType = body.contentType();
            return contentType != null ? contentType.toString() : null;
        }

        @Override
        public String getStatusLine() {
            // Both the status line and the reason phrase come from the response message, so this
            // status line does not include the protocol or the code.
            return response.message();
        }

        @Override
        public int getStatusCode() {
            return response.code();
        }

        @Override
        public String getReasonPhrase() {
            return response.message();
        }

        @Override
        public int getHeaderCount() {
            // Header indexes run from 0 to size minus one, and a repeated header name appears once
            // per value.
            return response.headers().size();
        }

        @Override
        public String getHeaderName(int index) {
            return response.headers().name(index);
        }

        @Override
        public String getHeaderValue(int index) {
            return response.headers().value(index);
        }
    }

    /**
     * A non-static inner class, so execute can reach the enclosing transport's client.
     */
    class OkHttpRequest extends LowLevelHttpRequest {

        private final Request.Builder requestBuilder;

        private final String method;

        OkHttpRequest(String method, String url) {
            this.requestBuilder = new Request.Builder().url(url);
            this.method = method;
        }

        @Override
        public void addHeader(String name, String value) {
            // OkHttp adds its own Accept-Encoding and decompresses gzip transparently only in that
            // case, so a caller-supplied value would leave compressed bytes in the response
            // stream.
            if (!"Accept-Encoding".equals(name)) {
                requestBuilder.addHeader(name, value);          // every header except Accept-Encoding is passed on
            }
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {

            final StreamingContent content = getStreamingContent();
            RequestBody body = null;
            // Entity headers are added only when there is content; a null content type, a null
            // encoding or a negative length simply leaves that header out.
            if (content != null) {
                final String contentType = getContentType();
                if (contentType != null) {
                    addHeader("Content-Type", contentType);
                }
                final String contentEncoding = getContentEncoding();
                if (contentEncoding != null) {
                    addHeader("Content-Encoding", contentEncoding);
                }
                final long contentLength = getContentLength();
                if (contentLength >= 0) {
                    addHeader("Content-Length", Long.toString(contentLength));
                }

                // A length of -1 tells OkHttp the size is unknown; writeTo streams the content
                // directly into the sink each time OkHttp writes the body.
                body = new RequestBody() { 

                    @Override
                    public long contentLength() {
                        return contentLength;
                    }

                    @Override 
                    @Nullable
                    public MediaType contentType() {
                        return contentType != null ? MediaType.get(contentType) : null;
                    }

                    @Override 
                    public void writeTo(okio.BufferedSink sink) throws IOException {
                        content.writeTo(sink.outputStream());
                    }

                };
            } else if (okhttp3.internal.http.HttpMethod.requiresRequestBody(method)) {
                // OkHttp refuses a null body for methods such as POST and PUT, so a request of
                // those methods without content gets an empty body instead.
                body = RequestBody.create(null, "");
            }

            // The call blocks the current thread until the response headers arrive; the returned
            // wrapper holds the open response body for the caller to read.
            return new OkHttpResponse(client.newCall(requestBuilder.method(method, body).build()).execute());        
        }
    }

}
