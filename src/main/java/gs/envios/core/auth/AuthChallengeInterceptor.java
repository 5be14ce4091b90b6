/*
 * Attaches itself to every request it initializes, as both the pre-send interceptor and the
 * handler for failed responses. Before each send, intercept copies the stored challenge answer
 * into the Auth-Challenge header. When a 403 brings a new challenge, handleResponse computes the
 * answer, stores it and re-attaches itself so the retry carries it. The stored answer is a single
 * field on a singleton, so every request built through this instance sends the latest answer.
 */
package gs.envios.core.auth;

import com.google.api.client.util.Base64;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** Sends the Auth-Challenge header and answers a 403 challenge with the cipher, then retries. */
@Singleton
public class AuthChallengeInterceptor implements HttpExecuteInterceptor, HttpRequestInitializer,
    HttpUnsuccessfulResponseHandler {

  private final Provider<Cipher> cipherProvider;
  /**
   * Null until the first 403 challenge has been answered; each later answer overwrites it.
   */
  private String challenge;

  @Inject
  public AuthChallengeInterceptor(Provider<Cipher> cipherProvider) {
    this.cipherProvider = cipherProvider;
  }

  @Override public void initialize(HttpRequest request) throws IOException {
    request.setInterceptor(this);
    request.setUnsuccessfulResponseHandler(this);
  }

  @Override public void intercept(HttpRequest request) throws IOException {
    request.getHeaders().set("Auth-Challenge", getChallenge());
  }

  /**
   * Only a 403 that carries an Auth-Challenge header is answered. The header goes through Base64,
   * then the provided cipher, then Base64 again, and is stored so the retried request sends it.
   */
  @Override public boolean handleResponse(HttpRequest request, HttpResponse response,
      boolean retrySupported) throws IOException {
    if (response.getStatusCode() != HttpStatusCodes.STATUS_CODE_FORBIDDEN) return false;
    String responseChallenge = response.getHeaders().getFirstHeaderStringValue("Auth-Challenge");
    if (responseChallenge != null) {
      try {
        byte[] challengeBytes = Base64.decodeBase64(responseChallenge);
        byte[] responseBytes = cipherProvider.get().doFinal(challengeBytes);
        setChallenge(Base64.encodeBase64String(responseBytes));
        // Re-registers this object on the request before the retry, keeping both the header hook
        // and the response handler in place.
        initialize(request);
        return true;
      } catch (GeneralSecurityException e) {
        // Only IOException may leave handleResponse, so cipher failures are wrapped in one.
        throw new IOException("cipher.doFinal failed!", e);
      }
    }
    return false;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }
}
