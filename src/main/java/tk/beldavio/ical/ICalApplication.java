package tk.beldavio.ical;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.android.utils.tls.CompositeTrustManager;
import tk.beldavio.android.utils.tls.KeyStoreTrustManager;
import tk.beldavio.android.utils.tls.PromptingHostnameVerifier;
import tk.beldavio.android.utils.tls.PromptingTrustManager;
import tk.beldavio.android.utils.tls.SniSocketFactory;
import tk.beldavio.android.utils.tls.TrustManagerUtils;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.checks.EncryptionManager;

/**
 * Sets up the log files of this process and the TLS trust that all connections of the app share.
 * A certificate or host name that is not trusted is put to the user of the current activity; the
 * ones the user keeps go to the certificate store. Without a current activity, they are refused.
 */
public class ICalApplication extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(ICalApplication.class);

    private static final int MAX_LOG_LINES = 5000;
    private static final int MAX_LOG_FILES = 10;

    private static final String TRUST_STORE_FILE = "truststore";
    private static final char[] TRUST_STORE_PASSWORD = "truststore".toCharArray();

    /**
     * The system's CAs and the certificates stored in this app; it asks no one.
     */
    public static KeyStoreTrustManager certificateStore;

    /**
     * The certificate store, then the user.
     */
    public static X509TrustManager trustManager;

    public static SSLSocketFactory sslSocketFactory;

    /**
     * The default host name check, then the host names stored in the certificate store, then the
     * user.
     */
    public static HostnameVerifier hostnameVerifier;

    /**
     * Socket factory of the REST client: trusts the certificate store only.
     */
    public static SSLSocketFactory restStorage;

    private static PromptingTrustManager promptingTrustManager;
    private static PromptingHostnameVerifier promptingHostnameVerifier;

    @Override
    public void onCreate() {
        super.onCreate();

        configureLogging();
        configureTls();
        // Schedules read and write their stored locations through it, in every process and
        // before any screen: a widget or an alarm may start the process.
        EncryptionManager.getInstance(this);
        keepCrashes(new File(getCacheDir(), "exception.bak"));
    }

    /**
     * A crash of this process is kept in cache/exception.bak, which the next start offers for
     * reporting (BootinUpTask); then the crash goes on to the handler that was set before.
     */
    private static void keepCrashes(final File crashFile) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                ObjectOutputStream out = null;
                try {
                    out = new ObjectOutputStream(new FileOutputStream(crashFile));
                    out.writeObject(throwable instanceof Exception ? throwable : new Exception(throwable));
                } catch (Exception e) {
                    LOG.error("Crash could not be kept…", e);
                } finally {
                    IoUtils.closeQuietly(out);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * The main process logs into the cache directory, any other process into a "logs_proc_" folder
     * in it, which is where the support e-mail collects the logs.
     */
    private void configureLogging() {
        File logDirectory = getCacheDir();
        String processName = currentProcessName();
        if (processName != null && processName.contains(":")) {
            logDirectory = new File(logDirectory, "logs_proc_" + processName.substring(processName.indexOf(':') + 1));
        }
        AndroidLogger.configure(logDirectory.getAbsolutePath(), MAX_LOG_LINES, MAX_LOG_FILES);
    }

    private String currentProcessName() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    private void configureTls() {
        X509TrustManager systemTrustManager = null;
        try {
            systemTrustManager = TrustManagerUtils.getTrustManagers(null).get(0);
        } catch (Exception e) {
            LOG.error("System trust store could not be read…", e);
        }
        certificateStore = new KeyStoreTrustManager(new File(getFilesDir(), TRUST_STORE_FILE), TRUST_STORE_PASSWORD,
                systemTrustManager);

        promptingTrustManager = new PromptingTrustManager() {
            @Override
            public void interact(Context context, UIUserInteraction.ResultHolder holder, Object certificate) {
                DialogFactory.showCertificateDialog(context, (X509Certificate) certificate, holder);
            }
        };
        promptingTrustManager.setTrustStore(certificateStore);

        List<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
        trustManagers.add(certificateStore);
        trustManagers.add(promptingTrustManager);
        trustManager = new CompositeTrustManager(trustManagers);
        sslSocketFactory = new SniSocketFactory(trustManager);
        restStorage = new SniSocketFactory(certificateStore);

        promptingHostnameVerifier = new PromptingHostnameVerifier(OkHostnameVerifier.INSTANCE, certificateStore) {
            @Override
            public void interact(Context context, ResultHolder holder, Pair<String, SSLSession> hostAndSession) {
                try {
                    X509Certificate certificate = (X509Certificate) hostAndSession.second.getPeerCertificates()[0];
                    DialogFactory.showHostnameCertificateDialog(context, hostAndSession.first, certificate, holder);
                } catch (SSLPeerUnverifiedException e) {
                    holder.setException(e);
                }
            }

            @Override
            protected UIUserInteraction.RESULT computeResult(Pair<String, SSLSession> hostAndSession) {
                return UIUserInteraction.RESULT.REJECT;
            }
        };
        hostnameVerifier = promptingHostnameVerifier;
    }

    /**
     * The activity that certificate and host name questions are shown in, or null when none is in
     * front.
     */
    public static void setCurrentActivity(Activity activity) {
        promptingTrustManager.setActivity(activity);
        promptingHostnameVerifier.setActivity(activity);
    }
}
