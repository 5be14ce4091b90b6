/*
 * Implements HttpService over one shared request factory. Each method builds a GenericUrl,
 * attaches either query parameters or a body, executes the request synchronously and hands back
 * the response body stream. JSON bodies are serialized with the injected Gson; when CoreModule
 * supplies it, that Gson carries the byte[] and Date adapters.
 */
package gs.envios.core.http;

import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.gson.Gson;
import com.google.inject.Inject;

import gs.util.gson.GsonContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** @see HttpService */
public class DefaultHttpService implements HttpService
{

    protected final HttpRequestFactory requestFactory;
    private final Gson gson;


    /**
     * @param requestFactory the request factory to use.
     * @param gson the Gson instance to use for serializing JSON payloads
     * @see com.google.api.client.http.HttpTransport#createRequestFactory(com.google.api.client.http.HttpRequestInitializer)
     */
    @Inject
    public DefaultHttpService(HttpRequestFactory requestFactory,
                              Gson gson)
    {
        this.requestFactory = requestFactory;
        this.gson = gson;
    }

    @Override
    public InputStream get(String url,
                           Map<String, ?> parameters) throws IOException
    {
        GenericUrl genericUrl = new GenericUrl(url);
        if (parameters != null)
        {
            // Parameters become query-string entries; a null map sends the bare URL.
            genericUrl.putAll(parameters);
        }
        HttpRequest request = requestFactory.buildGetRequest(genericUrl);

        HttpResponse response = request.execute();
        // The caller owns this stream and must close it to release the connection.
        return response.getContent();
    }

    @Override
    public InputStream post(String url,
                            Map<String, ?> parameters) throws IOException
    {
        GenericUrl genericUrl = new GenericUrl(url);
        // A null map still produces a POST, just with an empty body instead of a form-encoded one.
        HttpContent content = parameters != null ? new UrlEncodedContent(parameters) : new EmptyContent();
        HttpRequest request = requestFactory.buildPostRequest(genericUrl, content);

        HttpResponse response = request.execute();
        return response.getContent();
    }

    @Override @Deprecated
    public InputStream postJSON(String url, Map<String, ?> parameters) throws IOException
    {
        // The cast selects the Object overload; without it this call would resolve back to this
        // same method.
        return postJSON(url, (Object)parameters);
    }

    @Override
    public InputStream postJSON(String url, Object payloadObj) throws IOException
    {
        GenericUrl genericUrl = new GenericUrl(url);
        HttpContent content = new GsonContent(gson, payloadObj);
        HttpRequest request = requestFactory.buildPostRequest(genericUrl, content);
        // Asks the server to answer in JSON.
        request.getHeaders().setAccept("application/json");

        HttpResponse response = request.execute();
        return response.getContent();
    }
}
