/*
 * Keeps the HTTP service, Gson instance and a decrypt URL built from the injected API endpoint; it
 * has no methods besides the constructor.
 */
package gs.envios.core.decrypt;

import com.google.gson.Gson;
import com.google.inject.Inject;

import gs.envios.core.APIEndpoint;
import gs.envios.core.http.HttpService;

public class RemoteDecryptionService implements DecryptionService
{
    private final HttpService httpService;
    private final Gson gson;
    private final String endpointUrl;


    @Inject
    public RemoteDecryptionService(HttpService httpService,
                                   Gson gson,
                                   @APIEndpoint String apiEndpoint)
    {
        this.httpService = httpService;
        this.gson = gson;
        // The suffix is appended as is, so an endpoint "x" gives "x/decrypt/", and one ending in a
        // slash gives a double slash.
        this.endpointUrl = apiEndpoint + "/decrypt/";
    }
}
