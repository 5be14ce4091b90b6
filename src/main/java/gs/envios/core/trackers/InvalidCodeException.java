/*
 * Checked exception for a tracking code the server rejected, keeping the code so callers can
 * report it. The one-argument constructor builds an English default message from the code, and the
 * two-argument constructor uses the server's message.
 */
package gs.envios.core.trackers;

public class InvalidCodeException extends Exception {
    private final String code;

    public InvalidCodeException(String code) {
        this(code, "The code '" + code + "' is not valid");
    }

    public InvalidCodeException(String code, String serverMessage) {
        super(serverMessage);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
