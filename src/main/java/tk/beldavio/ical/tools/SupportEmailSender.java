/*
 * Sends a support request by email with logs attached. A click creates the shared zip file on the
 * calling thread and starts a background task that fills it with a device report and log files.
 * When the task finishes, the email body is built from a message string, the device report, a
 * client id and the optional error, and a share intent is started with the zip's Uri attached. The
 * attachment pair is created before the task starts, so both phases address the same file.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.collect.Lists;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import tk.beldavio.android.deprecatedutils.tasks.AbstractAsyncTask;
import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.licensing.impls.ServerLicenseImpl;
import tk.beldavio.icalimportexport.premium.R;

public class SupportEmailSender implements DialogInterface.OnClickListener {
	private Activity activity;
	private String subject;
	private Throwable error;

	public SupportEmailSender(Activity activity, String caption) {
		this(activity, caption, null);
	}

	public SupportEmailSender(Activity activity, String caption, Throwable error) {
		this.activity = activity;
		this.subject = caption;
		this.error = error;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Pair<File, Uri> attachment = FileContentProvider.createShareFile(this.activity, "ical_logs.zip");
		Toast.makeText(this.activity, R.string.dialog_support_processing, Toast.LENGTH_LONG).show();
		new AbstractAsyncTask(this.activity) {
			@Override
			protected Object doInBackground(Object input) {
				return createLogArchive((Void) input);
			}

			@Override
			protected void onResult(Object result) {
				sendEmail((Void) result);
			}

			// Lombok SneakyThrows lets I/O exceptions escape without being declared.
			@SneakyThrows
			protected Void createLogArchive(Void input) {
				StringBuilder info = DeviceInfo.buildDeviceReport(SupportEmailSender.this.activity);
				AndroidLogger.flush();
				ZipOutputStream out = null;
				try {
					out = new ZipOutputStream(new FileOutputStream((File) attachment.first));
					// The first entry, logs.log, holds the device report followed by the cache
					// folder's own log files; each per-process folder found there then gets its
					// own entry, named after the folder plus .log, with the report repeated at its
					// top.
					out.putNextEntry(new ZipEntry("logs.log"));
					out.write(info.toString().getBytes());
					List<File> logfiles = addFilesToZip(out, SupportEmailSender.this.activity.getCacheDir());
					out.closeEntry();
					for (File subLogFolder : logfiles) {
						out.putNextEntry(new ZipEntry(subLogFolder.getName() + ".log"));
						out.write(info.toString().getBytes());
						// The folders returned for a per-process folder are ignored, so folders
						// nested deeper are not archived.
						addFilesToZip(out, subLogFolder);
						out.closeEntry();
					}
				} finally {
					IoUtils.closeQuietly(out);
				}
				return null;
			}

			// Writes the folder's log files oldest first and returns its per-process log folders.
			private List<File> addFilesToZip(OutputStream out, File folder) throws IOException {
				List<File> directories = new LinkedList();
				List<File> sortedFiles = Lists.newArrayList(folder.listFiles());
				Collections.sort(sortedFiles, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						// Comparing the sign of the long difference avoids the overflow that
						// casting it to int could cause.
						long diff = lhs.lastModified() - rhs.lastModified();
						if (diff == 0L) {
							return 0;
						}
						return diff < 0L ? -1 : 1;
					}
				});
				for (File file : sortedFiles) {
					// Folders named logs_proc_ followed by anything are collected for separate
					// entries; other files ending in log are copied if they have content, and
					// empty ones are skipped.
					if ((file.getName().matches("logs_proc_.*")) && (file.isDirectory())) {
						directories.add(file);
					} else if ((file.getName().endsWith("log")) && (file.length() > 0L)) {
						// Each copied file is preceded by a CRLF, LOGFILE: and its name, then
						// another CRLF, so the files can be told apart inside one entry.
						out.write(String.format("%sLOGFILE: %s%s", new Object[]{"\r\n", file.getName(), "\r\n"}).getBytes());
						IoUtils.copy(new FileInputStream(file), out, 1024, false);
					}
				}
				return directories;
			}

			protected void sendEmail(Void result) {
				StringBuilder text = new StringBuilder(SupportEmailSender.this.activity.getString(R.string.dialog_support_email_body));
				text.append("\n\n" + DeviceInfo.buildDeviceReport(getContext2()));
				try {
					// A failure to generate the client id is written as a placeholder rather than
					// stopping the email.
					text.append("Client id: " + ServerLicenseImpl.generateClientId(getContext2()) + "\n\n");
				} catch (Exception e) {
					text.append("Client id: [could not be generated]\n\n");
				}
				if (SupportEmailSender.this.error != null) {
					String message = ExceptionToString.getErrorMessage(SupportEmailSender.this.error, SupportEmailSender.this.activity);
					if (!TextUtils.isEmpty(message)) {
						// Drops bold and italic open and close tags and turns break tags into
						// newlines, so a bold Host followed by a break and down becomes Host, a
						// newline, then down.
						text.append(message.replaceAll("<.?b>", "").replaceAll("<.?i>", "").replaceAll("<.?br>", "\n"));

						text.append("\n\n");
					}
					text.append(ViewUtils.stackTraceToString(SupportEmailSender.this.error));
				}
				// The subject is the app name, a space and the caption; the zip's Uri from the
				// shared file pair is the attachment.
				Intent intent = ShareIntentFactory.createShareIntent("support@mail.example", SupportEmailSender.this.activity.getString(R.string.app_name) + " " + SupportEmailSender.this.subject, text.toString(), (Uri) attachment.second);
				try {
					SupportEmailSender.this.activity.startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(SupportEmailSender.this.activity, R.string.toast_no_email_intent, Toast.LENGTH_LONG).show();
				}
			}
		}.executeNoArgs();
	}
}
