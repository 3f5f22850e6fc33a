/*
 * Turns exceptions reported during iCalendar parsing into a prompt for the user. When the context
 * is an Activity that is not finishing, a dialog asks whether to continue and the calling thread
 * waits for the answer. The exception is then either logged and swallowed or rethrown. Without
 * such an Activity the exception is rethrown at once, so parsing stops.
 */
package tk.beldavio.ical.processor._import;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import net.fortuna.ical4j.data.ElementParsedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.premium.R;

public abstract class ParseErrorListener implements ElementParsedListener {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.processor._import.ExceptionElementParsedListener");
    private Context context;

    public ParseErrorListener(Context context) {
        this.context = context;
    }

    public static <E extends Exception> void showParseError(final Context context, final E e) {
        showParseErrorAndWait(context, e, new CountDownLatch(1));
    }

    /**
     * SneakyThrows lets the checked exception be rethrown without a throws clause. Call this off
     * the UI thread: the caller blocks on the latch while the dialog is built and answered on the
     * UI thread.
     */
    @SneakyThrows
    public static <E extends Exception> void showParseErrorAndWait(final Context context, final E e, final CountDownLatch latch) {
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            Activity activity = (Activity) context;
            // One-element arrays let the UI-thread callbacks hand back the dialog and the user's
            // choice, since anonymous classes capture only final locals.
            final Dialog[] dialogs = new Dialog[1];
            final boolean[] skipped = new boolean[]{false};
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final String message = context.getString(R.string.dialog_parsing_error_continue_message, ExceptionToString.getErrorMessage(e, context));
                    dialogs[0] = DialogFactory.showCustomDialog((Activity) context, context.getString(R.string.dialog_parsing_error_continue_title), message, context
                            .getString(R.string.dialog_parsing_error_continue_continue), context.getString(android.R.string.cancel), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            skipped[0] = true;
                        }
                    }, null);

                    dialogs[0].setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Any way the dialog closes releases the waiting thread.
                            if (latch.getCount() > 0) {
                                latch.countDown();
                            }
                        }
                    });
                }
            });

            try {
                // Waits at most 600000 ms (ten minutes). On an interrupt or timeout, skipped stays
                // false unless the click already happened, so the exception is rethrown.
                latch.await(600000, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
            }
            // Closes the dialog if it is still showing after a timeout; errors raised here are
            // ignored.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (dialogs[0].isShowing()) {
                            dialogs[0].dismiss();
                        }
                    } catch (Exception e) {
                    }

                }
            });

            // Only the click handler passed above sets skipped, and every other outcome rethrows.
            if (skipped[0]) {
                LOG.error("Skipping invalid entry…", e);
            } else {
                throw e;
            }
        } else {
            throw e;
        }
    }

    /**
     * Each exception reported to this listener goes through showParseError with a fresh latch of
     * one.
     */
    @Override
    public <E extends Exception> void handleException(E e) {
        showParseError(context, e);

    }
}
