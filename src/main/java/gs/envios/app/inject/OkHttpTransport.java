package gs.envios.app.inject;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.util.StreamingContent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.aa;
import okhttp3.ab;
import okhttp3.u;
import okhttp3.v;
import okhttp3.y;
import okhttp3.z;

class OkHttpTransport extends HttpTransport {

    private final v client;

    OkHttpTransport(v client) {
        this.client = client;
    }

    @Override
    protected LowLevelHttpRequest buildRequest(String method, String url) {
        return new OkHttpRequest(method, url);
    }

    static class OkHttpResponse extends LowLevelHttpResponse {
        private final aa response;
        private final ab body;

        OkHttpResponse(aa response) {
            this.response = response;
            this.body = response.f();
        }

        @Override
        public InputStream getContent() {
            return body != null ? body.c() : null;
        }

        // reports the charset of the body's media type
        @Override
        public String getContentEncoding() {
            final u contentType = body.a();
            final Charset charset = contentType != null ? contentType.a() : null;
            return charset != null ? charset.name() : null;
        }

        @Override
        public long getContentLength() {
            return body.b();
        }

        @Override
        public String getContentType() {
            final u contentType = body.a();
            return contentType != null ? contentType.toString() : null;
        }

        @Override
        public String getStatusLine() {
            return response.c();
        }

        @Override
        public int getStatusCode() {
            return response.b();
        }

        @Override
        public String getReasonPhrase() {
            return response.c();
        }

        @Override
        public int getHeaderCount() {
            return response.e().a();
        }

        @Override
        public String getHeaderName(int index) {
            return response.e().a(index);
        }

        @Override
        public String getHeaderValue(int index) {
            return response.e().b(index);
        }
    }

    class OkHttpRequest extends LowLevelHttpRequest {

        private final y.a_2 requestBuilder;

        private final String method;

        OkHttpRequest(String method, String url) {
            this.requestBuilder = new y.a_2().a(url);
            this.method = method;
        }

        @Override
        public void addHeader(String name, String value) {
            if (!"Accept-Encoding".equals(name)) {
                requestBuilder.b(name, value);          // every header except Accept-Encoding is passed on
            }
        }

        @Override
        public LowLevelHttpResponse execute() throws IOException {

            final StreamingContent content = getStreamingContent();
            z body = null;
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

                body = new z() { 

                    @Override
                    public long a() {
                        return contentLength;
                    }

                    @Override 
                    @Nullable
                    public u b() {
                        return contentType != null ? u.a(contentType) : null;
                    }

                    @Override 
                    public void a(b.d sink) throws IOException {
                        content.writeTo(sink.d());
                    }

                };
            } else if (okhttp3.internal.c.f.b(method)) {
                body = z.a(null, "");
            }

            return new OkHttpResponse(client.a(requestBuilder.a(method, body).a()).a());        
        }
    }

}
