/*
 * Gson-mapped body of a tracking reply, with an optional message, the array of results and an
 * error kind. HttpTrackersService turns the error kind into exceptions, so a non-null error means
 * the results are ignored.
 */
package gs.envios.core.model;

import com.google.gson.annotations.SerializedName;

public class TrackResponse {
    @SerializedName("message")
    public String message;

    @SerializedName("results")
    public TrackResult[] trackResults;

    @SerializedName("error")
    public ErrorType error;

    public enum ErrorType {
        /** Código inválido */
        INVALID_CODE,

        /** Necesita actualizar */
        NEED_UPDATE,

        /** Intente mas tarde */
        TRY_LATER,

        /** Error desconocido */
        UNKNOWN,
    }
}
