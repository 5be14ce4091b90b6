/*
 * Gson-mapped error payload holding a message, optional details and a flag marking the error as
 * critical.
 */
package gs.envios.core.model;

import com.google.gson.annotations.SerializedName;

public class ApiError {
    @SerializedName("message")
    public String message;

    @SerializedName("details")
    public String details;

    @SerializedName("critical")
    public boolean critical;
}
