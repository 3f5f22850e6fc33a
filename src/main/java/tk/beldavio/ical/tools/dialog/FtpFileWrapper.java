/*
 * Presents a remote FTP or FTPS directory tree as FileNode entries for the file chooser dialog. A
 * root node is built from a Resource and credentials and holds no FTPFile, so it counts as a
 * directory. Its first listChildren call opens a connection through connect() and stores the
 * client, which every child and parent node built from it then shares. Children carry the FTPFile
 * from the listing, while parents are built from the path string alone. loadChildren and
 * createFolder do their network work on an AbstractAsyncTask and report through a ListingListener,
 * and closeConnection ends the shared session.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

import org.apache.commons.net.ftp.FTPFile;

import tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.CouldNotConnectException;
import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.SslSessionReuseFtpClient;
import tk.beldavio.ical.model.Preferences;

public class FtpFileWrapper extends FileNode<FtpFileWrapper> {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FtpFileWrapper");
    /**
     * Handed on to child and parent nodes; when null, listChildren opens a connection and stores
     * it here.
     */
    private org.apache.commons.net.ftp.FTPClient ftpClient;
    /**
     * Listing entry this node stands for; null for nodes built from a Resource or a path, which
     * are then treated as directories.
     */
    private FTPFile ftpFile;
    /**
     * Directories built from a listing end in '/', and listChildren overwrites this with the
     * working directory the server reports.
     */
    private String path;
    /**
     * Credentials are read only by connect(); nodes built from a listing leave them unset and use
     * the already connected shared client.
     */
    private String username;
    private String password;
    private Resource resource;
    private Activity activity;

    /**
     * Child path is basePath plus ftpFile.getName(), with "/" appended when ftpFile.isDirectory() is true, e.g.
     * "/cal/" + "work" gives "/cal/work/", so its own children can be appended directly.
     */
    public FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient ftpClient, FTPFile ftpFile, String basePath, Resource res) {
        this.ftpFile = ftpFile;
        this.path = basePath + ftpFile.getName();
        this.resource = res;
        if (ftpFile.isDirectory()) {
            this.path = this.path + "/";
        }
        this.ftpClient = ftpClient;
        this.activity = activity;
    }

    /**
     * Root node with no client yet, so the connection opens on the first listChildren call.
     */
    public FtpFileWrapper(Activity activity, Resource res, String username, String password) {
        this(activity, null, res, username, password);
    }

    /**
     * Starts at the Resource's path; a null client makes listChildren connect on first use.
     */
    public FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient client, Resource base, String username, String password) {
        this.ftpClient = client;
        this.resource = base;
        this.path = base.getPath();
        this.username = username;
        this.password = password;
        this.activity = activity;
    }

    /**
     * Used by createParent for a node known only by its path; with no FTPFile it counts as a
     * directory.
     */
    protected FtpFileWrapper(Activity activity, org.apache.commons.net.ftp.FTPClient client, String path, Resource res) {
        this.path = path;
        this.resource = res;
        this.ftpClient = client;
        this.activity = activity;
    }

    @Override
    public boolean isDirectory() {
        // A node with no listing entry, such as a root or parent, is always a directory.
        return ftpFile == null ? true : ftpFile.isDirectory();
    }

    @Override
    public boolean isSupportedFile() {
        if (ftpFile == null) {
            // Without an FTPFile isDirectory() is true, so this branch always yields false.
            return !isDirectory();
        }
        return ((!isDirectory()) && (AppConstants.isCalendarFile(ftpFile.getName())));
    }

    /**
     * Does nothing when there is no client or ftpClient.isConnected() is false.
     */
    public void closeConnection() {
        if (ftpClient != null && ftpClient.isConnected()) {
            log.debug("FTPClient Closing ftp connection...{}", ftpClient.hashCode());
            // Wrapped in a Runnable so the same disconnect can run inline or on a new thread,
            // depending on the calling thread; Android rejects socket I/O on the main thread.
            Runnable disconnect = new Runnable() {
                @Override
                public void run() {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException e) {
                        log.error("Closing ftp connection failed.", e);
                    }
                }
            };
            // On the main thread, disconnect in a separate thread
            if (Looper.myLooper() == Looper.getMainLooper())
                new Thread(disconnect).start();
            else
                disconnect.run();
        }
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public String getPath() {
        // A null or empty path stands for the server root and is reported as '/'.
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    @Override
    public String getName() {
        // Needs ftpFile, so this only works on nodes created from a listing; the same holds for
        // getModified and getSize.
        return ftpFile.getName();
    }

    @Override
    @SneakyThrows
    public boolean delete() throws UnsupportedEncodingException, SSLException {
        // A bare name resolves against the client's current working directory, which the last
        // listChildren call on the shared client set.
        return ftpClient.deleteFile(ftpFile.getName());
    }

    @Override
    public FtpFileWrapper getParent() {
        return createParent();
    }

    public FtpFileWrapper createParent() {
        FtpFileWrapper parent = null;
        String parentPath = parentPath();
        if (parentPath == null) {
            parent = null;
        } else {
            // The parent shares the client and Resource and receives the credentials, so it can
            // connect on its own if the client is still null.
            parent = new FtpFileWrapper(activity, ftpClient, parentPath, resource);
            parent.username = username;
            parent.password = password;
        }
        return parent;
    }

    /**
     * Drops one trailing '/' and cuts at the previous '/'. Examples: '/cal/work/' gives '/cal',
     * '/cal' gives '/', and '/' trims to '' where lastIndexOf is -1, so the result is null.
     */
    private String parentPath() {
        String parentPath = null;
        String trimmedPath = path;
        int lastIndexOf = trimmedPath.lastIndexOf('/');
        if (lastIndexOf == trimmedPath.length() - 1) {
            trimmedPath = trimmedPath.substring(0, lastIndexOf);
            lastIndexOf = trimmedPath.lastIndexOf('/');
        }
        if (lastIndexOf == -1) {
            parentPath = null;
        } else {
            if (lastIndexOf == 0) {
                parentPath = "/";
            } else {
                parentPath = trimmedPath.substring(0, lastIndexOf);
            }
            log.debug("Parent of: {} is {}", path, parentPath);
        }
        return parentPath;
    }

    @Override
    public long getModified() {
        return ftpFile.getTimestamp().getTimeInMillis();
    }

    @Override
    public long getSize() {
        return ftpFile.getSize();
    }

    @Override
    public boolean loadChildren(final ListingListener listener) {
        // listChildren runs in the background, and its list or exception reaches the listener
        // through onResult or onError. Returns true because the result arrives later, while the
        // local variant returns false after calling the listener synchronously.
        new AbstractAsyncTask(activity) {
            @Override
            protected Object doInBackground(Object param) {
                return listChildren();
            }

            @Override
            protected void onResult(Object result) {
                listener.onLoaded(FtpFileWrapper.this, (List) result);
            }

            @Override
            protected boolean shouldLogErrors() {
                // Failures are passed to listener.onLoadFailed instead of being logged by the
                // task.
                return false;
            }

            @Override
            protected void onError(Exception e) {
                listener.onLoadFailed(e);
            }
        }.executeNoArgs();
        return true;
    }

    /**
     * Builds a fresh client from the Resource's scheme, host and port, connects, switches to
     * passive mode, secures the data channel for FTPS, then logs in. If any step throws, the
     * finally block disconnects the half-open client.
     */
    private org.apache.commons.net.ftp.FTPClient connect()
            throws UnsupportedEncodingException, SocketException, UnknownHostException, SSLException, CouldNotConnectException,
            InvalidUsernamePasswordException, IOException {
        org.apache.commons.net.ftp.FTPClient client;
        // Scheme 'ftps', in any letter case, selects the TLS client with the application's trust
        // manager; any other scheme gets plain FTP.
        if (resource.getScheme().equalsIgnoreCase("ftps")) {
            client = new SslSessionReuseFtpClient();
            ((org.apache.commons.net.ftp.FTPSClient) client).setTrustManager(ICalApplication.trustManager);
        } else {
            client = new org.apache.commons.net.ftp.FTPClient();
        }
        // A port of -1 means the Resource names none, so the protocol's default port stays.
        if (resource.getPort() != -1) {
            client.setDefaultPort(resource.getPort());
        }
        // The timeout is in milliseconds: taken from preferences when an Activity is available,
        // otherwise 15000, which is 15 seconds.
        if (activity != null)
            client.setConnectTimeout(Preferences.getInstance(activity).getConnectTimeout());
        else
            client.setConnectTimeout(15000);
        boolean connected = false;
        try {
            client.connect(resource.getHost());
            // In passive mode the client opens the data connections itself, which works from
            // behind NAT on the device side.
            client.enterLocalPassiveMode();

            // PBSZ 0 followed by PROT P asks the server to encrypt the data channel as well as the
            // control channel.
            if (client instanceof org.apache.commons.net.ftp.FTPSClient) {
                ((org.apache.commons.net.ftp.FTPSClient) client).execPBSZ(0L);
                ((org.apache.commons.net.ftp.FTPSClient) client).execPROT("P");
            }
            // No login is sent when both username and password are empty. A false result from
            // client.isAvailable() ends in CouldNotConnectException.
            if ((!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password))) {
                if (!client.login(username, password))
                    throw new InvalidUsernamePasswordException();
            }

            if (!client.isAvailable())
                throw new CouldNotConnectException();

            // Set only after every check has passed; otherwise the finally block closes the
            // connection.
            connected = true;
            return client;
        } finally {
            if (!connected) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    log.error("Closing ftp connection failed.", e);
                }
            }
        }
    }

    /**
     * Connects lazily, changes to path, lists it and wraps each entry under the directory the
     * server reports. If the change fails on a non-empty path, this listing is discarded and the
     * node moves to its parent and retries recursively. It keeps the listing when no parent
     * remains. Every throwable is rethrown unchecked.
     */
    @Override
    public List<FtpFileWrapper> listChildren() {
        try {
            List<FtpFileWrapper> result = null;

            if (ftpClient == null) {
                ftpClient = connect();
                log.debug("FTPClient connecting… {}", ftpClient.hashCode());

            }

            // A false result is not fatal here: the listing below then covers whatever directory
            // the client is already in.
            boolean success = ftpClient.changeWorkingDirectory(path);
            // 530: not logged in
            if (ftpClient.getReplyCode() == 530) {
                throw new InvalidUsernamePasswordException();
            }
            log.debug("Changing to dir: {}, with success: {}", path, success);
            FTPFile[] listFiles = ftpClient.listFiles();
            // The server's own current directory, forced to end in '/', becomes the base path for
            // every child.
            String currentDir = ftpClient.printWorkingDirectory();
            if (!currentDir.endsWith("/"))
                currentDir = currentDir + "/";

            result = new ArrayList<FtpFileWrapper>(listFiles.length);
            for (FTPFile f : listFiles) {
                result.add(new FtpFileWrapper(activity, ftpClient, f, currentDir, resource));
            }

            // An empty path is the root and is accepted as listed. Example: '/cal/missing/' fails
            // to change, so path becomes '/cal' and the whole listing is redone there.
            if (!TextUtils.isEmpty(path) && !success) {
                String parentPath = parentPath();
                if (parentPath == null)
                    return result;
                else {
                    this.path = parentPath;
                    return listChildren();
                }
            } else {
                // Stores the directory the server reports, so path gains a trailing '/' and any
                // normalisation the server applied.
                this.path = currentDir;
            }

            return result;
        } catch (Throwable t) {
            // Checked exceptions such as InvalidUsernamePasswordException leave this override
            // unwrapped.
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean createFolder(final String folderName, final ListingListener listener) {
        new AbstractAsyncTask(activity) {
            @Override
            protected Object doInBackground(Object param) {
                try {
                    // The name is appended straight to getPath(), which relies on the path ending
                    // in '/' as it does once listChildren has stored the server directory.
                    // makeDirectory yields false on a negative reply.
                    boolean success = ftpClient.makeDirectory(getPath() + folderName);
                    if (!success) {
                        throw new DirectoryCreationFailedException();
                    }
                    return null;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }

            @Override
            protected void onResult(Object param) {
                super.onResult(param);
                // After a successful creation the folder is listed again, so the listener receives
                // the updated children.
                loadChildren(listener);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // Creation failures go to onLoadError, while listing failures go to onLoadFailed.
                listener.onLoadError(e);
            }
        }.executeNoArgs();

        return true;
    }

    @Override
    public boolean canCreateFolder() {
        return true;
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so nothing is checked. The RuntimeException return type
        // lets call sites write 'throw sneakyThrow(t)', so the compiler sees the method end there.
        throw (T) thrown;
    }

}
