/*
 * Builds, shows and wires up the app's modal dialogs and one snackbar, reporting the user's choice
 * back through listeners or small callback interfaces. Each dialog starts from createAlertBuilder,
 * which adds the launcher icon. Dialogs that must check their input before closing give the
 * positive button a null listener and attach a View.OnClickListener after show(); that handler
 * dismisses only when the input passes. Message text goes through formatMessage or HtmlConverter,
 * and enableMessageLinks is called once a dialog is showing, so that links in the message respond
 * to taps. showScheduleImportDialog is the only method that blocks its caller, waiting on a
 * CountDownLatch until the dialog is dismissed.
 */
package tk.beldavio.ical.tools;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.base.Joiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLHandshakeException;

import tk.beldavio.android.deprecatedutils.util.IntentUtils;
import tk.beldavio.android.deprecatedutils.util.ViewUtils;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.android.deprecatedutils.views.adapters.ListAdapter2;
import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.BaseActivity;
import tk.beldavio.ical.BaseActivity2;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.adapters.CalDavProviderAdapter;
import tk.beldavio.ical.adapters.CalendarAdapter;
import tk.beldavio.ical.adapters.FavoriteAdapter;
import tk.beldavio.ical.adapters.SmallFileListAdapter;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.fragments.settings.SettingsFragment;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseInfo;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.FileNode;
import tk.beldavio.ical.tools.intent.StackRebuilder;
import tk.beldavio.ical.tools.settingsio.SettingsTransfer;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.PasswordView;
import tk.beldavio.icalimportexport.premium.R;

public class DialogFactory {

	/**
	 * Shared by all the static methods, but only the vendor-permission dialog writes to it.
	 */
	private static final Logger log = LoggerFactory.getLogger("tk.drlu.ical.tools.DialogFactory");

	/**
	 * Picks one of three license messages, lets the user send a support email tagged "License",
	 * and calls the optional dismiss listener however the dialog closes.
	 */
	public static void showLicenseErrorDialog(final Activity activity, LicenseController.LICENSE licenseError, DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog.Builder builder = createAlertBuilder(activity).setTitle(R.string.license_error_title);
		// The premium and free error texts are HTML resources and are converted before display.
		// Any other LICENSE value, including null, gets the plain invalid-license string.
		if (licenseError == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR) {
			builder.setMessage(HtmlConverter.fromHtml(activity.getString(R.string.license_error)));
		} else if (licenseError == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
			builder.setMessage(HtmlConverter.fromHtml(activity.getString(R.string.license_free_error)));
		} else {
			builder.setMessage(R.string.license_invalid);
		}

		builder.setCancelable(true);

		// The negative OK button only closes the dialog. The positive button hands the dialog to
		// SupportEmailSender, which receives the "License" subject tag.
		builder.setNegativeButton(android.R.string.ok, null).setPositiveButton(R.string.dialog_error_send_log, new SupportEmailSender(activity, "License"));

		final AlertDialog dialog = builder.create();
		// The dismiss listener is optional. A null listener is skipped, so the dialog closes
		// without notifying anyone.
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		dialog.show();
	}

	/**
	 * Common starting point for the dialogs in this class. The caller chains title, message and
	 * buttons onto the returned builder and decides whether to create() or show().
	 */
	public static AlertDialog.Builder createAlertBuilder(Context context) {
		return new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher);
	}

	/**
	 * Tells the user about the premium trial. The message shows the trial end date while a trial
	 * is running and an expiry text otherwise. The donate button is routed to donationListener.
	 */
	public static void showPremiumDialog(final Context context, final LicenseInfo licenseInfo, final BaseActivity.DonateClickListener
			donationListener) {
		String message;
		// A null licenseInfo counts as not in trial, so the expired message is shown. The end date
		// is formatted with the shared AppConstants.dateTimeFormat.
		if (licenseInfo != null && licenseInfo.isInTrial()) {
			message = context.getString(R.string.activity_caldavoverview_dialog_message, AppConstants.dateTimeFormat.format(licenseInfo
					.getInTrialDate()));
		} else {
			message = context.getString(R.string.activity_caldavoverview_dialog_expired_message);
		}

		// OK only closes the dialog. The donate action sits on the negative slot and receives the
		// DonateClickListener.
		DialogFactory.createAlertBuilder(context).setMessage(message).setTitle(R.string.activity_caldavoverview_dialog_title).setPositiveButton(android.R.string.ok, null)
		                             .setNegativeButton(R.string.dialog_donate_premium, donationListener).show();
	}

	/**
	 * Pattern ".+" together with a non-zero error resource means the name must have at least one
	 * character. An empty entry shows the error and keeps the dialog open.
	 */
	public static void showFavoriteDialog(Context context, String text, InputCallback inputCallback) {
		DialogFactory.showInputDialog(context, text, ".+", R.string.dialog_input_save, R.string.dialog_favorite_title, R.string.dialog_input_hint,
				R.string.dialog_input_error, inputCallback);
	}

	/**
	 * String.matches tests the whole entry against the pattern. "my-folder_1" is accepted; "my
	 * folder" is rejected because of the space, and the error string is shown on the field.
	 */
	public static void showFolderCreateDialog(Context context, String text, InputCallback inputCallback) {
		DialogFactory.showInputDialog(context, text, "[a-zA-Z0-9_-]+", R.string.dialog_folder_create_save, R.string.dialog_folder_create_title, R.string
				.dialog_folder_create_hint, R.string.dialog_folder_create_error, inputCallback);
	}

	/**
	 * The positive button usually leads to settings and the negative to cancel. Both are forwarded
	 * to the caller's listeners unchanged.
	 */
	public static void showEncryptionBrokenDialog(Context context, DialogInterface.OnClickListener clickListener, DialogInterface.OnClickListener
			cancelClickListener) {
		DialogFactory.createAlertBuilder(context).setTitle(R.string.dialog_encryption_broken_title).setMessage(R.string.error_encryption_master).setPositiveButton(R.string
				.dialog_encryption_broken_settings, clickListener).setNegativeButton(android.R.string.cancel, cancelClickListener).show();
	}

	public static void showScheduleTagsDialog(Context context, DialogInterface.OnClickListener chooseTagListener, DialogInterface.OnClickListener
			createNewTagListener, DialogInterface.OnClickListener cancelListener) {
		// builder.show() returns a dialog that is already showing, so its message view exists and
		// enableMessageLinks can make the links in the formatted message tappable.
		DialogFactory.enableMessageLinks(DialogFactory.createAlertBuilder(context)
		                                              .setTitle(R.string.dialog_schedule_tags_title)
		                                              .setMessage(DialogFactory.formatMessage(context.getString(R.string.dialog_schedule_tags_message)))
		                                              .setPositiveButton(R.string.dialog_schedule_tags_choose_tag, chooseTagListener)
		                                              .setNeutralButton(R.string.dialog_schedule_tags_create_tag, createNewTagListener)
		                                              .setNegativeButton(R.string.dialog_schedule_tags_continue_without_tag, cancelListener)
		                                              .show());
	}

	/**
	 * The tags are copied to an array in list order, so the `which` index that chooseTagListener
	 * receives is also the index into tags.
	 */
	public static void showTagChooserDialog(Context context, List<String> tags, DialogInterface.OnClickListener chooseTagListener) {
		final CharSequence[] tagsArray = new CharSequence[tags.size()];
		for (int i = 0; i < tagsArray.length; i++) {
			tagsArray[i] = tags.get(i);
		}
		DialogFactory.createAlertBuilder(context).setTitle(R.string.view_insert_settings_tag_dialog_title).setCancelable(true).setItems(tagsArray, chooseTagListener).setNegativeButton(android
				.R.string.cancel, null).show();
	}

	/**
	 * Lists each storage by getPath() in array order, so `which` in chooseStorageListener indexes
	 * directly into storages.
	 */
	public static <E extends FileNode<E>> void showStorageChooserDialog(Context context, E[] storages, DialogInterface.OnClickListener
			chooseStorageListener) {
		final CharSequence[] storagePaths = new CharSequence[storages.length];
		for (int i = 0; i < storagePaths.length; i++) {
			storagePaths[i] = storages[i].getPath();
		}
		DialogFactory.createAlertBuilder(context).setTitle(R.string.dialog_choose_mounted_storages_title).setCancelable(true).setItems(storagePaths, chooseStorageListener).setNegativeButton
				(android.R.string.cancel, null).show();
	}

	/**
	 * onInput receives the accepted text after validation. onCancel3 is called only from the
	 * Cancel button, not when the dialog is dismissed with back or an outside touch.
	 */
	public interface InputCallback {
		void onInput(String text);

		void onCancel3();
	}

	/**
	 * Passing inputType 0 keeps whatever input type the dialog_input layout sets on its EditText.
	 */
	public static void showInputDialog(final Context context, final String text, final String pattern, int positiveButtonRes, int dialogTitleRes,
	                                   int hintRes, final int errorRes, InputCallback callback) {
		showInputDialog(context, text, pattern, positiveButtonRes, dialogTitleRes, hintRes, errorRes, 0, callback);
	}

	/**
	 * Delegates with a null validator, so only the regex pattern decides whether input is
	 * accepted.
	 */
	public static void showInputDialog(final Context context, final String text, final String pattern, int positiveButtonRes, int dialogTitleRes,
	                                   int hintRes, final int errorRes, int inputType, final InputCallback callback) {

		showInputDialog(context, text, pattern, positiveButtonRes, dialogTitleRes, hintRes, errorRes, inputType, callback, null);
	}

	/**
	 * Optional extra check that runs after the pattern has matched. Returning false shows the same
	 * error text as a pattern mismatch.
	 */
	public interface InputValidator {
		public boolean validate(final String input);
	}

	/**
	 * Shows a single-field text input dialog. Acceptance is decided by the pattern, then the
	 * validator, then errorRes, as traced in the positive button handler. Resource ids of 0 mean
	 * "use the default" for the hint and title, and "no checking" for errorRes.
	 */
	public static void showInputDialog(final Context context, final String text, final String pattern, int positiveButtonRes, int dialogTitleRes,
	                                   int hintRes, final int errorRes, int inputType, final InputCallback callback, final InputValidator
			                                   inputValidator) {

		final View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
		final EditText editText = view.findViewById(R.id.dialog_input_edittext);
		// A null or empty prefill leaves the field blank. Otherwise the cursor is moved past the
		// prefilled text, so typing continues at its end.
		if (!TextUtils.isEmpty(text)) {
			editText.setText(text);
			editText.setSelection(text.length());
		}
		if (inputType != 0) {
			editText.setInputType(inputType);
		}
		if (hintRes != 0) {
			editText.setHint(hintRes);
		}
		// Title 0 falls back to the favorite dialog title, so every input dialog shows some title.
		if (dialogTitleRes == 0) {
			dialogTitleRes = R.string.dialog_favorite_title;
		}
		// The positive listener is null here because a builder listener would close the dialog on
		// every click. The real handler is attached after show().
		final AlertDialog dialog = createAlertBuilder(context).setTitle(dialogTitleRes).setView(view).setPositiveButton(positiveButtonRes, null).setNegativeButton(android.R.string.cancel, new DialogInterface
				.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The keyboard is hidden before the callback runs, so it does not stay on screen
				// after the dialog goes away.
				ViewUtils.hideKeyboard(editText);
				callback.onCancel3();
			}
		}).setCancelable(true).create();
		dialog.show();
		// The positive button is wired after show() so that invalid input keeps the dialog open
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With errorRes 0 the short-circuit skips matches() entirely, which is why a null
				// pattern is accepted in that case. Example: errorRes set, pattern ".+", input ""
				// gives a mismatch, the error is set on the field and the dialog stays open.
				if (errorRes != 0 && !editText.getText().toString().matches(pattern)) {
					editText.setError(editText.getContext().getString(errorRes));
				} else {
					final String enteredText = editText.getText().toString();
					// The validator is consulted only when errorRes is non-zero. With errorRes 0
					// any text is passed on, whatever the validator would answer.
					if (inputValidator == null || inputValidator.validate(enteredText) || errorRes == 0) {
						callback.onInput(enteredText);
						ViewUtils.hideKeyboard(editText);
						dialog.dismiss();
					} else {
						editText.setError(editText.getContext().getString(errorRes));
					}
				}
			}
		});
		// Requests the soft keyboard for the field right after the dialog appears, so the user can
		// type at once.
		ViewUtils.showKeyboard(editText);
	}

	/**
	 * Yes forwards to the listener and No only closes. The Account argument plays no part in
	 * building the dialog.
	 */
	public static void showAccountDeleteDialog(Context context, Account account, final DialogInterface.OnClickListener listener) {
		createAlertBuilder(context)
				.setTitle(R.string.dialog_account_delete_title)
				.setMessage(context.getString(R.string.dialog_account_delete_message))
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, null).create().show();
	}

	public static void showUnconnectDialog(Context context, List<String> calendars, final DialogInterface.OnClickListener listener) {
		// Calendar names are joined with ", ", for example ["Work", "Home"] becomes "Work, Home",
		// and the result is placed into the HTML message resource.
		final String join = Joiner.on(", ").join(calendars);
		createAlertBuilder(context)
				.setTitle(R.string.activity_calcreate_dialog_unconnect_title)
				.setMessage(HtmlConverter.fromHtml(context.getString(R.string.activity_calcreate_dialog_unconnect_message, join)))
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, null).create().show();
	}

	/**
	 * Summarises calendar changes from the two result lists. When neither list has entries, no
	 * dialog is shown and the dismiss listener is called directly.
	 */
	public static void showCalendarUpdateDialog(final Account account, final Context context, final List<String> subResult, final List<String>
			addResult, final List<String> conflictResult, final boolean conflictRemove, final DialogInterface.OnDismissListener listener) {

		final StringBuilder sb = new StringBuilder();
		// Each non-empty list adds its own formatted sentence with comma-joined names. A null list
		// is treated the same as an empty one.
		if (subResult != null && subResult.size() > 0) {
			final String join = Joiner.on(", ").join(subResult);
			sb.append(context.getString(R.string.activity_calcreate_dialog_update_message_created, join));
		}
		if (addResult != null && addResult.size() > 0) {
			final String join = Joiner.on(", ").join(addResult);
			sb.append(context.getString(R.string.activity_calcreate_dialog_update_message_deleted, join));
		}
		if (sb.length() == 0) {
			// The listener gets a null DialogInterface here, so it must be non-null and must not
			// depend on the dialog argument.
			listener.onDismiss(null);
		} else {
			if (subResult != null && subResult.size() > 0) {
				// The hint about opening the calendar is added only when the first list produced a
				// sentence.
				sb.append(context.getString(R.string.activity_calcreate_dialog_update_message_gotocalendar));
			}
			final AlertDialog.Builder builder = createAlertBuilder(context).setTitle(R.string.activity_calcreate_dialog_update_title).setMessage(HtmlConverter.fromHtml(sb.toString()));

			// The sync-now button appears only when the first list has entries and conflictRemove
			// is false.
			if (subResult != null && subResult.size() > 0 && !conflictRemove) {
				builder.setNegativeButton(R.string.activity_calcreate_dialog_sync_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Schedules a sync job for the given account through JobService, using
						// "CaldavDialogSync" as the job tag.
						JobService.requestStart("CaldavDialogSync", context, JobService.createWhoFromAccount(context, account));
					}
				});
			}
			builder.setPositiveButton(android.R.string.ok, null);
			final AlertDialog show = builder.create();
			// Set on the created dialog, so the listener fires after OK, after sync-now, or after
			// any other dismissal.
			show.setOnDismissListener(listener);
			show.show();
		}

	}


	/**
	 * On devices that DeviceInfo flags by vendor, explains the vendor's autostart or
	 * protected-apps setting and offers to open that screen. It returns the shown dialog, or null
	 * when nothing is shown.
	 */
	public static Dialog showVendorAutostartDialog(final Activity activity, final boolean dontShowAgain, DialogInterface.OnDismissListener
			dismissListener) {
		final Preferences preferences = Preferences.getInstance(activity);
		boolean isXiaomi = DeviceInfo.isXiaomi();

		if (isXiaomi || DeviceInfo.isHuawei()) {
			// With dontShowAgain false the dialog always appears on a flagged device. With it
			// true, the dialog appears only while the stored preference still allows it.
			if (!dontShowAgain || preferences.isShowVendorSpecificDialog()) {
				final Intent i = new Intent();
				String title;
				String content;
				if (isXiaomi) {
					title = activity.getString(R.string.dialog_xiaomi_autostart_title);
					content = activity.getString(R.string.dialog_xiaomi_autostart_message);

					// Targets the vendor's settings activity by explicit component, so the intent
					// fails if that activity does not exist. The failure is caught when the button
					// is pressed.
					i.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));

				} else {
					title = activity.getString(R.string.dialog_huawei_protected_apps_title);
					content = activity.getString(R.string.dialog_huawei_protected_apps_message);
					i.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
				}
				// The extra paragraph about hiding the dialog is appended only in the on-demand
				// mode that also adds the don't-show-again button.
				if (dontShowAgain) {
					content += activity.getString(R.string.dialog_vendor_specific_permission_message_addition);
				}
				final AlertDialog.Builder builder = createAlertBuilder(activity).setTitle(title).setMessage(HtmlConverter.fromHtml(content)).setPositiveButton(R.string
						.dialog_vendor_specific_permission_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("Opening {} premission screen\u2026", isXiaomi ? "xiaomi" : "huawei");
						// In on-demand mode, opening the settings screen also turns the dialog off
						// for later calls, just as the don't-show-again button does.
						if (dontShowAgain) {
							preferences.setShowVendorSpecificDialog(false);
						}
						// startActivity can throw, for example when the component is missing. The
						// exception is logged and shown in the error dialog, and the app keeps
						// running.
						try {
							activity.startActivity(i);
						} catch (Exception e) {
							log.error("Failed to open {} autostart dialog\u2026", isXiaomi ? "xiaomi" : "huawei", e);
							showErrorDialog(activity, e);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.info("Cancelling {} permission dialog\u2026", isXiaomi ? "xiaomi" : "huawei");
					}
				});

				if (dontShowAgain) {
					builder.setNeutralButton(R.string.dialog_vendor_specific_permission_dont_show_again, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							log.info("Disabling {} ondemand permission dialog\u2026", isXiaomi ? "xiaomi" : "huawei");
							preferences.setShowVendorSpecificDialog(false);
						}
					});
				}

				// The dismiss listener is attached after show(), which is early enough because it
				// only fires when the dialog later closes.
				final AlertDialog build = builder.show();
				build.setOnDismissListener(dismissListener);
				return build;
			}
		}
		return null;
	}

	/**
	 * Non-cancelable dialog for when no provider is available. The exit button forwards to
	 * clickListener, while the log button sends a support email and leaves the dialog open.
	 */
	public static void showNoProviderDialog(final Activity activity, DialogInterface.OnClickListener clickListener) {
		final AlertDialog dialog = createAlertBuilder(activity)
				.setTitle(R.string.activity_choose_no_provider_title)
				.setMessage(R.string.activity_choose_no_provider_message)
				.setPositiveButton(R.string.dialog_error_send_log, null)
				.setNegativeButton(R.string.activity_choose_no_provider_exit, clickListener)
				.setCancelable(false)
				.create();
		dialog.show();
		final SupportEmailSender supportEmailSender = new SupportEmailSender(activity, "Error");
		// Attached after show() so that pressing send-log does not dismiss the dialog. Since back
		// is disabled, the only way out is the exit button.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses SupportEmailSender's DialogInterface.OnClickListener by passing the
				// dialog itself with a `which` of 0.
				supportEmailSender.onClick(dialog, 0);
			}
		});
	}

	/**
	 * Yes forwards to the listener and Cancel only closes the dialog.
	 */
	public static void showRemoveEventsDialog(Context context, DialogInterface.OnClickListener listener) {
		createAlertBuilder(context).setTitle(R.string.activity_insert_remove_events_title).setMessage(R.string
				.activity_insert_remove_events_message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.cancel, null).show();
	}


	public static void showInfoDialog(int textRes, Context context) {
		// Resolves the resource on the caller's context and delegates with no dismiss listener.
		showInfoDialog(context.getString(textRes), context, null);
	}

	public static void showInfoDialog(String text, Context context) {
		showInfoDialog(text, context, null);
	}

	/**
	 * Info dialog with a literal "Info" title. The text passes through formatMessage, so HTML
	 * markup is rendered and its links become tappable.
	 */
	public static void showInfoDialog(String text, Context context, DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog dialog = DialogFactory.createAlertBuilder(context).setTitle("Info").setMessage(formatMessage(text)).setNeutralButton(android.R.string.ok, null).create();
		if (dismissListener != null) {
			dialog.setOnDismissListener(dismissListener);
		}
		dialog.show();
		// Must follow show(): before the dialog is shown, its message view is not yet available
		// and the lookup would find nothing.
		enableMessageLinks(dialog);
	}

	/**
	 * Migrate goes to migrateListener, the uninstall button on the neutral slot goes to
	 * cancelListener, and Cancel only closes. The dialog is returned already showing.
	 */
	public static Dialog showMigrateDialog(Context context, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener
			migrateListener) {
		final AlertDialog dialog = createAlertBuilder(context).setTitle(R.string.dialog_migrate_title).setMessage(R.string.dialog_migrate_message).setNegativeButton(R.string.cancel, null).setPositiveButton(R
				.string.dialog_migrate_migrate, migrateListener).setNeutralButton(R.string.dialog_migrate_uninstall, cancelListener).create();

		dialog.show();
		return dialog;
	}

	/**
	 * Both answers are forwarded to the caller's listeners unchanged.
	 */
	public static void showImportAttendeesDialog(Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener
			noListener) {
		createAlertBuilder(context)
				.setTitle(R.string.view_insert_settings_import_attendees_title)
				.setMessage(R.string.view_insert_settings_import_attendees_msg)
				.setPositiveButton(R.string.view_insert_settings_import_attendees_yes, yesListener)
				.setNegativeButton(R.string.view_insert_settings_import_attendees_no, noListener).show();
	}

	/**
	 * Lets the user pick a calendar from the adapter's sectioned list. A tap forwards to
	 * adapterListener and then dismisses the dialog. The optional positive button opens another
	 * chooser.
	 */
	public static Dialog showCalendarChooserDialog(Context context, CalendarAdapter calendarAdapter, final AdapterView.OnItemClickListener
			adapterListener, DialogInterface.OnClickListener chooserCallback) {
		final AlertDialog.Builder builder = createAlertBuilder(context);

		builder.setTitle(R.string.activity_choose_calendar_dialog_choose_title);

		final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_calendars, null, false);
		final SectionListView listview = layout.findViewById(R.id.dialog_calendars_listview);
		// Sizes the list by ViewUtils' ratio helper so the dialog does not grow with the number of
		// calendars.
		ViewUtils.setHeightRatio(listview, 0.6f, 0.5f);
		listview.setAdapter(calendarAdapter);
		// The empty text replaces the list when the adapter has no rows. The pinned header shows
		// the current section while scrolling.
		listview.setEmptyView(layout.findViewById(R.id.dialog_calendars_emptytext));
		listview.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.list_item_calendar_header, listview, false));


		builder.setView(layout);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Without a chooserCallback the dialog offers only Cancel and the list itself.
		if (chooserCallback != null) {
			builder.setPositiveButton(R.string.dialog_calendars_open_calendar_chooser, chooserCallback);
		}
		// The dialog is created before the item listener is set so that the listener can reference
		// and dismiss it.
		final Dialog dialog = builder.create();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The caller's listener runs before dismiss(), so it still sees the dialog and
				// list in their current state.
				adapterListener.onItemClick(parent, view, position, id);
				dialog.dismiss();
			}
		});

		dialog.show();
		return dialog;
	}

	/**
	 * Shows the providers in a plain ListView. The adapter's click listener, not the list's item
	 * listener, dismisses the dialog and then notifies clickListener with the clicked view.
	 */
	public static void showCalDavProviderDialog(Context context, final View.OnClickListener clickListener, List<CalDAVProvider> providers) {
		AlertDialog.Builder builder = createAlertBuilder(context);

		builder.setTitle(R.string.activity_caldavconnect_choose);

		ListView listView = new ListView(context);

		// Top padding equal to the layout margin separates the first row from the title.
		int layoutMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin);
		listView.setPadding(0, layoutMargin, 0, 0);

		builder.setView(listView);

		final Dialog dialog = builder.setNegativeButton(android.R.string.cancel, null).create();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		// Dismissing first means the caller's handler may open another dialog without this one
		// remaining on top.
		final CalDavProviderAdapter providerAdapter = new CalDavProviderAdapter(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clickListener.onClick(v);
			}
		});
		providerAdapter.setItems(providers);
		listView.setAdapter(providerAdapter);

		dialog.show();
	}

	/**
	 * Lists the importable favorites through FavoriteAdapter. Nothing in this method dismisses the
	 * dialog on selection, so it is returned for the caller to close.
	 */
	public static Dialog showFavoritesImportDialog(Context context, List<CredentialInputAdapter> items, FavoriteAdapter.FavoriteListener listener) {
		final AlertDialog.Builder builder = createAlertBuilder(context);
		final ListView listView = new ListView(context);
		int layoutMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin);
		listView.setPadding(0, layoutMargin, 0, 0);
		listView.setAdapter(new FavoriteAdapter(items, listener, true));
		builder.setView(listView).setTitle(R.string.activity_import_dialog_favorites_title).setNegativeButton(android.R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Yes turns on the system-wide automatic sync setting through ContentResolver, No leaves it
	 * unchanged, and the dismiss listener fires in both cases.
	 */
	public static void showMasterSyncDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog dialog = createAlertBuilder(context)
				.setTitle(R.string.dialog_master_sync_title)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ContentResolver.setMasterSyncAutomatically(true);
					}
				})
				.setMessage(formatMessage(context.getString(R.string.dialog_master_sync_message)))
				.setNegativeButton(R.string.no, null)
				.setCancelable(true)
				.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}


	/**
	 * Support prompt that can't be dismissed with back, so the user must choose email or cancel.
	 * Links in the message are enabled after show().
	 */
	public static void showSupportDialog(Context context, final DialogInterface.OnClickListener emailListener, final DialogInterface.OnClickListener
			cancelListener) {
		final AlertDialog dialog = createAlertBuilder(context)
				.setTitle(R.string.dialog_support_title)
				.setPositiveButton(R.string.dialog_support_email, emailListener)
				.setMessage(formatMessage(context.getString(R.string.dialog_support_message)))
				.setNegativeButton(android.R.string.cancel, cancelListener)
				.setCancelable(false)
				.create();
		dialog.show();
		enableMessageLinks(dialog);
	}

	/**
	 * Makes links in an AlertDialog's standard message view respond to taps. It has to run after
	 * show(), and a null dialog or a missing message view is ignored.
	 */
	private static void enableMessageLinks(final Dialog dialog) {
		if (dialog != null) {
			final View messageView = dialog.findViewById(android.R.id.message);
			if (messageView != null && messageView instanceof TextView) {
				enableLinkMovement((TextView) messageView);
			}
		}
	}

	/**
	 * LinkMovementMethod is what turns URL spans into clickable links. Without it they render but
	 * do nothing when tapped.
	 */
	private static void enableLinkMovement(final TextView textView) {
		if (textView != null) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Empty or null text becomes "". Text containing '<' is parsed as HTML, and anything else is
	 * returned unchanged. For example, "a < b" is also sent through the HTML parser.
	 */
	private static CharSequence formatMessage(final String message) {
		if (TextUtils.isEmpty(message)) {
			return "";
		} else if (message.contains("<")) {
			return HtmlConverter.fromHtml(message);
		} else {
			return message;
		}
	}

	/**
	 * Asks whether to keep an untrusted server certificate. The dialog can't be cancelled, so the
	 * result holder is set to PERSIST or REJECT by one of the two buttons.
	 */
	public static void showCertificateDialog(final Context context, X509Certificate certificate, final UIUserInteraction.ResultHolder resultHolder) {
		createAlertBuilder(context)
				.setTitle(R.string.dialog_certificate_title)
				.setMessage(HtmlConverter.fromHtml(context.getString(R.string.dialog_certificate_message) + describeCertificate(context, certificate)))
				.setNeutralButton(R.string.dialog_certificate_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
					}
				})
				.setCancelable(false)
				.setNegativeButton(R.string.dialog_certificate_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
					}
				})
				.create().show();
	}


	/**
	 * Same flow as the certificate dialog, for a host name that does not match the certificate.
	 * The requested host is inserted into the message before the certificate details.
	 */
	public static void showHostnameCertificateDialog(final Context context, final String requestedHost, X509Certificate certificate, final
	UIUserInteraction.ResultHolder resultHolder) {
		createAlertBuilder(context)
				.setTitle(R.string.dialog_certificate_title)
				.setMessage(HtmlConverter.fromHtml(context.getString(R.string.dialog_hostname_unverified_message, requestedHost) + describeCertificate(context,
						certificate)))
				.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
					}
				})
				.setCancelable(false)
				.setNegativeButton(R.string.dialog_certificate_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
					}
				})
				.create().show();
	}

	/**
	 * Formats the certificate fields into the message resource. The serial number and the
	 * signature are printed in hex. BigInteger reads the signature bytes as a signed
	 * two's-complement value, so leading zero bytes are dropped and a set top bit gives a leading
	 * '-'.
	 */
	private static String describeCertificate(Context context, X509Certificate certificate) {
		return context.getString(R.string.certificate_message, certificate.getVersion(), certificate.getSerialNumber().toString(16), certificate
				.getSubjectDN(), certificate.getIssuerDN(), certificate.getNotBefore(), certificate.getNotAfter(), certificate.getSigAlgName(), new
				BigInteger(certificate.getSignature()).toString(16));
	}

	/**
	 * Informational variant: with both listeners null only an OK button is shown.
	 */
	public static void showAbout(final Context context) {
		showAboutDialog(context, null, null);
	}

	/**
	 * About dialog that doubles as the terms prompt. When clickListener is given, accepting
	 * records the acceptance and calls proceedListener, and rejecting calls clickListener.
	 */
	public static void showAboutDialog(final Context context, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnClickListener
			proceedListener) {

		final String appName = context.getString(R.string.app_name);
		// app_name is passed twice because the message resource takes it at two placeholders,
		// alongside three more resource strings.
		final AlertDialog.Builder builder = createAlertBuilder(context).setTitle(R.string
				.dialog_about_title).setMessage(formatMessage(context.getString(R.string.dialog_about_message, appName, appName,
						context.getString(R.string.dialog_about_notification), context.getString(R.string.dialog_about_providername), context
								.getString(R.string.dialog_about_legal))));

		// In this branch proceedListener is called without a null check, so callers passing
		// clickListener must also pass proceedListener.
		if (clickListener != null) {
			builder.setPositiveButton(R.string.dialog_about_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Acceptance is stored before proceedListener runs, so code started by the
					// listener already sees the About screen as accepted.
					Preferences.getInstance(context).acceptAbout();

					proceedListener.onClick(dialog, which);
				}
			});
			builder.setNegativeButton(R.string.dialog_about_reject, clickListener);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}

		// Not cancelable in either mode, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();

		dialog.show();

		enableMessageLinks(dialog);
	}


	public static void showErrorDialog(final Activity activity, final Exception e) {
		showErrorDialog(activity, e, null);
	}

	/**
	 * Shows a plain-text message under the error title, with no HTML formatting.
	 */
	public static void showMessageDialog(Context context, String message) {
		DialogFactory.createAlertBuilder(context).setTitle(R.string.dialog_error_title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Error dialog with the readable message and the full stack trace. It can lead to a support
	 * email and, depending on the exception, to the app's settings or the system settings.
	 */
	public static void showErrorDialog(final Activity activity, final Exception e, DialogInterface.OnDismissListener dismissListener) {
		final String message = ExceptionToString.getErrorMessage(e, activity);

		boolean showSettingsButton = false;
		final AlertDialog.Builder builder = createAlertBuilder(activity).setTitle(R.string.dialog_error_title).setNegativeButton(android.R.string.cancel, null).setCancelable(false).setPositiveButton(R.string
				.dialog_error_send_log, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Send-log first opens the support dialog. Its email action is a
				// SupportEmailSender carrying this exception, and its cancel listener is null.
				showSupportDialog(activity, new SupportEmailSender(activity, "Error", e), null);
			}
		});
		boolean showSSLWorkaroundButton = false;

		// An SSL handshake failure while deprecated ciphers are off gives a settings button that
		// opens the app's own settings, where the cipher option lives.
		if (ExceptionToString.instanceOf(e, SSLHandshakeException.class) && !Preferences.getInstance(activity).isSupportDeprecatedCiphers()) {
			showSettingsButton = showSSLWorkaroundButton = true;
		} else {
			// For other exceptions, ExceptionToString decides whether the system app-settings
			// screen is worth offering.
			showSettingsButton = ExceptionToString.openAppSystemSettings(activity, e);
		}

		if (showSSLWorkaroundButton || showSettingsButton) {
			// Copied into a final local so the anonymous listener can read it.
			final boolean finalShowSSLWorkaroundButton = showSSLWorkaroundButton;
			builder.setNeutralButton(R.string.dialog_fatal_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (finalShowSSLWorkaroundButton) {
						// A BaseActivity2 can open the settings fragment in place. Other
						// activities restart StartActivity with a rebuilt back stack that ends at
						// SettingsFragment.
						if (activity instanceof BaseActivity2) {
							((BaseActivity2) activity).startFragment(SettingsFragment.class, new Bundle(), 0, true);
						} else {
							Intent intent = new Intent(activity, StartActivity.class);
							new StackRebuilder().addFragment(SettingsFragment.class).putInto(intent);
							activity.startActivity(intent);
						}
					} else {
						IntentUtils.openAppSettings(activity);
					}
				}
			});
		}

		// The layout holds two text views: the formatted message, whose links are made tappable,
		// and the raw stack trace from Log.getStackTraceString.
		final View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_error, null);

		final TextView errorTextView = layout.findViewById(R.id.dialog_error_text);
		errorTextView.setText(formatMessage(message));
		((TextView) layout.findViewById(R.id.dialog_error_exception_text)).setText(Log.getStackTraceString(e));

		enableLinkMovement(errorTextView);

		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		// The dismiss listener may be null, in which case nothing is notified.
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}

	/**
	 * Start-up failure dialog. Close only dismisses, send-log emails the throwable under the "App
	 * won't start up" subject, and the dialog can't be cancelled.
	 */
	public static void showFatalDialog(final Activity activity, final Throwable e, DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog.Builder builder = createAlertBuilder(activity)
				.setTitle(R.string.dialog_fatal_title)
				.setMessage(HtmlConverter.fromHtml(activity.getString(R.string.dialog_fatal_message, ExceptionToString.getErrorMessage(e, activity))))
				.setNeutralButton(R.string.dialog_fatal_close, null)
				.setCancelable(false)
				.setNegativeButton(R.string.dialog_fatal_send_log, new SupportEmailSender(activity, "App won't start up", e));

		// A SecurityException whose message mentions CalendarProvider gets an extra button that
		// opens the system app settings. A null or empty message skips the check.
		if (e instanceof SecurityException) {
			final String message = e.getMessage();
			if (!TextUtils.isEmpty(message) && message.contains("CalendarProvider")) {
				builder.setPositiveButton(R.string.dialog_fatal_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IntentUtils.openAppSettings(activity);
					}
				});
			}
		}
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();

	}

	/**
	 * Crash report prompt. Send-log passes the throwable to SupportEmailSender with the "App
	 * Crash" subject, and the dismiss listener fires after either button.
	 */
	public static void showCrashDialog(Activity activity, Throwable e, DialogInterface.OnDismissListener dismissListener) {
		final AlertDialog dialog = createAlertBuilder(activity)
				.setTitle(R.string.dialog_appcrash_title)
				.setMessage(R.string.dialog_appcrash_message)
				.setNegativeButton(android.R.string.cancel, null)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_appcrash_send_log, new SupportEmailSender(activity, "App Crash", e)).create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
	}

	/**
	 * Yes forwards to the listener and No only closes the dialog.
	 */
	public static void showDeleteEventDialog(Context context, final DialogInterface.OnClickListener listener) {
		createAlertBuilder(context).setTitle(R.string.dialog_delete_event_title).setMessage(R.string.dialog_delete_event_message).setPositiveButton(android.R.string.yes, listener).setNegativeButton
				(android.R.string.no, null).show();
	}

	public static void showEventDeletedDialog(Context context) {
		createAlertBuilder(context).setTitle(R.string.dialog_event_deleted_title).setMessage(R.string.dialog_event_deleted_message).setPositiveButton(android.R.string.ok, null)
		                           .show();
	}

	/**
	 * Rate, not-yet and never are each forwarded to their own listener.
	 */
	public static void showRateDialog(Context context, DialogInterface.OnClickListener rateClickListener, DialogInterface.OnClickListener
			notYetClickListener, DialogInterface.OnClickListener neverClickListener) {
		createAlertBuilder(context)
				.setTitle(R.string.dialog_rate_title)
				.setMessage(HtmlConverter.fromHtml(context.getString(R.string.dialog_rate_message)))
				.setPositiveButton(R.string.dialog_rate_rate, rateClickListener)
				.setNeutralButton(android.R.string.ok, null)
				.setNeutralButton(R.string.dialog_rate_not_yet, notYetClickListener)
				.setNegativeButton(R.string.dialog_rate_never, neverClickListener).create().show();
	}


	public static Dialog showConfirmDialog(Context context, int dialogTitleRes, int dialogMessage, DialogInterface.OnClickListener yesListener,
	                                       DialogInterface.OnClickListener
			                                       cancelListener) {
		// Resolves both resources, then uses the yes and cancel labels of the CharSequence
		// overload.
		return showConfirmDialog(context, context.getString(dialogTitleRes), context.getString(dialogMessage), yesListener, cancelListener);
	}

	public static Dialog showConfirmDialog(Context context, int dialogTitleRes, int dialogMessage, int positiveButtonRes, int negativeButtonRes,
	                                       DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener
			                                       cancelListener) {
		// Resolves title, message and both button labels from resources before building the
		// dialog.
		return showCustomDialog(context, context.getString(dialogTitleRes), context.getString(dialogMessage), context.getString(positiveButtonRes), context.getString(negativeButtonRes), yesListener, cancelListener);
	}

	public static Dialog showConfirmDialog(Context context, CharSequence dialogTitle, String dialogMessage, DialogInterface.OnClickListener yesListener,
	                                       DialogInterface.OnClickListener cancelListener) {
		// Labels the buttons with the app's yes string and the platform cancel string.
		return showCustomDialog(context, dialogTitle, dialogMessage, context.getString(R.string.yes), context.getString(android.R.string.cancel),
				yesListener, cancelListener);
	}

	/**
	 * Builds a two-button dialog with formatted, link-enabled message text and returns it already
	 * showing. Null listeners make their button just close the dialog.
	 */
	public static Dialog showCustomDialog(Context context, CharSequence dialogTitle, String dialogMessage, String positiveButton, String negativeButton,
	                                      DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener
			                                      negativeListener) {
		final AlertDialog dialog = createAlertBuilder(context)
				.setTitle(dialogTitle)
				.setMessage(formatMessage(dialogMessage))
				.setPositiveButton(positiveButton, positiveListener)
				.setNegativeButton(negativeButton, negativeListener)
				.show();

		enableMessageLinks(dialog);
		return dialog;
	}

	/**
	 * The path is inserted into the message, and both buttons are forwarded to the caller's
	 * listeners.
	 */
	public static void showDeleteConfirmDialog(Context context, String path, final DialogInterface.OnClickListener yesListener, DialogInterface
			.OnClickListener cancelListener) {
		createAlertBuilder(context).setTitle(R.string.dialog_delete_generic_title).setMessage(context.getString(R.string.dialog_delete_generic_content, path)).setPositiveButton(R
		                                                                                                                                               .string.dialog_delete_generic_delete, yesListener).setNegativeButton(android.R
				                           .string.cancel, cancelListener)
		                           .show();
	}

	/**
	 * `checked` supplies the initial ticks and `states` is updated in place on each toggle, so it
	 * must be at least as long as filters. Apply calls okListener, which can then read the updated
	 * states.
	 */
	public static void showEventFilterDialog(Context context, EventDisplayFragment.EventFilter[] filters, boolean[] checked, final boolean[] states,
	                                         DialogInterface.OnClickListener okListener) {
		createAlertBuilder(context).setMultiChoiceItems(filters, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				states[which] = isChecked;
			}
		}).setTitle(R.string.dialog_filter_events_title).setPositiveButton(R.string.dialog_filter_events_apply, okListener).setNegativeButton(R.string.dialog_filter_events_cancel, null).show
				();
	}

	// Asks for confirmation twice before the callback is invoked
	public static void showDeleteChoiceDialog(final Context context, final int index, final DialogInterface.OnClickListener callback, final String
			scheduleTitle) {
		// The index counts confirmations already given. Starting at 0: the first dialog uses
		// confirm1, OK calls again with 1 for confirm2, and OK there calls with 2, which runs the
		// callback with a null dialog and 0. Cancel stops the chain at any step.
		if (index > 1) {
			callback.onClick(null, 0);
		} else {
			final AlertDialog.Builder builder = createAlertBuilder(context)
					.setTitle(R.string.activity_choose_dialog_delete_title);

			if (index == 0) {
				builder.setMessage(context.getString(R.string.activity_choose_dialog_delete_confirm1, scheduleTitle));
			} else {
				builder.setMessage(context.getString(R.string.activity_choose_dialog_delete_confirm2, scheduleTitle));
			}
			builder.setPositiveButton(R.string.activity_choose_dialog_delete_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDeleteChoiceDialog(context, index + 1, callback, scheduleTitle);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	/**
	 * Builds an HTML summary with one line per non-zero count, each ending in <br>, and always
	 * ends with the export path.
	 */
	public static Dialog showExportSuccessDialog(final Context context, final SettingsTransfer.ImportResult importResult, String path) {
		StringBuilder message = new StringBuilder();
		if (importResult.favoritesImported > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_favorites, importResult.favoritesImported)) .append("<br>");
		}
		if (importResult.preferencesImported > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_settings, importResult.preferencesImported)).append("<br>");
		}
		// The per-type arrays are indexed by Schedule.TYPE ordinal, so they must have an entry for
		// each of CALDAV, IMPORT, EXPORT and TRANSFER.
		if (importResult.importedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_caldav, importResult.importedByType[Schedule.TYPE.CALDAV
					.ordinal()])).append("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_planned_import, importResult.importedByType[Schedule.TYPE.IMPORT
					.ordinal()])).append("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_planned_export, importResult.importedByType[Schedule.TYPE.EXPORT
					.ordinal()])).append("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_export_success_planned_transfer, importResult.importedByType[Schedule.TYPE
					.TRANSFER.ordinal()])).append("<br>");
		}
		// The path line is added even when every count is zero, so the message is never empty.
		message.append(context.getString(R.string.dialog_settings_export_success_path, path));
		final AlertDialog dialog = DialogFactory.createAlertBuilder(context)
				.setTitle(R.string.dialog_settings_export_success_title)
				.setMessage(HtmlConverter.fromHtml(message.toString()))
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * Same layout as the export summary. Here each schedule type can add an imported line and a
	 * skipped line, and no path line is added.
	 */
	public static Dialog showImportSuccessDialog(final Context context, final SettingsTransfer.ImportResult importResult) {
		StringBuilder message = new StringBuilder();
		if (importResult.favoritesImported > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_favorites, importResult.favoritesImported)) .append("<br>");
		}
		if (importResult.preferencesImported > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_settings, importResult.preferencesImported)).append("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_caldav, importResult.importedByType[Schedule.TYPE.CALDAV
					.ordinal()])).append("<br>");
		}

		// A skipped line appears only for a non-zero count. For example, 3 imported and 0 skipped
		// CalDAV schedules give just the imported line.
		if (importResult.skippedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_caldav_skipped, importResult.skippedByType[Schedule.TYPE.CALDAV
					.ordinal()])).append("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_import, importResult.importedByType[Schedule.TYPE.IMPORT
					.ordinal()])).append("<br>");
		}
		if (importResult.skippedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_import_skipped, importResult.skippedByType[Schedule.TYPE
					.IMPORT.ordinal()])).append
					("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_export, importResult.importedByType[Schedule.TYPE.EXPORT
					.ordinal()])).append("<br>");
		}
		if (importResult.skippedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_export_skipped, importResult.skippedByType[Schedule.TYPE
					.EXPORT.ordinal()])).append
					("<br>");
		}
		if (importResult.importedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_transfer, importResult.importedByType[Schedule.TYPE
					.TRANSFER.ordinal()])).append("<br>");
		}
		if (importResult.skippedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
			message.append(context.getString(R.string.dialog_settings_import_success_planned_transfer_skipped, importResult.skippedByType[Schedule
					.TYPE.TRANSFER.ordinal()])).append
					("<br>");
		}
		final AlertDialog dialog = DialogFactory.createAlertBuilder(context)
				.setTitle(R.string.dialog_settings_import_success_title)
				.setMessage(HtmlConverter.fromHtml(message.toString()))
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * onExport receives the password, the state of the settings checkbox, the state of the
	 * favorites checkbox and the chosen schedule types, in that order. onCancel4 runs on Cancel
	 * and on back.
	 */
	public interface ExportCallback {
		void onExport(final String password, final boolean savePreferences, final boolean export, final Set<Schedule.TYPE> types);

		void onCancel4();
	}

	/**
	 * Collects the export options. When filePassword is given, the password field is hidden, its
	 * validation is skipped and filePassword is passed on instead of a typed password.
	 */
	public static void showExportSettingsDialog(Context context, final ExportCallback exportCallback, final String filePassword) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_settings_export, null);
		final PasswordView passwordView = layout.findViewById(R.id.dialog_settings_export_password);
		if (filePassword != null) {
			passwordView.setVisibility(View.GONE);
		}

		final HelpCheckBox exportSettingsCheckbox = layout.findViewById(R.id.dialog_settings_export_settings);

		// Settings export starts checked. The other checkboxes keep the state their layout gives
		// them.
		exportSettingsCheckbox.setChecked(true);

		final CheckBox exportFavoritesCheckbox = layout.findViewById(R.id.dialog_settings_export_favorites);
		final CheckBox exportCalDavCheckbox = layout.findViewById(R.id.dialog_settings_export_caldav);
		// Before ICS the CalDAV box is hidden and unchecked, so CALDAV never enters the exported
		// type set.
		if (!AppConstants.isIcsOrLater) {
			exportCalDavCheckbox.setVisibility(View.GONE);
			exportCalDavCheckbox.setChecked(false);
		}
		final CheckBox exportPlannedImportsCheckbox = layout.findViewById(R.id.dialog_settings_export_planned_imports);
		final CheckBox exportConverterCheckbox = layout.findViewById(R.id.dialog_settings_export_planned_exports);
		final CheckBox exportTransferCheckbox = layout.findViewById(R.id.dialog_settings_export_planned_transfers);

		// Both the Cancel button and a back or outside cancel call onCancel4, so the caller is
		// told about every way of leaving without exporting.
		final AlertDialog dialog = DialogFactory.createAlertBuilder(context)
				.setTitle(R.string.dialog_settings_export_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exportCallback.onCancel4();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						exportCallback.onCancel4();
					}
				})
				.create();

		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A typed password must pass PasswordView's validation unless a file password was
				// supplied. On failure the dialog stays open.
				if (passwordView.validate() || filePassword != null) {
					// Builds the type set from the ticked boxes. An empty set is still passed on
					// if no schedule type is ticked.
					final Set<Schedule.TYPE> set = new HashSet<>();
					if (exportCalDavCheckbox.isChecked()) {
						set.add(Schedule.TYPE.CALDAV);
					}
					if (exportPlannedImportsCheckbox.isChecked()) {
						set.add(Schedule.TYPE.IMPORT);
					}
					if (exportConverterCheckbox.isChecked()) {
						set.add(Schedule.TYPE.EXPORT);
					}
					if (exportTransferCheckbox.isChecked()) {
						set.add(Schedule.TYPE.TRANSFER);
					}
					// The favorites checkbox state goes into the parameter named export, the third
					// one of onExport.
					exportCallback.onExport(filePassword != null ? filePassword : passwordView.getPassword(), exportSettingsCheckbox.isChecked(),
							exportFavoritesCheckbox.isChecked(), set);
					dialog.dismiss();
				}
			}
		});
	}

	// Shows the dialog on the UI thread and blocks the calling thread until it is dismissed
	public static long showScheduleImportDialog(final Context context, Schedule schedule, final AndroidCalendar sourceCalendar, final AndroidCalendar defaultTargetCalendar, final boolean reversed) {
		// The latch is released by the dialog's dismiss listener. The context must be an Activity,
		// because it is cast to Activity to reach runOnUiThread.
		final CountDownLatch latch = new CountDownLatch(1);
		// A one-element array lets the anonymous button listeners write the result that this
		// method returns. It starts at 0, so a dismissal without any button press returns 0.
		final long[] selectedTargetCalendarId = new long[]{0};
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_schedule_import, null);
		// The text reads "source" for IMPORT schedules and for reversed TRANSFER schedules, and
		// "destination" for everything else. For example, a TRANSFER with reversed false shows
		// destination.
		final String direction = schedule.getType() != Schedule.TYPE.IMPORT && (schedule.getType() != Schedule.TYPE.TRANSFER || !reversed) ? context
				.getString(R.string.dialog_settings_import_schedule_direction_destination) : context
				.getString(R.string.dialog_settings_import_schedule_direction_source);
		final TextView timeView = layout.findViewById(R.id.dialog_schedule_import_schedule);
		SpannableStringBuilder schespaSpannableStringBuilderanBuilder = new SpannableStringBuilder(context.getString(R.string
				.dialog_settings_import_schedule_header, schedule.getType().getText()));
		// With an adapter, the source description goes on its own line between the headers.
		// Without one, a single space joins the two headers.
		if (schedule.getAdapter() != null) {
			schespaSpannableStringBuilderanBuilder.append("\n");
			schespaSpannableStringBuilderanBuilder.append(DataSourceView.buildSourceText(timeView, schedule.getAdapter()));
			schespaSpannableStringBuilderanBuilder.append("\n");
		} else {
			schespaSpannableStringBuilderanBuilder.append(" ");
		}
		schespaSpannableStringBuilderanBuilder.append(context.getString(R.string.dialog_settings_import_schedule_header_2, direction));
		timeView.setText(schespaSpannableStringBuilderanBuilder);
		final CalendarView infoCalendarView = layout.findViewById(R.id.dialog_schedule_import_info);
		infoCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
		// Without a source calendar, the info calendar, its card and its text are all hidden, and
		// the create option below is not offered.
		if (sourceCalendar == null) {
			infoCalendarView.setVisibility(View.GONE);
			layout.findViewById(R.id.dialog_schedule_import_info_cardview).setVisibility(View.GONE);
			layout.findViewById(R.id.dialog_schedule_import_info_text).setVisibility(View.GONE);
		} else {
			infoCalendarView.setCalendar(sourceCalendar);
			// Local-account calendars get a different explanatory text from calendars of other
			// accounts.
			if (sourceCalendar.isLocalAccount()) {
				((TextView) layout.findViewById(R.id.dialog_schedule_import_info_text)).setText(HtmlConverter.fromHtml(context.getString(R.string
						.dialog_settings_import_schedule_info_text)));
			} else {
				((TextView) layout.findViewById(R.id.dialog_schedule_import_info_text)).setText(HtmlConverter.fromHtml(context.getString(R.string
						.dialog_settings_import_schedule_info_text_nonlocal)));
			}
		}
		// The info view only displays the source calendar and can't be used to pick one.
		infoCalendarView.disable();
		final CalendarView selectCalendarView = layout.findViewById(R.id.dialog_schedule_import_select);
		// The selection view starts at the default target and may be left empty, which the neutral
		// button reports as 0.
		selectCalendarView.setPreventEdit(true);
		selectCalendarView.setCanAcceptNull(true);
		selectCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
		selectCalendarView.setCalendar(defaultTargetCalendar);
		final AlertDialog.Builder builder = DialogFactory.createAlertBuilder(context);
		builder.setTitle(R.string.dialog_settings_import_schedule_title);
		builder.setView(layout);
		builder.setNegativeButton(R.string.dialog_settings_import_schedule_decision_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "Decide later" returns 0, the same value as a plain dismissal.
				selectedTargetCalendarId[0] = 0;
			}
		});
		builder.setNeutralButton(R.string.dialog_settings_import_schedule_decision_selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Returns the chosen calendar's id, or 0 when none is selected.
				selectedTargetCalendarId[0] = selectCalendarView.getCalendar() != null ? selectCalendarView.getCalendar().getId() : 0;
			}
		});
		// Only for a local-account source: -1 asks the caller to create a new calendar.
		if (sourceCalendar != null && sourceCalendar.isLocalAccount()) {
			builder.setPositiveButton(R.string.dialog_settings_import_schedule_decision_create, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectedTargetCalendarId[0] = -1;
				}
			});
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Creating and showing happen on the UI thread, while the builder and the inflated
				// layout come from the calling thread.
				final AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						latch.countDown();
					}
				});
				dialog.show();
			}
		});
		// The wait ends when the dialog is dismissed. Calling this method on the UI thread would
		// block the thread that must deliver that dismissal, so it must be called from another
		// thread.
		try {
			latch.await();
		} catch (Exception e) {

		}
		// Result: a calendar id, 0 for later or nothing chosen, or -1 for create new. The id is
		// written by the button handler before dismissal releases the latch.
		return selectedTargetCalendarId[0];
	}

	public interface PasswordCallback {
		public void onPassword(String password);
	}

	/**
	 * Password prompt using PasswordView's own validation. The handler is attached after show(),
	 * so an invalid password keeps the dialog open, and Cancel closes it without a callback.
	 */
	public static void showEncryptionDialog(final Context context, final PasswordCallback callback) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_encryption, null);

		final PasswordView passwordView = layout.findViewById(R.id.dialog_encryption_password);
		((TextView) layout.findViewById(R.id.dialog_encryption_message)).setText(HtmlConverter.fromHtml(context.getString(R.string
				.dialog_encryption_message)));
		final AlertDialog dialog = DialogFactory.createAlertBuilder(context).setTitle(R.string.dialog_encryption_title).setView(layout).setPositiveButton(android.R.string.ok, null).setNegativeButton
				(android.R.string.cancel, null).create();
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (passwordView.validate()) {
					callback.onPassword(passwordView.getPassword());
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Masked input where ".+" with an error resource rejects an empty password. Cancel is ignored,
	 * so the callback runs only for a non-empty entry.
	 */
	public static void showSettingsPasswordDialog(Context context, final PasswordCallback callback) {
		DialogFactory.showInputDialog(context, null, ".+", android.R.string.ok, R.string.dialog_settings_password_title, R.string.view_password_hint,
				R.string.dialog_settings_password_empty, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new DialogFactory
						.InputCallback() {
					@Override
					public void onInput(String text) {
						callback.onPassword(text);
					}

					@Override
					public void onCancel3() {

					}
				});
	}

	public static void showReenableDialog(Context context, final PasswordCallback callback) {
		// Asks for the existing master password, the same way disabling does. Nothing is checked
		// here, and cancelling is ignored.
		DialogFactory.showInputDialog(context, null, null, android.R.string.ok, R.string.dialog_master_password_title, R.string.dialog_master_password_hint,
				0, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new DialogFactory.InputCallback() {
					@Override
					public void onInput(String text) {
						callback.onPassword(text);
					}

					@Override
					public void onCancel3() {

					}
				});
	}

	/**
	 * Yes forwards to the callback and Cancel only closes the dialog.
	 */
	public static void showOverwriteDialog(Context context, DialogInterface.OnClickListener callback) {
		createAlertBuilder(context).setTitle(R.string.activity_save_overwrite_title).setMessage(R.string.activity_save_overwrite_message).setPositiveButton(android.R.string.yes,
				callback).setNegativeButton(android
				.R.string.cancel, null).create().show();
	}

	/**
	 * The adapter's rows are display-only because the item listener is null. OK closes the dialog,
	 * which is returned.
	 */
	public static Dialog showEventDisplayDialog(final Context context, ListAdapter2 eventDisplayAdapter) {
		final Dialog dialog = createAlertBuilder(context).setTitle(R.string.dialog_event_display_title).setAdapter(eventDisplayAdapter, null).setNeutralButton(android.R.string.ok,
				null).create();
		dialog.show();
		return dialog;
	}

	/**
	 * onGroupReady lets the caller adjust the items before their states are recorded.
	 * onCheckedChanged2 reports each toggle with the whole item list, and onResult receives the
	 * final states only if they differ from the start.
	 */
	public interface CheckedGroupCallback {
		<E extends View & Checkable> void onGroupReady(List<E> items);

		<E extends View & Checkable> void onCheckedChanged2(int index, List<E> items, boolean isChecked);

		public void onResult(boolean[] result);
	}

	public static <E extends View & Checkable> void showCheckedGroupDialog(final Context context, int view, final CheckedGroupCallback callback) {
		// Delegates with title 0, so no bold header is added above the items.
		showCheckedGroupDialog(context, view, 0, callback);
	}

	public static <E extends View & Checkable> void showCheckedGroupDialog(final Context context, int view, int title, final CheckedGroupCallback
			callback) {
		// The view resource must inflate to a ViewGroup, and each of its children must be a View
		// that implements Checkable, because each child is cast to E.
		final ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(view, null);
		final List<E> items = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			final E child = (E) layout.getChildAt(i);
			items.add(child);
		}

		// The header is added after the items were collected, so it is not in the list and index i
		// still matches the i-th item.
		if (title != 0) {
			final AppCompatTextView headerView = new AppCompatTextView(context);
			headerView.setText(HtmlConverter.fromHtml("<b>" + context.getString(title) + "</b>"));
			int padding = context.getResources().getDimensionPixelSize(R.dimen.group_text_padding_double);
			headerView.setPadding(padding, 0, padding, padding);
			layout.addView(headerView, 0);
		}
		// States are read after this call, so any checks set by the callback count as the starting
		// state.
		callback.onGroupReady(items);
		final boolean[] states = new boolean[items.size()];
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			final E item = items.get(i);
			states[i] = item.isChecked();
			final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					callback.onCheckedChanged2(index, items, isChecked);
					states[index] = isChecked;
				}
			};
			// Only CheckBox and HelpCheckBox children get the listener. Other Checkable children
			// keep their initial state in `states`.
			if (item instanceof CheckBox) {
				((CheckBox) item).setOnCheckedChangeListener(checkChangeListener);
			} else if (item instanceof HelpCheckBox) {
				((HelpCheckBox) item).setOnCheckedChangeListener(checkChangeListener);
			}
		}
		// The starting states are copied, so later edits to `states` can be compared against them.
		final boolean[] startStates = Arrays.copyOf(states, states.length);
		createAlertBuilder(context).setTitle(R.string.menu_settings).setNeutralButton(android.R.string.ok, null).setView(layout)
		                           .setOnDismissListener(new DialogInterface.OnDismissListener() {
			                           @Override
			                           public void onDismiss(DialogInterface dialog) {
				                           // onResult receives the live states array only when
				                           // something changed. Toggling an item and back again
				                           // produces no call.
				                           if (!Arrays.equals(states, startStates)) {
					                           callback.onResult(states);
				                           }
			                           }
		                           }).show();
	}

	/**
	 * Long snackbar whose single action is the don't-show-again listener.
	 */
	public static void showSnackbar(View view, int resId, View.OnClickListener dontShowAgainListener) {
		Snackbar.make(view, resId, Snackbar.LENGTH_LONG).setAction(R.string.progress_snackbar_dont_show_again, dontShowAgainListener).show();
	}

	public static void showChangelogDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
		final String url;
		// Generic builds link to one URL and every other app type to the store URL. The URL is
		// inserted into the HTML message, and links are enabled after show().
		if (AppType.getType(context) == AppType.TYPE.GENERIC) {
			url = context.getString(R.string.linkcatcher_url_generic);
		} else {
			url = context.getString(R.string.linkcatcher_url_playstore);
		}
		final Dialog dialog = createAlertBuilder(context).setTitle(R.string.dialog_changelog_title).setPositiveButton(android.R.string.ok,
				null).setMessage(formatMessage(context.getString
				(R.string.dialog_changelog_message, url))).create();
		dialog.setOnDismissListener(dismissListener);
		dialog.show();
		enableMessageLinks(dialog);
	}

	/**
	 * Shows the license text converted from HTML, with only an OK button.
	 */
	public static void showLicenseDialog(final Context context) {
		createAlertBuilder(context).setTitle(R.string.dialog_license_title).setMessage(HtmlConverter.fromHtml(context.getString(R.string.dialog_license_message)))
		                           .setNeutralButton(android.R.string.ok, null).create().show();
	}

	public static void showDeleteSuccessDialog(final Spanned spanned, final Context context, final DialogInterface.OnClickListener sendListener,
	                                           final DialogInterface.OnClickListener dismissListener, final DialogInterface.OnClickListener listener) {
		// The delete, import and export variants differ only in the title passed to
		// showSuccessDialog.
		showSuccessDialog(R.string.dialog_delete_success_title, spanned, context, sendListener, dismissListener, listener);
	}

	public static void showImportSuccessDialog(final Spanned spanned, final Context context, final DialogInterface.OnClickListener sendListener, final DialogInterface.OnClickListener dismissListener, final DialogInterface.OnClickListener listener) {
		showSuccessDialog(R.string.dialog_import_success_title, spanned, context, sendListener, dismissListener, listener);
	}

	public static void showExportSuccessDialog(final Spanned spanned, final Context context, final DialogInterface.OnClickListener sendListener, final DialogInterface.OnClickListener dismissListener, final DialogInterface.OnClickListener listener) {
		showSuccessDialog(R.string.dialog_export_success_title, spanned, context, sendListener, dismissListener, listener);
	}

	/**
	 * Result dialog that can't be cancelled. OK calls dismissListener, not-good opens the support
	 * dialog with the send and dismiss listeners, and the optional show-events button calls
	 * listener.
	 */
	private static void showSuccessDialog(final int titleRes, final Spanned spanned, final Context context, final DialogInterface.OnClickListener
			sendListener, final DialogInterface.OnClickListener dismissListener, final DialogInterface.OnClickListener listener) {
		final AlertDialog.Builder builder = createAlertBuilder(context).setTitle(titleRes).setMessage(spanned).setNegativeButton(R.string.dialog_success_not_good, new DialogInterface.OnClickListener
				() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSupportDialog(context, sendListener, dismissListener);
			}
		}).setNeutralButton(android.R.string.ok, dismissListener).setCancelable(false);
		if (listener != null) {
			// Registered with a null listener so that the real handler can be attached after
			// show().
			builder.setPositiveButton(R.string.dialog_success_show_events, null);
		}
		final AlertDialog dialog = builder.create();
		dialog.show();
		if (listener != null) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Attached after show(), so show-events leaves the dialog open. The listener
					// receives a null dialog and 0.
					listener.onClick(null, 0);
				}
			});
		}
	}

	public static void showImportChoiceDialog(Context context, final Preferences preferences, final DialogInterface.OnClickListener plannerListener,
	                                          final DialogInterface.OnClickListener importListener) {
		// 0: not decided yet, 1: always planner, otherwise: always import
		final int importPlanerSetting = preferences.getPlannerOrImport();
		// The user is asked only while no choice is stored. Ticking the checkbox stores 1 for
		// planner or 2 for import, and later calls then skip the dialog.
		if (importPlanerSetting == 0) {
			final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox, null);
			final CheckBox checkBox = layout.findViewById(R.id.dialog_checkbox_checkbox);
			checkBox.setText(HtmlConverter.fromHtml(context.getString(R.string.dialog_choose_import_message)));
			createAlertBuilder(context)
					.setTitle(R.string.dialog_choose_import_title)
					.setView(layout)
					.setNegativeButton(R.string.dialog_choose_import_planer, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkBox.isChecked()) {
								preferences.setPlannerOrImport(1);
							}
							plannerListener.onClick(dialog, which);
						}
					})
					.setNeutralButton(R.string.dialog_choose_import_import, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (checkBox.isChecked()) {
								preferences.setPlannerOrImport(2);
							}
							importListener.onClick(dialog, which);
						}
					}).setCancelable(false).create().show();
		} else if (importPlanerSetting == 1) {
			// A stored choice runs the matching listener at once, with a null dialog and 0.
			plannerListener.onClick(null, 0);
		} else {
			importListener.onClick(null, 0);
		}

	}

	/**
	 * Public entry point that uses no extra title above the donation text.
	 */
	public static void showDonateDialog(Context context, final DialogInterface.OnClickListener donateListener, final DialogInterface.OnClickListener
			beerListener, DialogInterface.OnClickListener noListener) {
		showDonateDialog(context, donateListener, beerListener, noListener, null);
	}

	private static void showDonateDialog(final Context context, DialogInterface.OnClickListener donateListener, final DialogInterface
			.OnClickListener beerListener, final DialogInterface.OnClickListener noListener, final String title) {
		final AlertDialog.Builder alertBuilder = createAlertBuilder(context).setTitle(R.string.dialog_donate_title);

		CharSequence donationMessage;
		// Non-premium users get the premium button and an HTML message. Premium users get a plain
		// message and no premium button.
		if (!LicenseController.getInstance(context).isPremium()) {
			alertBuilder.setPositiveButton(R.string.dialog_donate_premium, donateListener);
			donationMessage = HtmlConverter.fromHtml(context.getString(R.string.dialog_donate_message));
		} else {
			donationMessage = context.getString(R.string.dialog_donate_message_premium);
		}
		// A non-null title is joined to the message with two <br> line breaks and the whole text
		// is parsed as HTML.
		if (title != null) {
			alertBuilder.setMessage(HtmlConverter.fromHtml(title + "<br><br>" + donationMessage));
		} else {
			alertBuilder.setMessage(donationMessage);
		}
		alertBuilder.setNeutralButton(R.string.dialog_donate_beer, beerListener);
		alertBuilder.setCancelable(false);
		// A cancel is reported to noListener the same way as the No button, with `which` 0. A null
		// noListener is skipped.
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (noListener != null) {
					noListener.onClick(dialog, 0);
				}
			}
		});
		alertBuilder.setNegativeButton(R.string.dialog_donate_no, noListener).show();
	}

	/**
	 * Yes only closes the dialog and No forwards to noListener. The dialog can't be cancelled.
	 */
	public static void showPurgeDialog(final Context context, final DialogInterface.OnClickListener noListener) {
		createAlertBuilder(context).setTitle(R.string.dialog_purge_title).setMessage(R.string.dialog_purge_message).setPositiveButton(R.string.yes, null).setCancelable(false).setNegativeButton(R.string.no,
				noListener).create().show();
	}

	/**
	 * Yes forwards to yesListener and No only closes the dialog.
	 */
	public static void showScheduleDeleteDialog(final Context context, final DialogInterface.OnClickListener yesListener) {
		createAlertBuilder(context).setTitle(R.string.dialog_schedule_delete_title).setMessage(R.string.dialog_schedule_delete_message).setPositiveButton(R.string.yes,
				yesListener).setNegativeButton(R.string.no, null)
		                           .create().show();
	}

	public interface CharsetCallback {
		public void onSelected(String charset);
	}

	public static void showCharsetDialog(Context context, final CharsetCallback callback) {
		// availableCharsets returns a sorted map, so the names appear in sorted order after the
		// default entry.
		final Set<String> charsets = Charset.availableCharsets().keySet();

		final List<String> items = new ArrayList<>();
		items.add(context.getString(R.string.view_insert_settings_character_default));
		items.addAll(charsets);
		final CharSequence[] itemArray = items.toArray(new CharSequence[items.size()]);


		// The first entry stands for the default encoding and is reported as null
		createAlertBuilder(context).setItems(itemArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which > 0) {
					callback.onSelected(itemArray[which].toString());
				} else {
					callback.onSelected(null);
				}
			}
		}).setTitle(R.string.view_insert_settings_character_encoding).setPositiveButton(android.R.string.cancel, null).show();
	}

	public interface WlanItemCallback {
		public void onItemSelected(WlanItem item);
	}

	/**
	 * Lists scanned networks. Tapping one not already in selectedItems reports it and closes the
	 * dialog, and tapping a selected one does nothing.
	 */
	public static void showWlanScanDialog(Context context, ListAdapter2 wlanAdapter, final List<WlanItem> selectedItems, WlanItemCallback callback) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_wlan_scan, null);
		final SectionListView listView = layout.findViewById(R.id.dialog_wlan_scan_listview);
		final AlertDialog dialog = createAlertBuilder(context).setTitle(R.string.dialog_wlan_scan_title).setView(layout).setNeutralButton(android.R.string.cancel, null).create();
		dialog.show();

		listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.list_item_wlan_header, listView, false));
		listView.setEmptyView(layout.findViewById(R.id.dialog_wlan_scan_emptyview));
		listView.setAdapter(wlanAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter must return a WlanItem for each clickable row, because the item is
				// cast without a check.
				final WlanItem item = (WlanItem) parent.getAdapter().getItem(position);
				if (!selectedItems.contains(item)) {
					callback.onItemSelected(item);
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Lists files through SmallFileListAdapter. A tap reports the file cast to E and closes the
	 * dialog.
	 */
	public static <E extends FileNode<E>> void showFileListDialog(Context context, final List<? extends FileNode> files, final FileChooseDialog
			.FileChooseCallback<E> callback) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_file_list, null);
		final SectionListView listView = layout.findViewById(R.id.dialog_file_list_listview);
		final AlertDialog dialog = createAlertBuilder(context).setTitle(R.string.dialog_file_list_title).setView(layout).setNeutralButton(android.R.string.cancel, null).create();
		dialog.show();


		// The raw List cast passes the wildcard-typed list to the adapter's constructor.
		final SmallFileListAdapter fileListAdapter = new SmallFileListAdapter((List) files, false, false);
		listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.list_item_file_list_header, listView, false));
		listView.setEmptyView(layout.findViewById(R.id.dialog_file_list_emptyview));
		listView.setAdapter(fileListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				callback.onFileSelected((E) parent.getAdapter().getItem(position));
				dialog.dismiss();
			}
		});
	}

	/**
	 * Lets the user choose a count from 1 to 5 with less and more buttons. Proceed reports the
	 * count as `which`, while leave and cancel report 0.
	 */
	public static void showBeerDialog(final Context context, final DialogInterface.OnClickListener listener) {
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_beer, null);
		final RatingBar ratingBar = layout.findViewById(R.id.dialog_beer_bar);
		final View beerLessButton = layout.findViewById(R.id.dialog_beer_less);
		final View beerMoreButton = layout.findViewById(R.id.dialog_beer_more);

		// Rating is kept between 1 and 5; the buttons hide at the respective limit
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rating is truncated to an int, so a fractional value such as 2.5 is treated
				// as 2.
				int rating = (int) ratingBar.getRating();
				if (v == beerLessButton) {
					if (rating >= 2) {
						rating--;
						ratingBar.setRating(rating);
					}
					// Visibility is recomputed after every press. Example: at 4, more raises it to
					// 5 and hides the more button; less then lowers it to 4 and shows the more
					// button again.
					beerMoreButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
					beerLessButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
				} else if (v == beerMoreButton) {
					if (rating < 5) {
						rating++;
						ratingBar.setRating(rating);
					}
					beerMoreButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
					beerLessButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
				}
			}
		};
		// The less button starts hidden because no lower value is offered at the start.
		beerLessButton.setVisibility(View.INVISIBLE);
		beerLessButton.setOnClickListener(clickListener);
		beerMoreButton.setOnClickListener(clickListener);
		DialogFactory.createAlertBuilder(context).setTitle(R.string.dialog_beer_tile).setNegativeButton(R.string.dialog_beer_leavebar, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onClick(dialog, 0);
			}
		}).setPositiveButton(R.string.dialog_beer_proceed, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener receives the rating in the `which` argument instead of a button id.
				listener.onClick(dialog, (int) ratingBar.getRating());
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onClick(dialog, 0);
			}
		}).setView(layout).show();
	}
}
