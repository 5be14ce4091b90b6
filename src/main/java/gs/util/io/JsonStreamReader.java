/*
 * Decodes a byte stream as UTF-8, whatever the platform's default charset.
 */
package gs.util.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a JSON body as UTF-8.
 */
public class JsonStreamReader extends InputStreamReader {

    public JsonStreamReader(InputStream in) {
        super(in, StandardCharsets.UTF_8);
    }
}
