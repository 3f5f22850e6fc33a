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

/**
 * Supplies a Bearer value from the shared TokenSet, storing each newly fetched token back into it.
 */
public class GoogleAuthenticator implements com.burgstaller.okhttp.digest.a {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.caldav.google.GoogleAuthenticator");

    private TokenSet tokenSet;
    private OkHttpClient client;

    public GoogleAuthenticator(TokenSet tokenSet) {
        this.tokenSet = tokenSet;

        this.client = new OkHttpClient().y().a();
    }

    private Token fetchTokenByCode(String code) throws SardineException {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("code", code)
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", "http://127.0.0.1:9004");
        String query = builder.build().getQuery();
        // The form body must be bare name=value pairs, so a leading "?" is dropped.
        if (query.startsWith("?"))
            query = query.substring(1);

        Request request = new Request.Builder()
                .a("https://www.googleapis.com/oauth2/v4/token")
                .a(RequestBody.create(MediaType.a("application/x-www-form-urlencoded"), query))
                .c();

        Response response = client.newCall(request).a();

        // A SardineException thrown here is turned into NoPermissionToGoogleCalendar by
        // addAuthorization.
        if (!response.c())
            throw new SardineException("", response.b(), response.d());

        // An error body still yields a Token, with error set and accessToken left null.
        return new Token().parseResponse(response.g().e());
    }

    private Token fetchTokenByRefresh(String refreshToken) throws SardineException {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("client_id", "YOUR_CLIENT_ID.apps.googleusercontent.com")
                .appendQueryParameter("scope", "https://www.googleapis.com/auth/calendar")
                .appendQueryParameter("refresh_token", refreshToken)
                .appendQueryParameter("grant_type", "refresh_token");
        String query = builder.build().getQuery();
        if (query.startsWith("?"))
            query = query.substring(1);

        Request request = new Request.Builder()
                .a("https://www.googleapis.com/oauth2/v4/token")
                .a(RequestBody.create(MediaType.a("application/x-www-form-urlencoded"), query))
                .c();

        Response response = client.newCall(request).a();

        if (!response.c())
            throw new SardineException("", response.b(), response.d());

        return new Token().parseResponse(response.g().e());
    }

    @Override
    public Request authenticate(Route route, Response response) throws SardineException, NoPermissionToGoogleCalendar {
        Request request = response.a();

        return addAuthorization(request);
    }

    private Request addAuthorization(Request request) throws SardineException, NoPermissionToGoogleCalendar {
        // A Bearer value already on this request means that token was not accepted. Clearing it
        // forces a new one below.
        String currentAuthorizationString = request.a("Authorization");
        if (currentAuthorizationString != null)
            if (currentAuthorizationString.startsWith("Bearer") || currentAuthorizationString.startsWith("bearer")) {
                LOG.c("AuthorizationToken was revoked…");
                tokenSet.setAuthorizationToken((Token) null);
            }

        try {
            // First the stored refresh token is tried. If that fails for any reason, the code is
            // exchanged again and the new refresh token is used.
            if (tokenSet.getAuthorizationToken() == null) {
                LOG.c("Authroization token is null…");

                // Authorization token is null, fetch a new one
                if (tokenSet.getRefreshToken() != null) {
                    LOG.c("Getting new authorization token with refresh token…");
                    try {
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    } catch (Exception e) {
                        LOG.c("Getting new refresh token with code…");
                        // The code exchange's whole response is kept as the refresh Token. Only
                        // its refresh_token field is used afterwards.
                        tokenSet.setRefreshToken(fetchTokenByCode(tokenSet.getCode()));
                        LOG.c("Getting new authorization token with refresh token…");
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    }
                } else {
                    LOG.c("Refresh token is null…");

                    if (tokenSet.getCode() != null) {
                        LOG.c("Getting new refresh token with code…");

                        tokenSet.setRefreshToken(fetchTokenByCode(tokenSet.getCode()));
                        LOG.c("Getting new authorization token with refresh token…");
                        tokenSet.setAuthorizationToken(fetchTokenByRefresh(tokenSet.getRefreshToken().getRefreshToken()));
                    }
                }
            }
        }
        catch (IOException e) {
            // Token-endpoint failures become NoPermissionToGoogleCalendar. Other I/O errors
            // propagate unchanged.
            if (e instanceof SardineException) {
                throw new NoPermissionToGoogleCalendar(e);
            } else
                throw e;
        }

        // Authorization token is now set, using it
        String token = tokenSet.getAuthorizationToken().getAccessToken();

        // Uses the same "Bearer " prefix that the check above detects if this request is rejected
        // again.
        return request.e().a("Authorization", "Bearer " + token).c();
    }

    @Override
    public Request a(Request request) throws SardineException, NoPermissionToGoogleCalendar {
        return addAuthorization(request);
    }
}
