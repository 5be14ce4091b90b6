/*
 * Declares the blocking HTTP calls the rest of the code uses: a GET with query parameters, a
 * form-encoded POST and a JSON POST, each returning the response body as a stream.
 */
package gs.envios.core.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** GET/POST helper methods */
public interface HttpService
{

    InputStream get(String url,
                    Map<String, ?> parameters) throws IOException;

    InputStream post(String url,
                     Map<String, ?> parameters) throws IOException;

    /** Posts a JSON payload */
    InputStream postJSON(String url,
                         Object payloadObj) throws IOException;
    @Deprecated /* Use {@link #postJSON(String, java.lang.Object)} instead. */
    InputStream postJSON(String url,
                         Map<String, ?> parameters) throws IOException;

}
