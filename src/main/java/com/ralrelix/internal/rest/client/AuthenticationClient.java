/*
 * Builds one pooled Apache HTTP client with 30-second timeouts and gives it HTTP Basic credentials
 * for the hosts of the configured base and secondary URLs. The persistence layer supplies
 * credentials at construction and again through onSettingChanged. Both routes go through
 * applyCredentials into the client's credentials provider. At request time a first-position
 * interceptor turns matching stored credentials into a preemptive Basic scheme, so the first
 * request already carries them rather than waiting for a 401 challenge.
 */
package com.ralrelix.internal.rest.client;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.persistence.SettingChangeListener;
import com.ralrelix.logging.Logger;

/**
 * Manages HTTP client to communicate with authenticated REST services.
 * This implementation supports streamlined adoption of simple
 * HTTP basic authentication services.
 * <p>
 * If calls are made by multiple threads, this class is thread-safe. This
 * thread safety is provided by ({@link org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager}).
 *
 */
public class AuthenticationClient implements SettingChangeListener {
  private static final Logger log = LoggerFactory.getLogger(AuthenticationClient.class.getName());
  public DefaultHttpClient httpClient;
  private Persistence config;

  /**
   * Handle up to date configuration information. This is used so that credential
   * changes are properly applied.
   *
   * @param config
   */
  public AuthenticationClient(Persistence config) {
    this.config = config;

    // Subscribes to changes under the "Authentication_Properties" key; onSettingChanged handles
    // them.
    this.config.addListener(this, "Authentication_Properties");

    // This throwaway client is used only to obtain a default params object; the real client below
    // is built on those same params.
    DefaultHttpClient tmp = new DefaultHttpClient();
    HttpParams params = tmp.getParams();

    // 30 * 1000 = 30000 ms, used both as the connect timeout and as the socket read timeout.
    HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
    HttpConnectionParams.setSoTimeout(params, 30 * 1000);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    // The thread-safe connection manager lets several threads share this one client, such as the
    // background threads started by AsyncCallTemplate.
    httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);

    // apply existing credentials
    AuthCredentials creds = this.config.getAuthCredentials();
    // This must follow the client's creation, because applyCredentials reads the client's
    // credentials provider; with no stored credentials the client starts without any.
    if (null != creds) {
      applyCredentials(creds.username, creds.password);
    }

    // Index 0 places this interceptor ahead of the others, so the auth state is prepared before
    // any later interceptor runs.
    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      @Override
      public void process(
          final HttpRequest httpRequest,
          final HttpContext httpContext) {

        AuthState authState = (AuthState) httpContext.getAttribute(
            ClientContext.TARGET_AUTH_STATE);

        CredentialsProvider credsProvider = (CredentialsProvider) httpContext.
            getAttribute(ClientContext.CREDS_PROVIDER);

        HttpHost targetHost = (HttpHost) httpContext.getAttribute(
            ExecutionContext.HTTP_TARGET_HOST);

        // A scheme is already set once authentication has been negotiated for this context, and it
        // is then left alone.
        if (authState.getAuthScheme() == null) { //if not preemptive authentication
          // The lookup uses the target's host and port, which matches scopes stored with port -1
          // by setScopeCredentials, since -1 means any port.
          AuthScope authScope = new AuthScope(
              targetHost.getHostName(),
              targetHost.getPort());

          // Check if the credentials provider have the credentials of a given host
          Credentials creds = credsProvider.getCredentials(authScope);

          // prepare basic credentials for preemptive authentication
          if (creds != null) {
            // Setting a BasicScheme with the credentials here makes the client send the
            // Authorization header on this request itself.
            authState.setAuthScheme(new BasicScheme());
            authState.setCredentials(creds);
          }
        }

      }
    }, 0);

    this.httpClient = httpClient;
  }

  /**
   * One credential pair is registered for both the base URL host and the secondary URL host.
   */
  private void applyCredentials(String username, String password) {
    Credentials creds = new UsernamePasswordCredentials(username, password);
    CredentialsProvider credsProvider = httpClient.getCredentialsProvider();

    String authApiBaseUrl = config.getBaseUrl();
    String braaUrl = config.getSecondaryUrl();

    // A malformed base URL aborts before the secondary URL is handled, so neither host gets
    // credentials in that case.
    try {
      setScopeCredentials(authApiBaseUrl, creds, credsProvider);
      setScopeCredentials(braaUrl, creds, credsProvider);
    } catch (URISyntaxException use) {
      // credentials are not applied for a malformed URL
    }
  }

  private static void setScopeCredentials(String path, Credentials creds, CredentialsProvider credsProvider) throws URISyntaxException {
    // Only the host is kept; the scope uses port -1 and any realm. For example, a base URL whose
    // host is h yields the scope (h, any port, any realm).
    URI current = new URI(path);
    credsProvider.setCredentials(new AuthScope(current.getHost(), -1, AuthScope.ANY_REALM), creds);
  }

  @Override
  public final void onSettingChanged(String key, Object value) {
    // Any other key, a null value or a value of another type is ignored, so the previously applied
    // credentials stay in place.
    if ("Authentication_Properties" == key &&
        value instanceof AuthCredentials) {
      AuthCredentials creds = (AuthCredentials) value;
      applyCredentials(creds.username, creds.password);
    }
  }
}
