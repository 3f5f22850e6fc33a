/*
 * Builds file choosers for three sources: FtpFileWrapper resources, WebDAV URLs and local files.
 * Fragment variants run a SearchTask and show its result in a flat list dialog. Activity variants
 * open a browsable FileChooseDialog, where allowDirectorySelection selects either BOTH listing
 * with READ_WRITE access or FILE listing with READ access. Each source gets a FileChooseCallback
 * that turns the chosen node into text for an InternetFavoriteView through applyInputPath.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.URL;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanel;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.CalDavSardineFactory;
import tk.beldavio.ical.tasks.SearchTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.premium.R;

public class FileChooserFactory {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.DirectoryChooseFactory");

    /**
     * The text is the resource host, with ":" and the port unless the port is -1, followed by the
     * node path. For example host "h", port 21 and path "/cal/a.ics" give "h:21/cal/a.ics"; port
     * -1 gives "h/cal/a.ics".
     */
    private static FileChooseDialog.FileChooseCallback<FtpFileWrapper> createResourceCallback(final Resource resource, final FtpFileWrapper ftpWrapper, final InternetFavoriteView view) {
        return new FileChooseDialog.FileChooseCallback<FtpFileWrapper>() {
            public void onFileSelected(final FtpFileWrapper node) {
                final String url = resource.getPort() == -1 ? resource.getHost() : resource.getHost() + ":" + resource.getPort();
                applyInputPath(view, url + node.getPath(), node);
            }

            public void onDismissed() {
                // Closing the dialog closes the wrapper's connection only when one is passed. The
                // fragment variant passes null because it closes its connection itself.
                if (ftpWrapper != null) {
                    ftpWrapper.closeConnection();
                }
            }
        };
    }

    /**
     * Builds "host[:port]" from the URL, not its scheme or path, and appends the node path.
     * Nothing is released on dismissal.
     */
    private static FileChooseDialog.FileChooseCallback<WebdavFileWrapper> createUrlCallback(final URL url, final InternetFavoriteView view) {
        return new FileChooseDialog.FileChooseCallback<WebdavFileWrapper>() {
            public void onFileSelected(WebdavFileWrapper node) {
                final String urlString = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
                applyInputPath(view, urlString + node.getPath(), node);
            }

            public void onDismissed() {
                // nothing to do
            }
        };
    }

    private static FileChooseDialog.FileChooseCallback<LocalFileWrapper> createFileCallback(final InternetFavoriteView view) {
        return new FileChooseDialog.FileChooseCallback<LocalFileWrapper>() {
            public void onFileSelected(final LocalFileWrapper node) {
                final Context context = view.getContext();
                final File file = node.getFile();
                // A missing file or absolute path is logged and reported with a toast if the view
                // still has a context. The input field is left unchanged.
                if (file == null) {
                    log.error("Choosen file is null.");
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.error_file_or_folder_not_found), Toast.LENGTH_LONG).show();
                    }
                } else if (file.getAbsolutePath() == null) {
                    log.error("Absolute path is null: {}", file);
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.error_file_or_folder_not_found), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Drops the first character, the root "/", so "/sdcard/a.ics" becomes
                    // "sdcard/a.ics".
                    String absolutePath = node.getFile().getAbsolutePath().substring(1); // substring removes the beginning "/"

                    applyInputPath(view, absolutePath, node);
                }
            }

            public void onDismissed() {
                // nothing to do
            }
        };
    }

    // RESOURCE
    public static void showResourceChooser(final android.support.v4.app.Fragment fragment, final CredentialInputAdapter credentials, final Resource resource,
                                           final InternetFavoriteView view, final LoadingPanel loadingPanel) {
        final Context context = fragment.getContext();

        // The listing runs in a SearchTask. Its connection is closed on success before the list
        // dialog opens, and also on error.
        new SearchTask<FtpFileWrapper>(fragment, loadingPanel) {
            @Override
            protected void onSuccess(final List<FtpFileWrapper> files, final FtpFileWrapper listed) {
                listed.closeConnection();
                DialogFactory.showFileListDialog(context, files, createResourceCallback(resource, null, view));
            }

            @Override
            protected void onErrorWithParam(final Exception cancel, final FtpFileWrapper listed) {
                listed.closeConnection();
            }
        }.execute(new FtpFileWrapper(fragment.getActivity(), resource, credentials.getUsername(), credentials.getPassword()));
    }

    public static void showResourceChooser(final Activity activity, final FtpFileWrapper file, final Resource resource, final InternetFavoriteView view,
                                                   final boolean allowDirectorySelection, final boolean singleSelect) {
        // The activity variant hands the wrapper to the callback, so the connection closes
        // whenever the browsing dialog is dismissed.
        new FileChooseDialog<FtpFileWrapper>().show(activity, file, createResourceCallback(resource, file, view), allowDirectorySelection ? FileChooseDialog.LIST_TYPE.BOTH :
                FileChooseDialog.LIST_TYPE.FILE, allowDirectorySelection ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, singleSelect);
    }

    public static void showResourceChooser(final Activity activity, final CredentialInputAdapter credentials, final Resource resource,
                                                   final InternetFavoriteView view, final boolean allowDirectorySelection) {
        // Builds a fresh wrapper from the stored credentials and always opens in multi-select
        // mode.
        showResourceChooser(activity, new FtpFileWrapper(activity, resource, credentials.getUsername(), credentials.getPassword()), resource, view, allowDirectorySelection, false);
    }

    // URL
    public static void showUrlChooser(final android.support.v4.app.Fragment fragment, final CredentialInputAdapter credentials, final URL url, final InternetFavoriteView view,
                                           final LoadingPanel loadingPanel) {
        final Context context = fragment.getContext();
        // The client is built from the credentials before the task starts. Only a successful
        // listing is handled here.
        final CalDavSardineImpl sardine = CalDavSardineFactory.createSardine(context, credentials.getUsername(), credentials.getPassword());

        final WebdavFileWrapper webdavFileWrapper = new WebdavFileWrapper(fragment.getActivity(), sardine, url);

        new SearchTask<WebdavFileWrapper>(fragment, loadingPanel) {
            @Override
            protected void onSuccess(final List<WebdavFileWrapper> files, final WebdavFileWrapper listed) {
                DialogFactory.showFileListDialog(context, files, createUrlCallback(url, view));
            }
        }.execute(webdavFileWrapper);


    }

    public static void showUrlChooser(final Activity activity, final WebdavFileWrapper webdavFileWrapper, final URL url, final InternetFavoriteView view,
                                                  final boolean allowDirectorySelection, final boolean singleSelect) {

        new FileChooseDialog<WebdavFileWrapper>().show(activity, webdavFileWrapper, createUrlCallback(url, view), allowDirectorySelection ? FileChooseDialog.LIST_TYPE.BOTH :
                FileChooseDialog.LIST_TYPE.FILE, allowDirectorySelection ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, singleSelect);
    }

    public static void showUrlChooser(final Activity activity, final CredentialInputAdapter credentials, final URL url,
                                                  final InternetFavoriteView view, final boolean allowDirectorySelection) {
        final CalDavSardineImpl sardine = CalDavSardineFactory.createSardine(activity, credentials.getUsername(), credentials.getPassword());

        final WebdavFileWrapper webdavFileWrapper = new WebdavFileWrapper(activity, sardine, url);
        // As with the resource variant, the credentials build a new wrapper, and multi-select mode
        // is fixed.
        showUrlChooser(activity, webdavFileWrapper, url, view, allowDirectorySelection, false);
    }

    // FILE
    public static void showFileChooser(final android.support.v4.app.Fragment fragment, final List<LocalFileWrapper> files, final InternetFavoriteView view,
                                            final LoadingPanel loadingPanel) {
        // Lists the given local files through a MultiFileWrapper. The success handler reads the
        // context from the fragment when the result arrives.
        new SearchTask<LocalFileWrapper>(fragment, loadingPanel) {
            @Override
            protected void onSuccess(final List<LocalFileWrapper> result, final LocalFileWrapper listed) {
                DialogFactory.showFileListDialog(fragment.getContext(), result, createFileCallback(view));
            }
        }.execute(new MultiFileWrapper(files));
    }

    public static void showFileChooser(final Activity activity, final LocalFileWrapper file, final InternetFavoriteView view,
                                               final boolean allowDirectorySelection, final boolean singleSelect) {

        new FileChooseDialog<LocalFileWrapper>().show(activity, file, createFileCallback(view), allowDirectorySelection ? FileChooseDialog.LIST_TYPE.BOTH :
                FileChooseDialog.LIST_TYPE.FILE, allowDirectorySelection ? FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ, singleSelect);
    }

    public static void showFileChooser(final Activity activity, final File file,
                                               final InternetFavoriteView view, final boolean allowDirectorySelection) {
        final LocalFileWrapper wrapper = new LocalFileWrapper(file);
        showFileChooser(activity, wrapper, view, allowDirectorySelection, false);
    }


    /**
     * Directories always end with one "/"; files keep their text unchanged. For example, directory
     * "h/cal" becomes "h/cal/", while "h/cal/" stays as it is.
     */
    private static void applyInputPath(final InternetFavoriteView view, final String absolutePath, final FileNode<?> node) {
        String endPath = absolutePath;
        final boolean hasSlash = endPath.endsWith("/");

        if (node.isDirectory() && !hasSlash) {
            endPath += "/";
        }

        view.setInputUrlText(endPath);
    }
}
