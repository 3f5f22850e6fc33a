/*
 * Extends the FTPS client so that each TLS data connection can resume the control connection's TLS
 * session. Before a data socket is used, it reaches by reflection into the session context's cache
 * map and files the control session under the data socket's host and port, keyed both by IP
 * address and by host name. The cache field, the key class and a key constructor are found on
 * first use and kept in fields for later transfers. A reflective failure is logged once, and the
 * data socket then goes ahead without an injected session.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslSessionReuseFtpClient extends FTPSClient {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapters.connectionHandles.SSLSessionReuseFTPSClient");

    /**
     * Limits the failure log to the first failure of each client.
     */
    private boolean warned = false;
    /**
     * Key type of the session cache, taken from the first entry seen and reused for all later
     * transfers.
     */
    private Class<?> keyClass;

    /**
     * A small call wrapper that lets a discovered field or constructor be used again without
     * another search.
     */
    private interface Retriever<E> {
        E invoke(Object... args) throws IllegalAccessException, InstantiationException, InvocationTargetException;
    }

    private Retriever<Map> mapRetriever;
    private Retriever<Object> invokerFactory;

    /**
     * Takes the class of an arbitrary first key; it is only called with non-empty maps, because
     * findSessionMap returns null for empty ones.
     */
    private static Class keyClassOf(Map map) {
        return map.keySet().iterator().next().getClass();
    }

    /**
     * Accepts a field typed as Map, as a Map subtype or as a supertype such as Object. The value
     * is returned only if it is a non-empty Map whose first value is an SSLSession; an empty cache
     * is rejected because it cannot show its value type.
     */
    private static Map<?, ?> findSessionMap(Field field, SSLSessionContext context) throws IllegalAccessException {
        if (Map.class.isAssignableFrom(field.getType()) || field.getType().isAssignableFrom(Map.class)) {
            field.setAccessible(true);
            Object value = field.get(context);
            Map map = value instanceof Map ? (Map) value : null;

            if (map == null || map.size() == 0) {
                return null;
            }
            if (map.values().iterator().next() instanceof SSLSession) {
                return map;
            }
        }
        return null;
    }

    /**
     * Registers the control connection's SSL session for the data socket's
     * address so that the session can be reused.
     */
    @Override
    protected void _prepareDataSocket_(Socket socket) {
        // Plain data sockets are left alone; only TLS sockets get a session.
        if (socket instanceof SSLSocket) {
            long millis = System.currentTimeMillis();

            // _socket_ is the control connection, whose negotiated session is the one shared with
            // the data socket.
            SSLSession session = ((SSLSocket) _socket_).getSession();
            SSLSessionContext sessionContext = session.getSessionContext();

            try {

                Map map = getSessionMap(sessionContext);

                // When no recognisable cache is found, for instance while the cache is still
                // empty, nothing is injected.
                if (map == null) {
                    return;
                }

                if (keyClass == null) {
                    keyClass = keyClassOf(map);
                }

                LOG.debug("Keyclass: {}", keyClass.getName());
                final Object keyByIp, keyByName;
                // String keys are host text, ":" and port, so for port 50123 they are the IP
                // address followed by ":50123" and the host name followed by ":50123". Other key
                // types are built through their (String, int) or (int, String) constructor.
                if (keyClass.isAssignableFrom(String.class)) {
                    keyByIp = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                    keyByName = socket.getInetAddress().getHostName() + ":" + socket.getPort();
                } else {
                    keyByIp = createKeyInstance(keyClass, socket.getInetAddress().getHostAddress(), socket.getPort());
                    keyByName = createKeyInstance(keyClass, socket.getInetAddress().getHostName(), socket.getPort());
                }
                // Only the IP key is checked. A null key means no suitable constructor was found,
                // and then nothing is stored.
                if (keyByIp != null) {
                    map.put(keyByIp, session);
                    map.put(keyByName, session);
                }
            } catch (Exception e) {
                if (!warned) {
                    warned = true;

                    LOG.error("Injecting session failed…", e);
                }
            } finally {
                // Logs the time spent on the reflective work for each data socket.
                LOG.debug("Duration: {}ms.", System.currentTimeMillis() - millis);

            }
        }
    }

    /**
     * On the first call, the public and declared fields of the context's class are scanned, and
     * the first one holding a session map is remembered; later calls read that field directly.
     * Until a map is found, every call scans again, so an empty cache is retried on the next
     * transfer.
     */
    private Map getSessionMap(SSLSessionContext context) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (mapRetriever == null) {
            List<Field> fields = new ArrayList<Field>();

            // getFields includes inherited public fields and getDeclaredFields adds the class's
            // own private ones, so one field may appear in both lists.
            fields.addAll(Arrays.asList(context.getClass().getFields()));
            fields.addAll(Arrays.asList(context.getClass().getDeclaredFields()));

            for (final Field field : fields) {
                final Map map = findSessionMap(field, context);

                if (map != null) {
                    mapRetriever = new Retriever<Map>() {
                        @Override
                        public Map invoke(Object... args) throws IllegalAccessException {
                            // Reads the remembered field from the context passed as the first
                            // argument, which may be another context object of the same class.
                            return (Map) field.get(args[0]);
                        }
                    };

                    LOG.debug("MapName: {}", field.getName());
                    return map;
                }
            }

            return null;
        } else {
            LOG.debug("Using cached retriever…");
            return mapRetriever.invoke(context);
        }
    }

    /**
     * Searches the key class's constructors for a (String, int) or (int, String) pair, remembers
     * an invoker that places host and port in that constructor's order, and builds the first key
     * with it. Without such a constructor it returns null and searches again on the next call.
     */
    private Object createKeyInstance(Class<?> cls, String host, int port) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (invokerFactory == null) {
            List<Constructor<?>> constructors = new ArrayList<Constructor<?>>();
            constructors.addAll(Arrays.asList(cls.getConstructors()));
            constructors.addAll(Arrays.asList(cls.getDeclaredConstructors()));

            for (final Constructor<?> constructor : constructors) {
                Class<?>[] params = constructor.getParameterTypes();
                if (params.length == 2) {
                    if (params[0] == String.class && params[1] == int.class) {
                        constructor.setAccessible(true);
                        invokerFactory = new Retriever<Object>() {
                            @Override
                            public Object invoke(Object... args) throws IllegalAccessException, InstantiationException, InvocationTargetException {
                                return constructor.newInstance(args[0],
                                        args[1]);
                            }
                        };

                        return constructor.newInstance(new Object[]{host, port});
                    } else if (params[0] == int.class && params[1] == String.class) {
                        constructor.setAccessible(true);
                        invokerFactory = new Retriever<Object>() {
                            @Override
                            public Object invoke(Object... args) throws IllegalAccessException, InstantiationException, InvocationTargetException {
                                return constructor.newInstance(args[1],
                                        args[0]);
                            }
                        };

                        return constructor.newInstance(new Object[]{port, host});
                    }
                }
            }
            return null;
        } else {
            LOG.debug("Using cached invoker…");
            // The cached invoker is always given host first and port second, and reorders them
            // itself where the constructor needs it.
            return invokerFactory.invoke(host, port);
        }
    }
}
