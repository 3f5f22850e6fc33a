package tk.beldavio.ical;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPSClient;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.services.jobservice.Who;
import tk.beldavio.ical.tasks.LoadingTask;
import tk.beldavio.ical.tools.DialogFactory;

/**
 * Opened from the untrusted-certificate notification of a planned job or a CalDAV sync. It
 * connects to the job's server once more while it is the current activity, so the application's
 * trust manager and host name verifier show the certificate here and keep it in the certificate
 * store when the user trusts it. Once the server is trusted, the job is started again.
 */
public class CertFixActivity extends BaseActivity {

    private static final int HTTPS_PORT = 443;
    private static final int FTP_PORT = 21;

    private Who who;

    /**
     * @param who         the job to start again.
     * @param accountName address of the server the job connects to: the account's base URI or the
     *                    schedule's source.
     */
    public static Bundle createExtras(Who who, String accountName) {
        Bundle extras = new Bundle();
        extras.putSerializable("who", who);
        extras.putString("accountName", accountName);
        return extras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        who = (Who) getIntent().getSerializableExtra("who");

        // Set here already, not only in onResume, so the trust manager can ask in this activity
        // as soon as the connection is made.
        ICalApplication.setCurrentActivity(this);

        new LoadingTask<Uri, Void>(this, LoadingPanel.createDisabled(this)) {
            @Override
            @SneakyThrows
            protected Void doInBackground(Uri server) {
                checkServer(server);
                return null;
            }

            @Override
            protected void onResult(Void result) {
                super.onResult(result);
                JobService.forceStart("CertFix", CertFixActivity.this, who, true);
                finish();
            }

            @Override
            protected void onError(Exception e) {
                getLoadingView().hide();
                // A rejected certificate ends here too; the job is not started again.
                DialogFactory.showErrorDialog(CertFixActivity.this, e, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        }.execute(Uri.parse(getIntent().getStringExtra("accountName")));
    }

    /**
     * FTPS servers are reached the way FtpConnectionHandle reaches them (TLS after AUTH), every
     * other server by a TLS handshake with the host name check that the app's HTTP clients use.
     * Throws when the user rejects the certificate or the host name.
     */
    private void checkServer(Uri server) throws IOException {
        String host = server.getHost();
        if ("ftps".equalsIgnoreCase(server.getScheme())) {
            FTPSClient client = new FTPSClient();
            client.setTrustManager(ICalApplication.trustManager);
            try {
                client.connect(host, server.getPort() != -1 ? server.getPort() : FTP_PORT);
            } finally {
                client.disconnect();
            }
        } else {
            SSLSocket socket = (SSLSocket) ICalApplication.sslSocketFactory.createSocket(host,
                    server.getPort() != -1 ? server.getPort() : HTTPS_PORT);
            try {
                socket.startHandshake();
                if (!ICalApplication.hostnameVerifier.verify(host, socket.getSession())) {
                    throw new SSLPeerUnverifiedException("Host name not trusted: " + host);
                }
            } finally {
                socket.close();
            }
        }
    }
}
