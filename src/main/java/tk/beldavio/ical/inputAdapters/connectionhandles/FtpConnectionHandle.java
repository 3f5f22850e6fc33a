/*
 * Transfers files over FTP or FTPS using one Apache Commons Net client per handle, connecting and
 * logging in lazily before each operation when the client is not yet connected. Reads retrieve the
 * resource path; writes change into its directory and store under the file name. After either
 * stream has been consumed, completePending must be called to finish the transfer and check the
 * server's reply. hasContent and delete2 connect, act and then close, and close always disconnects
 * before releasing the recorded streams. Server refusals surface as FtpException carrying the
 * server's reply text.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.FtpException;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.ical.tools.dialog.FtpFileWrapper;

/**
 * A {@link BasicConnectionHandle} to handle ftp and ftps.
 *
 */
public class FtpConnectionHandle extends BasicConnectionHandle {
    private static final Logger LOG = LoggerFactory.getLogger(FtpConnectionHandle.class.getCanonicalName());

    private String username, password;
    private FTPClient client;

    public FtpConnectionHandle(Context context, Resource resource, String username, String password) {
        super(resource);

        // FTPS uses SslSessionReuseFtpClient with the application's trust manager, while plain FTP
        // uses the stock client.
        if (resource.getScheme().equalsIgnoreCase("ftps")) {
            client = new SslSessionReuseFtpClient();
            ((FTPSClient) client).setTrustManager(ICalApplication.trustManager);
        } else {
            client = new FTPClient();
        }
        // Without a Context the connect timeout falls back to 15 seconds.
        if (context != null) {
            client.setConnectTimeout(Preferences.getInstance(context).getConnectTimeout());
        } else {
            client.setConnectTimeout(15000);
        }
        this.username = username;
        this.password = password;
    }

    @Override
    protected InputStream createInputStream(Context context) throws IOException {
        connect();

        // A null stream means the server refused the transfer, and the server's last reply becomes
        // the exception message.
        InputStream inputStream = client.retrieveFileStream(getResource().getPath());

        if (inputStream == null) {
            throw new FtpException(client.getReplyString());
        }

        return inputStream;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws IOException {
        connect();

        String directoryPath = getResource().getDirectoryPath();

        // The directory is changed only when the current one differs, which saves a round trip on
        // repeated writes over the same connection.
        if (!TextUtils.equals(client.printWorkingDirectory(), directoryPath)) {
            if (!client.changeWorkingDirectory(directoryPath)) {
                throw new FtpException(client.getReplyString());
            }
        }

        // The bare file name is stored relative to the directory selected just above.
        OutputStream outputStream = client.storeFileStream(getResource().getFileName());

        if (outputStream == null) {
            throw new FtpException(client.getReplyString());
        }

        return outputStream;
    }

    @Override
    public void completePending() throws IOException {
        LOG.debug("Completing pending command started…");
        // Must follow closing the stream from retrieveFileStream or storeFileStream; a false
        // result means the server reported that the transfer failed.
        if (!client.completePendingCommand()) {
            throw new FtpException(client.getReplyString());
        }

        LOG.debug("Completing pending command finished…");
    }

    private void connect() {
        try {
            // The whole setup is skipped while connected, so port, protection level, login and
            // file type are set only once per connection.
            if (!client.isConnected()) {
                LOG.debug("FTPClient connecting… {}", client.hashCode());

                // A port of -1 means the resource gives no port, so the client's default is kept.
                if (getResource().getPort() != -1) {
                    client.setDefaultPort(getResource().getPort());
                }
                client.connect(getResource().getHost());

                // For FTPS, a protection buffer size of 0 and protection level P are sent so that
                // data connections are encrypted too; those data connections are where
                // SslSessionReuseFtpClient's session reuse applies.
                if (client instanceof FTPSClient) {
                    ((FTPSClient) client).execPBSZ(0L);
                    ((FTPSClient) client).execPROT("P");
                }

                client.enterLocalPassiveMode();

                // Login is attempted only when a username or a password is given; otherwise no
                // login command is sent.
                if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
                    if (!client.login(username, password)) {
                        throw new InvalidUsernamePasswordException();
                    }
                }
                // binary file type
                client.setFileType(2);
            }
        } catch (Throwable t) {
            // Checked exceptions such as IOException are rethrown unchanged without being
            // declared, which lets connect be called from methods that do not declare them.
            throw FtpConnectionHandle.<RuntimeException>sneakyThrow(t);
        }
    }

    @Override
    @SneakyThrows
    public boolean hasContent(Context context) {
        try {
            connect();
            // Any listing entry for the path counts as content, and an empty listing counts as
            // none.
            return client.listFiles(getResource().getPath()).length > 0;
        } finally {
            // Closing here disconnects the client, so a later read or write connects and logs in
            // again.
            close();
        }
    }

    @Override
    @SneakyThrows
    public boolean delete2(Context context) throws UnsupportedEncodingException, SSLException {
        try {
            connect();
            return client.deleteFile(getResource().getPath());
        } finally {
            close();
        }
    }

    @Override
    public boolean isWritable(Context context) {
        return true;
    }

    @Override
    public void close() {
        try {
            LOG.debug("FTPClient disconnecting {}", client.hashCode());
            // Errors while disconnecting are ignored so that the inherited streams are still
            // closed.
            client.disconnect();
        } catch (IOException e) {
        }

        super.close();
    }

    @Override
    public FileNode createDialog(Context context) {
        FtpFileWrapper dialog = null;
        try {
            // The dialog shares this handle's client; if construction fails, null is returned
            // instead of a dialog.
            dialog = new FtpFileWrapper(null, client, getResource(), username, password);
        } catch (Exception e) {
        }

        return dialog;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable propagates as it
        // is; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
