/*
 * Rejects UnknownHostException, EOFException and SocketException, subclasses included, from
 * reporting; every other throwable, and null, passes.
 */
package gs.envios.app.logging;

import java.io.EOFException;
import java.net.SocketException;
import java.net.UnknownHostException;

class ExceptionFilter {
    public static boolean shouldReport(Throwable throwable) {
        return !(throwable instanceof UnknownHostException) &&
                !(throwable instanceof EOFException) && !(throwable instanceof SocketException);
    }
}
