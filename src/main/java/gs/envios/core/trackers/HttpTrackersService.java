/*
 * Tracks one shipment code by POSTing it to the API's track endpoint and reading the JSON reply
 * into a TrackResponse with Gson. The request factory, Gson instance and endpoint base come from
 * Guice injection. Server-reported error kinds are turned into the checked or IOException-based
 * exceptions declared by TrackersService; otherwise the result array is returned as parsed.
 */
package gs.envios.core.trackers;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.inject.Inject;

import gs.envios.core.APIEndpoint;
import gs.envios.core.model.TrackResponse;
import gs.envios.core.model.TrackResult;
import gs.util.io.JsonStreamReader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class HttpTrackersService implements TrackersService {
    private final HttpRequestFactory requestFactory;
    private final Gson gson;
    private final String endpoint;

    @Inject
    public HttpTrackersService(HttpRequestFactory requestFactory, Gson gson, @APIEndpoint String endpoint) {
        this.requestFactory = requestFactory;
        this.gson = gson;
        // The "/track/" suffix is added once here, so each request only appends the encoded
        // service name.
        this.endpoint = endpoint + "/track/";
    }

    @Override
    public TrackResult[] trackCode(String service, String code, Locale locale, boolean noCache) throws InvalidCodeException, IOException {
        // The service name becomes a URL path segment, so it is percent-encoded; the code travels
        // in the form-encoded body instead.
        String url = endpoint + URLEncoder.encode(service, "UTF-8");
        Map<String, String> param = ImmutableMap.of("code", code);
        HttpRequest request = requestFactory.buildPostRequest(new GenericUrl(url), new UrlEncodedContent(param));
        // Only the language part of the locale is sent; for example, Spanish in Argentina is sent
        // as "es".
        request.getHeaders().set("Accept-Language", locale.getLanguage());
        if (noCache) {
            // Asks any intermediate caches to fetch a fresh reply when the caller demands it.
            request.getHeaders().setCacheControl("no-cache");
        }

        HttpResponse response = request.execute();

        // The try-with-resources closes the reader after parsing, on both the return path and the
        // exception paths.
        try (JsonStreamReader reader = new JsonStreamReader(response.getContent())) {
            TrackResponse trackResponse = gson.fromJson(reader, TrackResponse.class);

            if (trackResponse.error != null) {
                // INVALID_CODE carries the requested code and server message; NEED_UPDATE and
                // TRY_LATER have their own IOException subtypes; UNKNOWN or any other kind becomes
                // a plain IOException with the server message.
                switch (trackResponse.error) {
                    case INVALID_CODE:
                        throw new InvalidCodeException(code, trackResponse.message);
                    case NEED_UPDATE:
                        throw new NeedUpdateException();
                    case TRY_LATER:
                        throw new TryLaterException();
                    default:
                        throw new IOException(trackResponse.message);
                }
            }

            // This is null when the reply has no "results" field.
            return trackResponse.trackResults;
        }
    }

    @Override
    public boolean canTrackService(String service) {
        // Every service name is accepted; the server decides whether it can be tracked.
        return true;
    }
}
