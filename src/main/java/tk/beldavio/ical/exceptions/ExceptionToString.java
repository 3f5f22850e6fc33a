/*
 * Turns a throwable into a localized, often HTML-formatted message for the user, and offers
 * helpers that classify failures. getErrorMessage, instanceOf and openAppSystemSettings first
 * unwrap a NestedRuntimeException to its cause. getErrorMessage then walks an ordered chain of
 * instanceof and message-text checks where the first match wins, so the order decides which text a
 * subclass gets. SerializableException carries a message rendered earlier by getErrorMessage plus
 * the original class name, which instanceOf and openAppSystemSettings compare against. The storage
 * permission state is read from the Context on every call.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;
import de.ralrenor.sardine.oauth.authenticators.NoPermissionToGoogleCalendar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.fortuna.ical4j.data.ParserException;

import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.premium.R;

public class ExceptionToString {
    /**
     * The result may contain <br>, <i>, <b> and <small> tags, so it should be rendered as HTML.
     * ResourceException and the file-system permission types are handled first, then IOException
     * message codes, then network, security, license, HTTP status and parser cases; anything
     * unmatched gets the default text plus its own message.
     */
    public static String getErrorMessage(Throwable t, Context context) {
        Throwable e;

        // Only one level of NestedRuntimeException is unwrapped; its cause is classified in its
        // place.
        if (t instanceof NestedRuntimeException) {
            e = t.getCause();
        } else {
            e = t;
        }

        if (e instanceof ResourceException) {
            return ((ResourceException) e).getMessage(context);
        } else if (e instanceof FtpException) {
            return context.getString(R.string.error_ftp_exception) + getMessage(e);
        } else if (e instanceof NoFsReadPermission) {
            // WRITE_EXTERNAL_STORAGE is checked even for a read failure; when it is granted, API
            // 19 (KITKAT) and later get the KitKat-specific string and older versions the generic
            // read-or-write string.
            int storagePermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission
                                                                           .WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_DENIED) {
                return context.getString(R.string.error_storage_permission_denied);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return context.getString(R.string.error_kitkat_sd);
            } else {
                return context.getString(R.string.error_no_read_or_write_permission);
            }
        } else if (e instanceof NoFsWritePermission) {
            int storagePermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission
                                                                           .WRITE_EXTERNAL_STORAGE);
            if (storagePermission == PackageManager.PERMISSION_DENIED) {
                return context.getString(R.string.error_storage_permission_denied);
            } else {
                return context.getString(R.string.error_no_write_permission);
            }
        }
        // IOException is matched on its message text; when none of these substrings occurs it
        // falls through to the checks below, so FileNotFoundException and similar types still
        // reach their own branches.
        if (e instanceof IOException) {
            String message = e.getMessage();
            if (message != null) {
                // Cipher padding or finalization failures named in the message are reported as an
                // encryption error.
                if (message.contains("pad block corrupted") ||
                        message.contains("while finalizing cipher")) {
                    return context.getString(R.string.error_encryption);
                } else if (message.contains("EACCES")) {
                    int storagePermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission
                                                                                   .WRITE_EXTERNAL_STORAGE);
                    if (storagePermission == PackageManager.PERMISSION_DENIED) {
                        return context.getString(R.string.error_storage_permission_denied);
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        return context.getString(R.string.error_kitkat_sd);
                    } else {
                        return context.getString(R.string.error_no_read_or_write_permission);
                    }
                } else if (message.contains("EROFS")) {
                    return context.getString(R.string.error_no_read_or_write_permission);
                }
            }
        }
        // The message was already rendered by getErrorMessage when the SerializableException was
        // built, so it is returned unchanged.
        if (e instanceof SerializableException) {
            return e.getMessage();
        } else if (e instanceof ConnectException) {
            String message = e.getMessage();
            // Refused connections get their own text; other connect failures, including one with
            // an empty message, share the could-not-connect text.
            if (!TextUtils.isEmpty(message) && message.contains("ECONNREFUSED")) {
                return context.getString(R.string.error_connection_refused);
            } else {
                return context.getString(R.string.error_could_not_connect);
            }
        } else if (e instanceof CouldNotConnectException) {
            return context.getString(R.string.error_could_not_connect);
        } else if (e instanceof SocketTimeoutException) {
            return context.getString(R.string.error_could_not_connect);
        } else if (e instanceof InvalidResponseException) {
            return context.getString(R.string.error_invalid_response_exception);
        } else if (e instanceof InvalidUsernamePasswordException) {
            return context.getString(R.string.error_authentication);
        } else if (isUntrustedCertificateException(e)) {
            return context.getString(R.string.error_ssl_no_trust);
        } else if (e instanceof SSLHandshakeException) {
            // If deprecated ciphers are already enabled the plain handshake text is used;
            // otherwise the with-settings variant.
            if (Preferences.getInstance(context).isSupportDeprecatedCiphers()) {
                return context.getString(R.string.error_ssl_handshake);
            } else {
                return context.getString(R.string.error_ssl_handshake_with_settings);
            }
        } else if (e instanceof SecurityException) {
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message)) {
                if (message.contains("ExternalStorageProvider")) {
                    return context.getString(R.string.error_document_provider);
                } else if (message.contains("CalendarProvider")) {
                    return context.getString(R.string.error_calendar_permission);
                }
            }
            return context.getString(R.string.activity_caldavoverview_error_account_security);
        } else if (e instanceof LicenseException) {
            return e.getMessage();
        } else if (e instanceof SardineException) {
            // Only 401, 403 and 404 get specific text, followed by the raw exception message in
            // small type; other status codes fall through to the checks below.
            int code = ((SardineException) e).getStatusCode();
            String codeMessage = null;
            if (code == 401) {
                codeMessage = context.getString(R.string.error_authentication);
            } else if (code == 403) {
                codeMessage = context.getString(R.string.error_permission);
            } else if (code == 404) {
                codeMessage = context.getString(R.string.error_file_or_folder_not_found);
            }

            if (codeMessage != null) {
                return codeMessage + "<br><small>" + e.getMessage()
                        + "</small>";
            }
        }

        if (e instanceof UnknownHostException) {
            return context.getString(R.string.error_unknown_host_exception) + getMessage(e);
        } else if (e instanceof FileNotFoundException) {
            return context.getString(R.string.error_file_or_folder_not_found);
        } else if (e instanceof NoPermissionToGoogleCalendar) {
            return context.getString(R.string.error_no_permission_to_google_calendar);
        } else if (e instanceof ParserException) {
            ParserException ex = (ParserException) e;
            // A line number of -100 is reported with the processing-cancelled text instead of as a
            // parse error.
            if (ex.getLineNo() == -100) {
                return context.getString(R.string.error_processing_cancelled);
            }

            StringBuilder builder = new StringBuilder();
            // A zero line number adds no line text.
            if (ex.getLineNo() != 0) {
                builder.append("<br><b>");
                builder.append(context
                                      .getString(R.string.error_parsing_with_lineno, ex.getLineNo
                                              ()));
                builder.append("</b>");
            }
            // Prefers ParserException's own getMsg, appending the last parsed lines only in that
            // case, then the localized message, then the plain message.
            if (!TextUtils.isEmpty(ex.getMsg())) {
                builder.append("<br>");
                builder.append(ex.getMsg());

                final String lastLines = ex.getLastLines();

                if (!TextUtils.isEmpty(lastLines)) {
                    builder.append(context.getString(R.string.error_event_data));
                    builder.append(lastLines);
                }
            } else if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
                builder.append("<br>");
                builder.append(e.getLocalizedMessage());
            } else if (!TextUtils.isEmpty(e.getMessage())) {
                builder.append("<br>");
                builder.append(e.getMessage());
            }
            // The built details are wrapped again by getMessage(String), so they all sit inside
            // one <i> block after the invalid-calendar text.
            return context.getString(R.string.error_invalid_calendar)
                    + getMessage(builder.toString());
        } else if (e instanceof CalendarCouldNotBeLockedException) {
            return context.getString(R.string.error_calendar_could_not_be_locked);
        } else {
            return context.getString(R.string.error_default) + getMessage(e);
        }
    }

    /**
     * Counts as untrusted for both certificate exception types, for an unverified peer, and for a
     * handshake whose cause chain contains NoTrustFoundCertificateException.
     */
    public static boolean isUntrustedCertificateException(Throwable e) {
        return e instanceof CertificateException ||
                e instanceof javax.security.cert.CertificateException ||
                (e instanceof SSLHandshakeException && containsCause(e, NoTrustFoundCertificateException.class)) ||
                e instanceof SSLPeerUnverifiedException;
    }

    private static String getMessage(String e) {
        return "<br><i>" + e + "</i>";
    }

    /**
     * The localized message wins over the plain one; with neither, an empty string is returned so
     * nothing is appended.
     */
    private static String getMessage(Throwable e) {
        if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
            return "<br><i>" + e.getLocalizedMessage() + "</i>";
        } else if (!TextUtils.isEmpty(e.getMessage())) {
            return "<br><i>" + e.getMessage() + "</i>";
        }
        return "";
    }

    public static boolean containsCause(Throwable e, Class<? extends Throwable> cause) {
        return containsCause(e, cause, 0);
    }

    private static boolean containsCause(Throwable e, Class<? extends Throwable> cause,
                                         final int depth) {
        if (e == null) {
            return false;
        }
        if (cause.isAssignableFrom(e.getClass())) {
            return true;
        } else {
            // At most twelve throwables are checked (depths 0 to 11): at depth 11 a non-matching
            // throwable makes 11 > 10 true and the search returns false instead of recursing.
            if (depth > 10) {
                return false;
            } else {
                return containsCause(e.getCause(), cause, depth+1);
            }
        }
    }

    /**
     * Decides from the exception's own type only, without unwrapping causes or
     * NestedRuntimeException.
     */
    public static boolean isConnectionException(Exception e) {
        if (e == null) {
            return false;
        }
        if (e instanceof ConnectException) {
            return true;
        } else if (e instanceof SSLPeerUnverifiedException) {
            return false;
        } else if(e instanceof SSLException) {
            return true;
        } else if (e instanceof CouldNotConnectException) {
            return true;
        } else if (e instanceof SocketTimeoutException) {
            return true;
        } else if (e instanceof UnknownHostException) {
            return true;
        } else if (e instanceof CalendarCouldNotBeLockedException) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A SerializableException matches only when its recorded class name equals clazz's exact name,
     * so a subclass of clazz is not matched in that case.
     */
    public static boolean instanceOf(Throwable t, Class<? extends Throwable> clazz) {
        Throwable e;
        if (t instanceof NestedRuntimeException) {
            e = t.getCause();
        } else {
            e = t;
        }

        if (clazz.isAssignableFrom(e.getClass())) {
            return true;
        } else if (e instanceof SerializableException) {
            String className = ((SerializableException) e).getClassName();
            return TextUtils.equals(clazz.getName(), className);
        }
        return false;
    }

    /**
     * Returns true only while storage permission is denied and the failure is a storage permission
     * one: by type, by EACCES in an IOException message, or, for a SerializableException, by
     * recorded class name or EACCES in its stack trace.
     */
    public static boolean openAppSystemSettings(final Context context, Throwable t) {
        Throwable e = t;
        if (t instanceof NestedRuntimeException) {
            e = t.getCause();
        }
        int storagePermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_DENIED) {
            if (e instanceof NoFsReadPermission || e instanceof NoFsWritePermission) {
                return true;
            } else if (e instanceof IOException) {
                final String message = e.getMessage();
                if (message != null && message.contains("EACCES")) {
                    return true;
                }
            } else if (e instanceof SerializableException) {
                final SerializableException serializableException = (SerializableException) e;
                if (NoFsReadPermission.class.getName().equals(serializableException.getClassName()) ||
                        NoFsWritePermission.class.getName().equals(serializableException.getClassName())) {
                    return true;
                }
                // The captured stack trace includes the "Caused by" lines of the whole chain, so
                // EACCES is found even when it came from a nested cause.
                String stackTrace = serializableException.getStackTraceString();
                if (!TextUtils.isEmpty(stackTrace) && stackTrace.contains("EACCES")) {
                    return true;
                }
            }
        }
        return false;
    }
}
