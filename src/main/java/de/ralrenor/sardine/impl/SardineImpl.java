/*
 * WebDAV client that sends every request through an OkHttp client, which is built lazily on the
 * first call from a builder set up in the constructor. The builder stacks several interceptors:
 * one follows redirects, one logs failures and turns OkHttp's 204/205 body errors into empty
 * responses, and, when credentials are given, authentication backed by a shared authentication
 * cache. Public operations build a request and pass it to execute. They then either check the
 * status themselves or hand the status code, body stream and reason phrase to a ResponseHandler.
 * Once the client exists the builder is discarded, so configuration and customizeClient only take
 * effect before the first request.
 */
package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import de.ralrenor.sardine.DavResource;
import de.ralrenor.sardine.impl.body.StreamRequestBody;
import de.ralrenor.sardine.impl.handler.MultistatusHandler;
import de.ralrenor.sardine.impl.handler.ResponseHandler;
import de.ralrenor.sardine.impl.handler.VoidHandler;
import de.ralrenor.sardine.impl.handler.caldav.PrincipalHandler;
import de.ralrenor.sardine.model.Multistatus;
import de.ralrenor.sardine.oauth.TokenSet;
import de.ralrenor.sardine.oauth.authenticators.GoogleAuthenticator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.deprecatedutils.util.UriUtils;
import tk.beldavio.android.utils.IoUtils;

/**
 WebDAV client built on OkHttp.
 */
public class SardineImpl implements Closeable {

    /**
     * log serves the interceptors and execute, while implLog serves listDepth.
     */
    private static final Logger log = LoggerFactory.getLogger("de.ralrenor.sardine.SardineImpl");
    private static final Logger implLog = LoggerFactory.getLogger("de.ralrenor.sardine.impl.SardineImpl");

    /**
     * Null until the first execute builds it; close does nothing while it is still null.
     */
    private OkHttpClient client;
    /**
     * Holds all configuration until execute builds the client, after which it is set to null, so
     * nothing may touch it after the first request.
     */
    private OkHttpClient.Builder clientBuilder;

    private TokenSet tokenSet;
    /**
     * Shared by the authenticator decorator and the cache interceptor. It is null when neither a
     * username nor credentials were given, which also turns off the warm-up request in putStream.
     */
    private Map<String, CachingAuthenticator> authCache;

    /**
     * Without credentials no authenticator is installed, so 401 responses reach the caller's
     * status checks unchanged.
     */
    public SardineImpl() {
        this(null, null);
    }

    /**
     * credentials holds either a serialized token set or a plain password; configure decides which
     * by trying to parse it.
     */
    public SardineImpl(final String username, final String credentials) {
        this.configure(username, credentials);
    }

    private void configure(final String username, final String credentials) {
        this.clientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        Response response = chain.proceed(request);

                        // Follows at most 10 hops; if the tenth response is still a redirect it is
                        // returned as is. Example: 301 to A, then 302 to B, then 200 takes two
                        // passes and returns the 200 carrying Location B.
                        int maxRedirects = 10;
                        for (int count = 0; count < maxRedirects; count++) {
                            if (!response.isRedirect()) {
                                break;
                            }
                            String location = response.header("Location");

                            // A redirect without a Location header is returned to the caller
                            // unchanged.
                            if (TextUtils.isEmpty(location)) {
                                break;
                            }

                            // Follow redirects
                            response.close();

                            try {
                                // Request.Builder.url throws for a string it cannot parse as an
                                // absolute http or https URL, so a relative Location falls through
                                // to resolution against the current request URL.
                                request = request.newBuilder()
                                        .url(location)
                                        .build();
                            } catch (Exception e) {
                                // probably a relative URL
                                request = request.newBuilder()
                                        .url(request.url().resolve(location))
                                        .build();
                            }
                            response = chain.proceed(request);

                            if (!response.isRedirect()) {
                                // The final non-redirect response carries the last Location, so
                                // that executeHandler can give a PrincipalHandler the URL that
                                // actually answered.
                                response = response.newBuilder()
                                        .header("Location", location)
                                        .build();
                            }
                        }

                        return response;
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        final Request request = chain.request();
                        final long start = System.currentTimeMillis();
                        try {
                            return chain.proceed(request);
                        } catch (ProtocolException pe) {
                            final String message = pe.getMessage();
                            // OkHttp rejects 204 and 205 responses that declare a body. Those are
                            // rebuilt here as empty responses with the same code, so callers treat
                            // them as success.
                            if (message != null && message.matches("HTTP (204|205) had non-zero Content-Length:.*")) {
                                log.warn("{} request: {} with error: [{}] converted to empty response.",
                                        new Object[]{request.method(), request.url(), pe.getMessage()});
                                return new Response.Builder()
                                        .request(request)
                                        .code(message.contains("204") ? 204 : 205)
                                        .body(ResponseBody.create(MediaType.parse("binary/octet-stream"), ""))
                                        .protocol(Protocol.HTTP_1_1)
                                        .build();
                            }
                            // This is rethrown from inside a catch clause, so the generic catch
                            // below does not log it.
                            throw pe;
                        } catch (Exception e) {
                            // Elapsed time in milliseconds, logged with the method and URL before
                            // the exception propagates unchanged.
                            final long end = System.currentTimeMillis() - start;
                            log.error("{} request: {} failed [{}ms]: {}, {}",
                                    new Object[]{request.method(), request.url(), end, e.getClass(), e.getMessage()});
                            throw e;
                        }
                    }
                })
                .addNetworkInterceptor(
                        new Interceptor() {
                            // Passes each request to the network unchanged.
                            @Override
                            public Response intercept(Chain chain) throws IOException {
                                final Request request = chain.request();
                                return chain.proceed(request);
                            }
                        }
                )
                .followRedirects(false)
                .followSslRedirects(false);

        // Authentication is installed when either the username or the credentials string is
        // non-empty.
        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(credentials)) {
            final AuthenticatorRegistry.Builder builder = new AuthenticatorRegistry.Builder();

            try {
                // Any parse failure is swallowed, and the credentials are then used as a password.
                this.tokenSet = TokenSet.parse(credentials);
                if (this.tokenSet != null && this.tokenSet.getType() == TokenSet.TYPE.GOOGLE) {
                    // Only a Google token set registers the bearer authenticator; any other
                    // outcome leaves the registry empty and falls through to digest and basic.
                    builder.register("bearer", new GoogleAuthenticator( this.tokenSet ));
                }
            } catch (final Exception e) {
                // no token set, fall back to username and password
            }

            // Digest is registered before basic, and both share one Credentials object built from
            // the username and the raw credentials string.
            if ( builder.authenticators.size() == 0 ) {
                final Credentials creds = new Credentials( username, credentials );

                final BasicAuthenticator basicAuth = new BasicAuthenticator( creds );
                builder.register("digest", new DigestAuthenticator( creds ))
                        .register("basic", basicAuth);
            }

            this.authCache = new ConcurrentHashMap<>();

            // The decorator stores authenticators that succeeded in authCache, and the interceptor
            // uses them to authenticate later requests without first waiting for a challenge.
            this.clientBuilder
                    .authenticator(new CachingAuthenticatorDecorator( builder.build(), this.authCache ))
                    .addInterceptor( new AuthenticationCacheInterceptor( this.authCache ) );

        }
    }

    /**
     * Null unless the credentials parsed as a token set.
     */
    public TokenSet getTokenSet() {
        return tokenSet;
    }

    /**
     * Called once, just before the client is built, so a subclass can still change the builder
     * here.
     */
    protected void customizeClient(OkHttpClient.Builder builder) {
    }

    /**
     * Depth 1 returns the collection itself plus its direct members.
     */
    public List<DavResource> list(String url) throws IOException {
        return listDepth(url, 1);
    }

    public List<DavResource> listDepth(String url, int depth) throws IOException {
        implLog.warn("list");

        // Sends PROPFIND with an allprop body; MultistatusHandler throws for a non-2xx status
        // before any parsing happens.
        final List<de.ralrenor.sardine.model.Response> responses = this.<Multistatus>executeHandler(new Request.Builder()
                .url(url)
                .addHeader("Depth", Integer.toString(depth))
                .method("PROPFIND", RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\">  <D:allprop/></D:propfind>"))
                , new MultistatusHandler())
                .getResponse();

        final List<DavResource> resources = new ArrayList<>(responses.size());
        // An entry whose href cannot become a URI is logged and skipped, so the result can be
        // shorter than the server's response list.
        for (final de.ralrenor.sardine.model.Response resp : responses) {
            try {
                final DavResource resource = new DavResource(resp);
                resources.add(resource);
            } catch (URISyntaxException e) {
                // skip any unparseable resources returned by server
                implLog.warn(String.format("Ignore resource with invalid URI %s", resp.getHref()));
            }
        }

        return resources;
    }

    public InputStream get(final String url) {
        return getWithHeaders(url, Collections.emptyMap());
    }

    @SneakyThrows
    public InputStream getWithHeaders(final String url, final Map<String, String> headers) {
        final Request.Builder builder = new Request.Builder()
                .url(url)
                .get();
        // Headers are added rather than replaced, so they are sent alongside the User-Agent that
        // execute adds.
        for ( final String key : headers.keySet() ) {
            builder.addHeader(key, headers.get(key));
        }

        final Response response = execute( builder );
        try {
            checkResponse( response );
            // On success the body stream is returned still open, and the caller must close it to
            // free the connection.
            return response.body().byteStream();
        } catch ( final Exception e ) {
            // checkResponse throws its IOException undeclared
            if ( e instanceof IOException ) {
                // A failed response is closed before the exception is rethrown, so a non-2xx
                // status leaves no open body behind.
                IoUtils.closeQuietly( response );
            }
            throw e;
        }
    }

    @SneakyThrows
    private void checkResponse(final Response response) {
        // isSuccessful means a 2xx code; the status code and reason phrase are carried in the
        // thrown exception.
        if (!response.isSuccessful()) {
            // An expected response code was not returned.
            throw new SardineException("Unexpected response", response.code(), response.message());
        }
    }

    public void putBytes(final String url, final byte[] data, final String contentType) {
        // Unlike putStream, this makes no warm-up request before the PUT.
        putRequestBody(url, RequestBody.create(MediaType.parse(contentType), data), new HashMap<>());
    }

    public void putStream(final String url, final InputStream data, final String contentType) {
        // When authentication is configured but nothing is cached yet, a PROPFIND to the same URL
        // fills the cache first, so the PUT can be authenticated up front.
        if ( this.authCache != null && this.authCache.size() == 0 ) {
            // try to make a connection ahead of time to build out the digest cache
            try {
                // Errors from the warm-up request, such as a 404 for a file not yet created, are
                // ignored; only the PUT result counts.
                list(url);
            } catch ( final Exception e ) {
                // ignore any errors
            }
        }
        putRequestBody(url, new StreamRequestBody( MediaType.parse(contentType), data ), new HashMap<>());
    }

    public void putRequestBody(final String url, final RequestBody data, final Map<String, String> headers) {
        final Request.Builder builder =
                new Request.Builder()
                        .url(url)
                        .put(data);

        for ( final String key : headers.keySet() ) {
            builder.addHeader(key, headers.get(key));
        }

        final Response response = execute( builder );
        try {
            // To be on the safe side, make sure that we close all streams.
            checkResponse( response );
        } finally {
            // The response is closed whether or not the status check throws, since no body is
            // handed back to the caller.
            IoUtils.closeQuietly( response );
        }

    }


    @SneakyThrows
    protected Response execute( Request.Builder request ) {
        // The lazy build is synchronized, so concurrent first calls build only one client and call
        // customizeClient only once.
        synchronized (this) {
            if (this.client == null) {
                this.customizeClient(this.clientBuilder);
                this.client = this.clientBuilder.build();
                this.clientBuilder = null;
            }
        }

        final long startTime = System.currentTimeMillis();
        try {
            return this.client.newCall( withUserAgent(request).build() ).execute();
        } catch (final InterruptedIOException e) {
            // retry once when the call was aborted right away
            log.warn("Call aborted through InterruptedIOException", e);
            // Only an InterruptedIOException within the first 1000 ms is retried, and only once.
            // For example, a failure after 300 ms is retried, while one after 1500 ms is rethrown;
            // if the retry also fails, that error propagates.
            if (System.currentTimeMillis() - startTime < 1000) {

                log.warn("Retrying because of InterruptedIOException…");
                return client.newCall( withUserAgent(request).build() ).execute();
            } else {

                throw e;
            }
        }
    }

    /**
     * Adds a fixed User-Agent to the given builder and returns that same builder.
     */
    private Request.Builder withUserAgent( Request.Builder request ) {
        // Set an application specific user agent.
        return request.addHeader("User-Agent", "iCal Import/Export 3.1/okhttp 3.4.1/sardine 0.0");
    }

    protected <T> T executeHandler( final Request.Builder request, final ResponseHandler<T> handler ) {
        Response response = execute( request );

        // This Location is the one the redirect interceptor copies onto the final response;
        // without a redirect, the request URL is used instead.
        if ( handler instanceof PrincipalHandler ) {
            // pass the final URL of the request on to the handler
            final String location = response.header( "Location" );
            final String newUri;
            if ( TextUtils.isEmpty( location ) ) {
                newUri = request.build().url().toString();
            } else {
                newUri = location;
            }
            ( (PrincipalHandler) handler ).setUri( UriUtils.createUri( newUri ) );
        }

        // The body stream is passed on open; the base ResponseHandler closes it when it throws for
        // a bad status.
        return handler.handleResponse( response.code(), response.body().byteStream(), response.message() );
    }

    public void delete(String url) {
        // VoidHandler throws for any non-2xx status and returns nothing on success.
        this.executeHandler(new Request.Builder()
                                    .url(url)
                                    .delete(),
                            new VoidHandler());
    }

    public void createDirectory(String url) {
        // MKCOL is sent with no body, and any non-2xx status is thrown by VoidHandler.
        this.executeHandler(new Request.Builder()
                                    .url(url)
                                    .method("MKCOL", null),
                            new VoidHandler());

    }

    @Override
    public void close() {
        if (this.client != null) {
            // Drops pooled connections and cancels queued and running calls.
            this.client.connectionPool().evictAll();
            this.client.dispatcher().cancelAll();
        }
    }

}
