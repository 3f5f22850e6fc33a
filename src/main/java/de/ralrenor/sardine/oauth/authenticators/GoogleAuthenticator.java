/*
 * Supplies OkHttp requests with a Google OAuth bearer header, getting tokens from Google's token
 * endpoint as needed. Both OkHttp entry points lead to addAuthorization. It drops a token the
 * server just refused and, when no access token is held, turns the stored code into a refresh
 * token and the refresh token into an access token. Every new token is written into the TokenSet
 * passed in, so the caller's set reflects it.
 */
package de.ralrenor.sardine.oauth.authenticators;

import android.net.Uri;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.oauth.Token;
import de.ralrenor.sardine.oauth.TokenSet;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAuthenticator implements com.burgstaller.okhttp.digest.CachingAuthenticator {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.caldav.google.GoogleAuthenticator");

    /**
     * Shared with the caller and changed in place by addAuthorization.
     */
    private TokenSet tokenSet;
    private OkHttpClient client;

    public GoogleAuthenticator(TokenSet tokenSet) {
        this.tokenSet = tokenSet;

        this.client = new OkHttpClient().newBuilder().build();
    }

    /**
     * Authorization-code grant: the returned Token carries the refresh token that
     * fetchTokenByRefresh needs later.
     */
    private Token fetchTokenByCode(String code) throws IOException {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("code", code)
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", "http://127.0.0.1:9004");
        String query = builder.build().getQuery();
        if (query.startsWith("?"))
            query = query.substring(1);

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query))
                .build();

        Response response = client.newCall(request).execute();

        // Any non-2xx status becomes a SardineException with its code and message, which
        // addAuthorization turns into NoPermissionToGoogleCalendar.
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException("", response.code(), response.message());
        }

        return new Token().parseResponse(response.body().string());
    }

    /**
     * Refresh grant for the calendar scope; the access token of the Token it returns is what goes
     * into the Authorization header.
     */
    private Token fetchTokenByRefresh(String refreshToken) throws IOException {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
                .appendQueryParameter("scope", "https://www.googleapis.com/auth/calendar")
                .appendQueryParameter("refresh_token", refreshToken)
                .appendQueryParameter("grant_type", "refresh_token");
        String query = builder.build().getQuery();
        if (query.startsWith("?"))
            query = query.substring(1);

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), query))
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException("", response.code(), response.message());
        }

        return new Token().parseResponse(response.body().string());
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // Called after a challenge response; the refused request is rebuilt with a new header and
        // handed back for OkHttp to send again.
        Request request = response.request();

        return addAuthorization(request);
    }

    private Request addAuthorization(Request request) throws IOException {
        String currentAuthorizationString = request.header("Authorization");
        // A bearer header on the incoming request means the server just refused that token, so it
        // is dropped to force a new one.
        if (currentAuthorizationString != null)
            if (currentAuthorizationString.startsWith("Bearer") || currentAuthorizationString.startsWith("bearer")) {
                LOG.info("AuthorizationToken was revoked…");
                tokenSet.setAuthorizationToken((Token) null);
            }

        try {
            if (tokenSet.getAuthorizationToken() == null) {
                LOG.info("Authroization token is null…");

                // Authorization token is null, fetch a new one
                if (tokenSet.getRefreshToken() != null) {
                    LOG.info("Getting new authorization token with refresh token…");
                    // If the refresh fails for any reason, the code is used again to get a fresh
                    // refresh token and then an access token; a failure here goes to the outer
                    // catch.
                    try {
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    } catch (Exception e) {
                        LOG.info("Getting new refresh token with code…");
                        tokenSet.setRefreshToken(fetchTokenByCode(tokenSet.getCode()));
                        LOG.info("Getting new authorization token with refresh token…");
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    }
                } else {
                    LOG.info("Refresh token is null…");

                    // With neither a refresh token nor a code, nothing is fetched and the
                    // authorization token stays null.
                    if (tokenSet.getCode() != null) {
                        LOG.info("Getting new refresh token with code…");

                        tokenSet.setRefreshToken(fetchTokenByCode(tokenSet.getCode()));
                        LOG.info("Getting new authorization token with refresh token…");
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    }
                }
            }
        }
        catch (IOException e) {
            // Only HTTP errors from the token endpoint are wrapped; network and other I/O errors
            // pass through unchanged.
            if (e instanceof SardineException) {
                throw new NoPermissionToGoogleCalendar(e);
            } else
                throw e;
        }

        // Authorization token is now set, using it
        String token = tokenSet.getAuthorizationToken().getAccessToken();

        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }

    @Override
    public Request authenticateWithState(Route route, Request request) throws IOException {
        return addAuthorization(request);
    }
}
