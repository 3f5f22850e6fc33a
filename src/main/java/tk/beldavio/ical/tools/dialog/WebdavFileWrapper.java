/*
 * Browses a WebDAV server through a Sardine client, presenting its collections as FileNode entries
 * for the chooser dialog. The public constructor splits a URL into a scheme-host-port base and a
 * decoded path. Nodes from a listing wrap a DavResource, while parent nodes carry only a path and
 * count as directories. Each request URL is baseUrl plus path, passed through UrlEncoder. Listing
 * and folder creation run on an AbstractAsyncTask and answer through a ListingListener, and
 * listChildren falls back to parent collections when a path cannot be listed.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.SardineException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.tools.UrlEncoder;

public class WebdavFileWrapper extends FileNode<WebdavFileWrapper> {
    /**
     * Listing entry; null for root and parent nodes, which are then treated as directories.
     */
    private de.ralrenor.sardine.DavResource sardineResource;

    private String path;
    private String baseUrl;
    private de.ralrenor.sardine.impl.SardineImpl sardineClient;
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.WebdavFileWrapper");

    private Activity activity;

    private WebdavFileWrapper(Activity activity, de.ralrenor.sardine.impl.SardineImpl client, de.ralrenor.sardine.DavResource sardineResource, String baseUrl) {
        this.sardineResource = sardineResource;
        this.path = sardineResource.getPath();
        this.sardineClient = client;
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    public WebdavFileWrapper(Activity activity, de.ralrenor.sardine.impl.SardineImpl sardineClient, URL baseUrl) {
        this.baseUrl = baseUrl.getProtocol() + "://" + baseUrl.getHost();
        if (baseUrl.getPort() != -1)
            this.baseUrl += ":" + baseUrl.getPort();
        this.path = Uri.decode(baseUrl.getPath());
        this.sardineClient = sardineClient;
        this.activity = activity;
    }

    protected WebdavFileWrapper(Activity activity, de.ralrenor.sardine.impl.SardineImpl client, String path, String baseUrl) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.sardineClient = client;
        this.activity = activity;
    }

    @Override
    public boolean isDirectory() {
        return sardineResource == null ? true : sardineResource.isDirectory();
    }

    @Override
    public boolean isSupportedFile() {
        if (sardineResource == null) {
            return !isDirectory();
        }
        return ((!isDirectory()) && (AppConstants.isCalendarFile(sardineResource.getName())));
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
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    @Override
    public String getName() {
        // Needs sardineResource, so it only works on nodes built from a listing.
        return sardineResource.getName();
    }

    @Override
    public boolean delete() {
        try {
            sardineClient.delete(UrlEncoder.INSTANCE.encode(baseUrl + path));
        } catch (URISyntaxException e) {

        }
        return true;
    }

    @Override
    public WebdavFileWrapper getParent() {
        return findParent();
    }

    public WebdavFileWrapper findParent() {
        log.debug("Retrieving parent of: {}", path);
        String parentPath = parentPath();
        // The parent shares the client and baseUrl; having no resource, it counts as a directory.
        return parentPath == null ? null : new WebdavFileWrapper(activity, sardineClient, parentPath, baseUrl);
    }

    /**
     * Examples: '/dav/cal/' gives '/dav/', '/dav' gives '/', and '/' trims to '' where lastIndexOf
     * is -1, so the result is null.
     */
    private String parentPath() {
        String folderName = path;
        String parentPath = null;

        if (path.endsWith("/")) {
            folderName = folderName.substring(0, folderName.length() - 1);
        }

        int i = folderName.lastIndexOf('/');
        if (i == -1)
            parentPath = null;
        else
            parentPath = folderName.substring(0, i) + "/";
        return parentPath;
    }

    @Override
    public long getModified() {
        // Returns 0 when the server reported no modification date.
        return sardineResource.getModified() != null ? sardineResource.getModified().getTime() : 0;
    }

    @Override
    public long getSize() {
        return sardineResource.getContentLength();
    }

    @Override
    public boolean loadChildren(final ListingListener listener) {
        new AbstractAsyncTask(activity) {
            @Override
            protected Object doInBackground(Object param) {
                return listChildren();
            }

            @Override
            protected void onResult(Object result) {
                listener.onLoaded(WebdavFileWrapper.this, (List) result);
            }

            @Override
            protected boolean shouldLogErrors() {
                return false;
            }

            @Override
            protected void onError(Exception e) {
                listener.onLoadFailed(e);
            }
        }.executeNoArgs();

        // Returns true because the result reaches the listener later, from the background task.
        return true;
    }

    /**
     * A 404, or an entry left out by isListedChild whose resource.isDirectory() is false, marks this path as
     * possibly not a collection. If nothing was listed then, this node moves to its parent and
     * retries, ending at the root. Other errors are rethrown unchecked.
     */
    @Override
    public List<WebdavFileWrapper> listChildren() {
        log.debug("Browsing: {}{}", baseUrl, path);
        List<WebdavFileWrapper> result = new ArrayList<WebdavFileWrapper>();

        try {
            boolean mightBeWebsite = false;

            List<de.ralrenor.sardine.DavResource> resources;

            try {
                // Sardine's list includes the requested collection itself among the entries, which
                // isListedChild filters out.
                resources = sardineClient.list(UrlEncoder.INSTANCE.encode(baseUrl + this.path));
            } catch (IOException e) {
                if (e instanceof SardineException) {
                    SardineException ex = (SardineException) e;
                    // Only status 404 counts as 'not a collection'; any other status or I/O error
                    // propagates.
                    if (ex.getStatusCode() == 404) {
                        resources = null;
                        mightBeWebsite = true;
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            }
            if (resources != null)
                for (de.ralrenor.sardine.DavResource resource : resources) {

                    if (isListedChild(resource)) {
                        result.add(new WebdavFileWrapper(this.activity, this.sardineClient, resource, baseUrl));
                    } else {
                        // Reached only for the entry matching this node's own path and kind, so a
                        // non-directory here means this path names a file.
                        if (!resource.isDirectory())
                            mightBeWebsite = true;
                    }
                }

            // Nothing listed here: fall back to the parent collection
            if (result.size() == 0 && mightBeWebsite) {
                // Example: '/dav/page.html' returns 404, so path becomes '/dav/' and that
                // collection is listed instead. At the root parentPath is null, and the empty
                // result is returned.
                String parent = parentPath();
                if (parent != null) {
                    this.path = parent;
                    return this.listChildren();
                }
            }

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private boolean isListedChild(de.ralrenor.sardine.DavResource resource) {
        boolean result = true;
        // Only an entry of the same kind as this node can describe the node itself. Both paths get
        // a trailing '/', so '/dav/cal' and '/dav/cal/' count as equal.
        if (resource.isDirectory() == isDirectory()) {
            String resPath = resource.getPath();
            String myPath = getPath();

            if (!resPath.endsWith("/"))
                resPath += "/";
            if (!myPath.endsWith("/"))
                myPath += "/";

            // Skip the entry describing this folder itself
            result = !TextUtils.equals(resPath, myPath);
        }

        return result;
    }

    @Override
    public boolean createFolder(final String folderName, final ListingListener listener) {
        new AbstractAsyncTask(activity) {
            @Override
            protected Object doInBackground(Object param) {
                try {
                    // The path must end in '/' for the new folder to land inside it, and the name
                    // is encoded along with the rest of the URL.
                    sardineClient.createDirectory(UrlEncoder.INSTANCE.encode(baseUrl + path + folderName));
                    return null;
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }

            @Override
            protected void onResult(Object param) {
                super.onResult(param);
                loadChildren(listener);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                // Creation errors go to onLoadError, while listing errors go to onLoadFailed.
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
        // The RuntimeException return type lets call sites write 'throw sneakyThrow(t)', so the
        // compiler sees each catch block end.
        throw (T) thrown;
    }

}
