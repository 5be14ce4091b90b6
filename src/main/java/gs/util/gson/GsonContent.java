/*
 * Wraps a Gson instance and an object as an HTTP request body; the content type is fixed to UTF-8
 * JSON, and writeTo serializes the object straight onto the stream.
 */
package gs.util.gson;

import com.google.api.client.http.AbstractHttpContent;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A request body holding an object written as JSON in UTF-8.
 */
public class GsonContent extends AbstractHttpContent {

    private final Gson gson;
    private final Object payload;

    public GsonContent(Gson gson, Object payload) {
        super("application/json; charset=UTF-8");
        this.gson = gson;
        this.payload = payload;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        gson.toJson(payload, writer);
        // Flushes without closing, since closing the writer would close the caller's stream;
        // without the flush, buffered characters could be lost.
        writer.flush();
    }
}
