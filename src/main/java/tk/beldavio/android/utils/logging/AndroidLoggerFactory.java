/*
 * Creates and caches one AndroidLogger per requested name, giving it an Android log tag of at most
 * 23 characters and a level looked up in properties. Before any properties are applied, each new
 * logger logs at TRACE. After loadProperties or applyProperties, new loggers take their level from
 * the nearest dotted prefix of their name, and loggers already cached by the active SLF4J factory
 * are given new levels.
 */
package tk.beldavio.android.utils.logging;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Built on top of {@link AndroidLogger}. Used to create new android loggers per fully qualified classname / logname.
 * Does log levels based on property file entries.
 */
public class AndroidLoggerFactory implements ILoggerFactory {
    /**
     * Keyed by the full name, so names that shorten to the same tag still get separate loggers.
     */
    private final Map<String, org.slf4j.Logger> loggers = new HashMap<String, org.slf4j.Logger>();

    /**
     * Shared by all instances; null until properties are applied.
     */
    private static Properties config;

    public static void loadProperties(Context context, String assetName) {
        Properties newConfig = new Properties();
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            newConfig.load(in);
            applyProperties(newConfig);
        } catch (IOException e) {
            // On a read error the previous config is kept and existing loggers keep their levels.
            Log.e("AndroidLoggerFactory", "Properties: " + assetName + " could not be loaded.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void applyProperties(Properties properties) {
        // Replaces the previous properties rather than merging with them.
        config = properties;
        Log.i("AndroidLoggerFactory", "slf4j properties loaded with: " + properties.size() + " entries.");
        ILoggerFactory defaultFactory = LoggerFactory.getILoggerFactory();
        // Only the factory SLF4J is bound to is updated. It is locked on the same monitor its
        // synchronized getLogger uses, so no logger is added during the loop.
        if (defaultFactory != null && defaultFactory instanceof AndroidLoggerFactory) {
            synchronized (defaultFactory) {
                AndroidLoggerFactory androidLoggerFactory = (AndroidLoggerFactory) defaultFactory;
                for (Map.Entry<String, org.slf4j.Logger> entry : androidLoggerFactory.loggers.entrySet()) {
                    org.slf4j.Logger newLogger = entry.getValue();
                    if (newLogger instanceof AndroidLogger) {
                        ((AndroidLogger) newLogger).setLevel(androidLoggerFactory.resolveLevelProperty(entry.getKey()));
                    }
                }
            }
        }
    }

    @Override
    public synchronized org.slf4j.Logger getLogger(String name) {
        org.slf4j.Logger logger = loggers.get(name);
        if (logger == null) {
            Log.d("AndroidLoggerFactory", "Creating logger for " + name);
            // Without config the logger gets TRACE; with config, a name that no property matches
            // gets OFF, because resolveLevelProperty returns null.
            if (config == null) {
                logger = new AndroidLogger(shortenName(name));
                loggers.put(name, logger);
            } else {
                logger = AndroidLogger.getLogger(shortenName(name), resolveLevelProperty(name));
                loggers.put(name, logger);
            }
        }
        return logger;
    }

    /**
     * Drops one trailing dotted segment per pass until a property matches: for "a.b.C" it tries
     * "a.b.C", then "a.b", then "a", and returns null if none is set.
     */
    private String resolveLevelProperty(String name) {
        String levelName = null;
        while (true) {
            levelName = config.getProperty(name);
            if (levelName != null) {
                break;
            } else {
                int lastPartDotIndex = name.lastIndexOf(".");
                if (lastPartDotIndex == -1) {
                    break;
                }
                name = name.substring(0, lastPartDotIndex);
            }
        }
        return levelName;
    }

    private final String shortenName(String name) {
        // Example: "tk.beldavio.android.utils.logging.AndroidLogger" first becomes
        // "t*.b*.a*.u*.l*.AndroidLogger" (28 characters), and is then cut to
        // "*a*.u*.l*.AndroidLogger", exactly 23.
        if (name != null && name.length() > 23) {
            // if there are dots in the name, try to shorten it
            StringTokenizer st;
            st = new StringTokenizer(name, ".");

            if (st.hasMoreTokens()) {
                StringBuilder buf = new StringBuilder();

                do {
                    // collect tokens
                    String element = st.nextToken();

                    if (element.length() == 1) {
                        // single letter elements are kept
                        // as they are, followed by a dot
                        buf.append(element);
                        buf.append('.');
                    } else if (st.hasMoreTokens()) {
                        //  at this point, the element is not the last
                        buf.append(element.charAt(0));
                        buf.append("*.");
                    } else {
                        // at this point all tokens have been read
                        // and the element was not a single letter then append it completely
                        buf.append(element);
                    }

                } while (st.hasMoreTokens());

                name = buf.toString();

            }

            // if the name is still more than 23 characters, truncate it
            if (name.length() > 23) {
                // Keeps the last 22 characters behind a leading "*", which makes 23.
                name = "*" + name.substring(name.length() - 22, name.length());
            }
        }
        return name;
    }

    /**
     * Uses the fully qualified class name, so class loggers pick up package-level property
     * entries.
     */
    public synchronized org.slf4j.Logger getLogger(Class<? extends Object> clazz) {
        return getLogger(clazz.getName());
    }
}
