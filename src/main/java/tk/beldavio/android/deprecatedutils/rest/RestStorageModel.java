/*
 * Fetches and sends JSON over HTTP with OkHttp and turns GET responses into JsonDeserializable
 * entities. get first asks the cache when one is present, then calls execute, parses the body
 * through the overridable parseJsonFor and parseJson hooks, fills a new instance through its
 * no-arg constructor, and caches it. execute builds one request per operation type, each with the
 * same User-Agent header, and maps empty bodies to null. It reports every failure as a
 * StorageException that is rethrown unchecked.
 */
package tk.beldavio.android.deprecatedutils.rest;

import android.net.Uri;

import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.storage.StorageException;
import tk.beldavio.android.utils.IoUtils;

public class RestStorageModel {

    /**
     * Consulted before and filled after each GET when non-null; while it is null, every get goes
     * to the network.
     */
    private RestCache cache;

    /**
     * Built once in the constructor with the given TLS factory, trust manager and hostname
     * verifier; subclasses can reach it.
     */
    protected OkHttpClient client;
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(RestStorageModel.class);

    public enum HTTP_OPERATION_TYPE {
        PUT, DELETE, GET, POST
    }

    public RestStorageModel(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager, final HostnameVerifier hostnameVerifier) {
        client = new OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManager)
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    /**
     * Unwraps one level of StorageException so the cause's own message is logged, e.g. a
     * StorageException wrapping an IOException logs the IOException's message; when there is no
     * message, null is logged.
     */
    private void logError(String event, Uri uri, Throwable orig) {
        String message = null;
        Throwable throwable = orig;

        if (throwable instanceof StorageException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }

        if (throwable != null && throwable.getMessage() != null) {
            message = throwable.getMessage();
        }

        logger.error("{} error: {} -> {}", event, uri, message);
    }

    /**
     * Any failure from parsing, reflection or fromJson comes out as a StorageException; an
     * existing StorageException passes through unwrapped, so its status code survives.
     */
    private <E extends JsonDeserializable> E newEntity(String data, Class<E> type, Uri uri) throws StorageException {
        try {
            JSONObject json = parseJsonFor(data, type, uri);
            E newEntity = type.newInstance();
            newEntity.fromJson(json);
            return newEntity;

        } catch (Exception e) {
            if (e instanceof StorageException) {
                throw (StorageException) e;
            }
            throw new StorageException(e);
        }
    }

    protected JSONObject parseJson(String data) throws JSONException {
        return new JSONObject(data);
    }

    /**
     * Subclasses can override this for type- or uri-specific parsing; by default it ignores both
     * and parses the data as one JSON object, so a non-empty JSON array body fails here.
     */
    protected <E extends JsonDeserializable> JSONObject parseJsonFor(String data, Class<E> clazz, Uri uri) throws JSONException {
        return parseJson(data);
    }

    /**
     * A cache hit returns without any request; a null body from execute returns null and caches
     * nothing. execute failures propagate here without a second log, because execute has already
     * logged them.
     */
    public <E extends JsonDeserializable> E get(Uri uri, Class<E> type) throws StorageException {
        E entity = null;
        if (cache != null) {
            entity = cache.get(uri, type);
            if (entity != null) return entity;
        }
        String data = execute(HTTP_OPERATION_TYPE.GET, uri, null);

        if (data == null) return null;

        try {
            entity = newEntity(data, type, uri);

            if (cache != null) {
                // The body length in characters is passed as the approximate size.
                cache.put(uri, entity, data.length());
            }
        } catch (StorageException e) {
            logError("get", uri, e);
            throw e;
        }

        return entity;
    }

    /**
     * Returns null when the body is "", "{}" or "[]". Failures are thrown as StorageException at
     * runtime even though it is not declared here. When response.isSuccessful() is false, the thrown
     * exception carries the status code.
     */
    public String execute(final HTTP_OPERATION_TYPE opType, final Uri uri, String body) {
        Response response = null;
        String data = null;

        try {
            logger.debug("{} request: {}", opType, uri);

            if (opType == HTTP_OPERATION_TYPE.GET) {
                response = client.newCall(withUserAgent(new Request.Builder().url(uri.toString()).get()).build()).execute();
            } else if (opType == HTTP_OPERATION_TYPE.DELETE) {
                response = client.newCall(withUserAgent(new Request.Builder().url(uri.toString()).delete()).build()).execute();
            } else if (opType == HTTP_OPERATION_TYPE.POST) {
                // POST and PUT send the body as JSON with UTF-8 charset; GET and DELETE ignore
                // body.
                response = client.newCall(withUserAgent(new Request.Builder().url(uri.toString()).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))).build()).execute();
            } else if (opType == HTTP_OPERATION_TYPE.PUT) {
                response = client.newCall(withUserAgent(new Request.Builder().url(uri.toString()).put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body))).build()).execute();
            } else {
                // Reached only when opType is null, because all four enum values are handled
                // above.
                return data;
            }

            int statusCode = response.code();
            logger.debug("{} request: {} code: {}", opType, uri, statusCode);

            // isSuccessful means a 2xx code; e.g. a 404 builds a StorageException with status code
            // 404, which the first catch below logs and rethrows.
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                logger.debug("{} result: {} data: {}", opType, uri, responseBody);
                data = nullIfEmpty(responseBody);
            } else {
                StorageException exception = new StorageException(String.format(Locale.getDefault(), "Error during %s request: %s statuscode: %d message: %s", opType, uri, response.code(), response.message()));
                exception.setStatusCode(statusCode);
                throw exception;
            }

        } catch (StorageException e) {
            logError(opType.toString(), uri, e);
            // sneakyThrow itself throws, so the outer throw is never reached; it only marks that
            // the branch ends here.
            throw sneakyThrow(e);
        } catch (Exception e) {
            logError(opType.toString(), uri, e);
            throw sneakyThrow(new StorageException(e));
        } finally {
            // Runs on every path, including after string() has read the body.
            IoUtils.close(response);
        }

        return data;
    }

    private Request.Builder withUserAgent(Request.Builder builder) {
        return builder.addHeader("User-Agent", "iCal Import/Export 3.1/okhttp 3.4.1");
    }

    /**
     * Only exact matches count: e.g. "{ }" or " []" with whitespace stay non-null. A null argument
     * throws NullPointerException.
     */
    public String nullIfEmpty(String data) {
        if (data.equals("") || data.equals("{}") || data.equals("[]")) {
            data = null;
        }

        return data;
    }

    /**
     * Rethrows the given throwable without declaring it as checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked StorageException leaves execute
        // without a throws clause.
        throw (T) thrown;
    }
}
