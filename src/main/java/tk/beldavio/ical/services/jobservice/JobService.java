/*
 * Keeps a table of sync subjects (Who entries) that are waiting on a network or a backoff, stores
 * it in a cache file, and arms alarms, sync requests and network listeners for them. Each static
 * request method builds an intent that carries a launch-type ordinal, the caller and often a Who,
 * then starts this service. onHandleIntent processes queued intents one at a time on the
 * IntentService worker thread: it loads the table lazily, dispatches on the type, derives the
 * needed network listeners from the waiting entries, and writes the table back. Import, export and
 * transfer schedules run through AlarmManager pending intents to RunningMuini, keyed by schedule
 * id; CalDAV accounts go through ContentResolver.requestSync.
 */
package tk.beldavio.ical.services.jobservice;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.broadcasting.SIGNAL;
import tk.beldavio.ical.broadcasting.SignalBroadcaster;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.receivers.ConnectivityReceiver;
import tk.beldavio.ical.receivers.WifiReceiver;
import tk.beldavio.ical.services.RunningMuini;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class JobService extends IntentService {
	private static final Logger log = LoggerFactory.getLogger(JobService.class
			.getName());
	/**
	 * Static, so it is shared by every service instance in the process; retriggerAll uses it to
	 * drop alarm-fired retriggers that arrive within 5 s of the previous one.
	 */
	private static long lastRetriggerTime = 0L;

	/**
	 * Working table, null until the first intent reaches this instance; indexOf matches entries by
	 * account name or by schedule id.
	 */
	private ArrayList<Who> pendingWhos;
	/**
	 * Copy of the table as last read from or written to lookupFile; saveLookupTable compares
	 * against it to skip writes when nothing changed.
	 */
	private ArrayList<Who> savedWhos;
	private File lookupFile;

	/**
	 * Intents carry only the ordinal, so reordering constants changes the meaning of intents
	 * already queued, redelivered or held in the retrigger alarm.
	 */
	static enum LAUNCH_TYPE {
		TYPE_REMOVE, TYPE_ADD_FOR_CONNECTIVITY, TYPE_ADD_FOR_BACKOFF,
		TYPE_ADD_FOR_RETRIGGER, TYPE_CONNECTIVITY_CHANGE, TYPE_FORCED_START,
		TYPE_BOOT, TYPE_WHO_IS_LEFT, TYPE_UPDATE_WHO_IF_EXISTS, TYPE_RETRIGGER_ALL
	}

	/**
	 * Values are PackageManager constants: 1 is enabled, 2 is disabled, and flag 1 is
	 * DONT_KILL_APP. Enabling writes only when the component is not already enabled, but disabling
	 * always writes; the trace re-reads the setting to log the result.
	 */
	private static void setState(Context context,
			ComponentName name, boolean enabled) {
		if (!enabled || !isComponentEnabled(context, name)) {
			context.getPackageManager().setComponentEnabledSetting(name,
					enabled ? 1 : 2, 1);
			log.trace("Component[{}] state expected: {} -> new: {}", new Object[]{
					name.getShortClassName(), Boolean.valueOf(enabled),
					Boolean.valueOf(isComponentEnabled(context, name))});
		}
	}

	private static void setWifiReceiverEnabled(
			Context context, boolean enabled) {
		setState(context, new ComponentName(context,
				WifiReceiver.class), enabled);
	}

	/**
	 * On Lollipop and later, the manifest receiver stays disabled and job 1000 is used instead.
	 * The job is always cancelled first and is rescheduled only when enable is true, so it starts
	 * SystemJobServiceRetriever once any network is up. Older versions toggle the receiver
	 * directly.
	 */
	private static void scheduleConnectivityJob(
			Context context, boolean enable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setState(context, new ComponentName(context,
					ConnectivityReceiver.class), false);
			JobScheduler scheduler = (JobScheduler) context
					.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
			scheduler.cancel(1000);
			if (enable) {
				JobInfo info = new JobInfo.Builder(
						1000,
						new ComponentName(context, SystemJobServiceRetriever.class.getName()))
						.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
				scheduler.schedule(info);
			}

		} else {
			setState(context, new ComponentName(context,
					ConnectivityReceiver.class), enable);
		}
	}

	/**
	 * Replaces a matching entry and never adds one (see updateIfPresent).
	 */
	public static void updateWhoIfExists(String caller, Context context,
										 Who who) {
		launchWithType(caller, context, who,
				LAUNCH_TYPE.TYPE_UPDATE_WHO_IF_EXISTS);
	}

	/**
	 * Sends no Who; the service answers with a broadcast to causeAction that holds every signalled
	 * entry's state.
	 */
	public static void launchWhoIsLeft(String caller, Context context,
			String causeAction) {
		Intent intent = new Intent(context, JobService.class);
		intent.putExtra("jobserviceType", LAUNCH_TYPE.TYPE_WHO_IS_LEFT.ordinal());
		intent.putExtra("backAction", causeAction);
		intent.putExtra("caller", caller);
		context.startService(intent);
	}

	/**
	 * Only an explicit enabled state counts, so a component left in its default state (0) reads as
	 * not enabled, and setState writes it.
	 */
	private static boolean isComponentEnabled(Context context,
			ComponentName name) {
		return 1 == context.getPackageManager().getComponentEnabledSetting(name);
	}

	public static void requestRemove(String caller, Context context,
			Who who) {
		launchWithType(caller, context, who, LAUNCH_TYPE.TYPE_REMOVE);
	}

	public static void requestAddForConnectivity(String caller,
			Context context, Who who) {
		launchWithType(caller, context, who,
				LAUNCH_TYPE.TYPE_ADD_FOR_CONNECTIVITY);
	}

	public static void requestAddForBackoff(String caller, Context context,
			Who who) {
		launchWithType(caller, context, who, LAUNCH_TYPE.TYPE_ADD_FOR_BACKOFF);
	}

	public static void requestAddForRetrigger(String caller,
			Context context, Who who) {
		launchWithType(caller, context, who,
				LAUNCH_TYPE.TYPE_ADD_FOR_RETRIGGER);
	}

	public static void requestStart(String caller, Context context,
			Who who) {
		forceStart(caller, context, who, false);
	}

	/**
	 * fromUser only reaches the CalDAV sync bundle in launchSync; the schedule sync intent does
	 * not carry it.
	 */
	public static void forceStart(String caller, Context context,
			Who who, boolean fromUser) {
		Bundle extras = new Bundle();
		extras.putBoolean("fromUser", fromUser);
		launch(caller, context, who, LAUNCH_TYPE.TYPE_FORCED_START, extras);
	}

	public static void requestBoot(Context context, String caller) {
		Intent intent = new Intent(context, JobService.class);
		intent.putExtra("jobserviceType", LAUNCH_TYPE.TYPE_BOOT.ordinal());
		intent.putExtra("caller", caller);
		context.startService(intent);
	}

	public static void requestRetriggerAll(Context context, String caller) {
		Intent intent = createRetriggerIntent(context, caller);
		context.startService(intent);
	}

    /**
     * Shared by requestRetriggerAll and the daily alarm; the alarm version adds an action and the
     * retriggerFromPendingIntent flag.
     */
    private static Intent createRetriggerIntent(Context context, String caller) {
        Intent intent = new Intent(context, JobService.class);
        intent.putExtra("jobserviceType", LAUNCH_TYPE.TYPE_RETRIGGER_ALL.ordinal());
        intent.putExtra("caller", caller);
        return intent;
    }

    /**
     * mac is optional; when it is missing, retryWaiting receives null and WLAN entries do not
     * match.
     */
    public static void requestConnectivityChange(String caller, Context context, String mac) {
		Intent intent = new Intent(context, JobService.class);
		intent.putExtra("jobserviceType",
				LAUNCH_TYPE.TYPE_CONNECTIVITY_CHANGE.ordinal());
		if (mac != null) {
			intent.putExtra("jobserviceBssid", mac);
		}
		intent.putExtra("caller", caller);
		context.startService(intent);
	}

	private static void launchWithType(String caller, Context context,
			Who who, LAUNCH_TYPE type) {
		launch(caller, context, who, type, null);
	}

	/**
	 * extraContent is merged after the standard keys, so an equal key in it would overwrite them.
	 * The Who goes in as a serializable extra and getWhoExtra casts it back.
	 */
	private static void launch(String caller, Context context,
			Who who, LAUNCH_TYPE type, Bundle extraContent) {
		Intent intent = new Intent(context, JobService.class);
		intent.putExtra("jobserviceType", type.ordinal());
		intent.putExtra("jobserviceWho", who);
		intent.putExtra("caller", caller);
		if (extraContent != null) {
			intent.putExtras(extraContent);
		}
		context.startService(intent);
	}

	/**
	 * The account info is null, so indexOf matches this entry by schedule id.
	 */
	public static Who createWho(Schedule schedule) {
        return new Who(schedule.getType(), schedule.getId(), null, 0L, 0, schedule.getNetworkType(), schedule.getNetworkPinning());
	}

	/**
	 * CalDAV entries are keyed by account name and use schedule id 0; the pinning list is copied
	 * into a new ArrayList.
	 */
	public static Who createWhoFromAccount(Context context, Account account) {
		AccountHelper helper = new AccountHelper(context);
		return new Who(Schedule.TYPE.CALDAV, 0L, account.name, 0L, 0, helper.getNetworkType(account), new ArrayList<WlanItem>(helper.getNetworkPinning(account)));
	}

	public JobService() {
		super("JobService");
		// If the process dies before onHandleIntent returns, the system redelivers the intent.
		setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Cache files may be cleared by the system; loadLookupTable then starts with an empty
		// table.
		lookupFile = new File(getCacheDir(), "joblookup");
	}

	/**
	 * Reads the file only once per service instance, because pendingWhos stays non-null
	 * afterwards; a new instance reads it again. A failed read leaves both lists empty, and the
	 * next save then deletes the file. The early return still runs the outer finally, which logs
	 * the size.
	 */
	private void loadLookupTable() {
		try {
			if (pendingWhos == null) {
				pendingWhos = new ArrayList<>();
				savedWhos = new ArrayList<>();
				if (lookupFile.exists()) {
					BufferedReader reader = null;
					try {
						long start = System.currentTimeMillis();
						reader = new BufferedReader(new FileReader(lookupFile));
						savedWhos = Who.readAll(reader);

						log.debug("[TABLE] Loading of: {} entries took: {}ms", savedWhos.size(), (System.currentTimeMillis() - start));
						// pendingWhos is a separate copy, so changes to the working list do not
						// alter savedWhos before the comparison in saveLookupTable.
						pendingWhos = new ArrayList<>(savedWhos);
					} catch (Exception e) {
						log.error("Loading lookuptable failed…", e);
						savedWhos = new ArrayList<>();
						pendingWhos = new ArrayList<>();
					}
					finally {
						IoUtils.close(reader);
					}
					return;
				}
			}
		} finally {
			log.debug("Lookuptable: {}", pendingWhos == null || pendingWhos.isEmpty() ? "empty" : pendingWhos.size());
		}
	}

	private void saveLookupTable() {
		// An empty table deletes the file rather than writing an empty one. savedWhos is only set
		// after a successful write, or cleared when an entry changes in place, so a failed save is
		// retried on the next intent.
		if (pendingWhos != null && !pendingWhos.isEmpty()) {
			// List.equals compares element by element using Who.equals.
			if (!savedWhos.equals(pendingWhos)) {
				BufferedWriter writer = null;
				try {
				    long start = System.currentTimeMillis();
					writer = new BufferedWriter(new FileWriter(lookupFile));
					Who.writeAll(writer, pendingWhos);

					log.debug("[TABLE] Saving of: {} entries took: {}ms", pendingWhos.size(), (System.currentTimeMillis() - start));
					savedWhos = new ArrayList<>(pendingWhos);
					log.debug("Saved {} values to lookuptable…", pendingWhos.size());
				} catch (Exception e) {
					log.error("Saving lookuptable failed…", e);
				}
				finally {
					IoUtils.close(writer);
				}
			} else {
				log.debug("Lookuptable did not change, skip saving…");
			}
		} else if (lookupFile.exists()) {
			log.debug("Lookup table deleted: {}", lookupFile.delete());
		} else {
			log.debug("Lookup table already deleted…");
		}
	}

	/**
	 * Order matters: the table must be loaded before dispatch, and receivers are recomputed from
	 * the changed table before it is saved. A missing type makes getLaunchType return -1, so
	 * values()[-1] throws; that exception, like any other, is logged, and the receiver update and
	 * save are skipped for that intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			try {
				loadLookupTable();
				LAUNCH_TYPE type = LAUNCH_TYPE.values()[getLaunchType(intent)];
				Who who = getWhoExtra(intent);
				String caller = intent.getStringExtra("caller");
				if (type != LAUNCH_TYPE.TYPE_WHO_IS_LEFT) {
					log.info("{} -> {}, subject: {}", new Object[]{caller, type, who != null ? who : "-"});
				}
				switch (type) {
					case TYPE_REMOVE:
						cancelSync(who);
						break;
					case TYPE_ADD_FOR_CONNECTIVITY:
						markWrongNetwork(who);
						break;
					case TYPE_ADD_FOR_BACKOFF:
						scheduleBackoff(who);
						break;
					case TYPE_ADD_FOR_RETRIGGER:
						scheduleSync(who);
						break;
					case TYPE_FORCED_START:
						startSync(who, caller, intent.getBooleanExtra("fromUser", false));
						break;
					case TYPE_CONNECTIVITY_CHANGE: {
						retryWaiting(intent.getStringExtra("jobserviceBssid"), caller);
						break;
					}
					case TYPE_BOOT:
						handleBoot();
						break;
					case TYPE_WHO_IS_LEFT: {
						broadcastStates(intent.getStringExtra("backAction"));
						break;
					}
                    case TYPE_UPDATE_WHO_IF_EXISTS: {
                        updateIfPresent(who);
                        break;
                    }
                    case TYPE_RETRIGGER_ALL: {
                        retriggerAll(intent);
                        break;
                    }
				}
				updateNetworkReceivers();
				saveLookupTable();
			} catch (Exception e) {
				log.error("JobService failed…", e);
			}
			AndroidLogger.closeWriter();
		}
	}

    /**
     * Used for TYPE_UPDATE_WHO_IF_EXISTS, so a subject with no entry is not added to the table.
     */
    private void updateIfPresent(Who who) {
        if (indexOf(who) > -1)  {
            addOrReplace(who);
        }
    }

    /**
     * Boot requests within 10 s of the stored last boot time are ignored.
     */
    private void handleBoot() {
		Preferences prefs = Preferences.getInstance(this);
		long last = prefs.getLastBoot();
		if (System.currentTimeMillis() - last < 10000L) {
			log.info("Boot called too frequent…");
		} else {
			prefs.setLastBoot(System.currentTimeMillis());
			// Only CalDAV accounts that are waiting for a network survive. For example, an account
			// entry with FAILED_WRONG_NETWORK stays, while a schedule entry with FAILED_BACKOFF is
			// dropped. Each schedule of the three types then gets a fresh alarm from its next run
			// time.
			for (Iterator<Who> it = pendingWhos.iterator(); it.hasNext();) {
				Who who = it.next();
				if (!TextUtils.isEmpty(who.getAccountInfo())
						&& who.getSignal() == SIGNAL.FAILED_WRONG_NETWORK) {
					continue;
				}
				it.remove();
			}
			for (Schedule schedule : Database.getInstance(this)
					.getSchedulesByType(Schedule.TYPE.IMPORT, Schedule.TYPE.EXPORT, Schedule.TYPE.TRANSFER)) {
				Who who = createWho(schedule).setNextSync(schedule.getNextRunTime());
				log.info("Initializing: {}", who);
				scheduleSync(who);
			}
			if (prefs.isRetriggerPlannedOperations()) {
				scheduleDailyRetrigger();
			}
		}
	}

	/**
	 * Only calls flagged as coming from the alarm are throttled and update lastRetriggerTime; a
	 * direct requestRetriggerAll is neither throttled nor counted.
	 */
	private void retriggerAll(Intent intent) {
		if (intent.getBooleanExtra("retriggerFromPendingIntent", false)) {
			if (System.currentTimeMillis() - lastRetriggerTime <= 5000L) {
				return;
			}
			lastRetriggerTime = System.currentTimeMillis();
		}
		Preferences prefs = Preferences.getInstance(this);
		if (!prefs.isRetriggerPlannedOperations()) {
			cancelDailyRetrigger();
		} else {
			for (Schedule schedule : Database.getInstance(this)
					.getSchedulesByType(Schedule.TYPE.IMPORT, Schedule.TYPE.EXPORT, Schedule.TYPE.TRANSFER)) {
				Who who = createWho(schedule);
				if (who.getType() != Schedule.TYPE.CALDAV) {
					// Removing the entry first clears any waiting or backoff state before the
					// alarm is re-armed.
					removeWho(who);
					scheduleSync(who.setNextSync(schedule.getNextRunTime()));
				}
			}
			// Re-arming replaces the previous alarm, so the next retrigger moves to a day after
			// this run.
			scheduleDailyRetrigger();
		}
	}

	/**
	 * Request code Integer.MAX_VALUE and the "retriggerAll" action keep this PendingIntent apart
	 * from the per-schedule ones. FLAG_CANCEL_CURRENT replaces any earlier instance, and
	 * AlarmManager.cancel matches by intent equality, so cancelDailyRetrigger still finds the
	 * alarm.
	 */
	private PendingIntent createRetriggerPendingIntent() {
		Intent retriggerIntent = createRetriggerIntent(this, JobService.class.getSimpleName());
		retriggerIntent.setAction("retriggerAll");
		retriggerIntent.putExtra("retriggerFromPendingIntent", true);
		return PendingIntent.getService(this, Integer.MAX_VALUE, retriggerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

    /**
     * The alarm is inexact and uses RTC without wakeup: the first run is about a day from now, and
     * it fires once the device is awake after that.
     */
    private void scheduleDailyRetrigger() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(
				AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, createRetriggerPendingIntent());
	}

	private void cancelDailyRetrigger() {
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(createRetriggerPendingIntent());
	}

	/**
	 * For example, waiting entries {WLAN, ALL} schedule the connectivity job and leave the wifi
	 * receiver off. A table with only a waiting WLAN entry cancels the job and enables the wifi
	 * receiver. No waiting entries turns both off. Entries whose type is NONE or null are ignored.
	 */
	private void updateNetworkReceivers() {
		boolean found = false;
		boolean wlanRequirement = false;
		for (Who who : pendingWhos) {
			if (who.getSignal() == SIGNAL.FAILED_WRONG_NETWORK
					&& who.getNetworkType() != NetworkTypeWidget.NETWORK_TYPE.NONE) {
				if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
					found = true;
					break;
				}
				else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.WLAN) {
					wlanRequirement = true;
				}
			}
		}
		scheduleConnectivityJob(this, found);
		// The wifi receiver is only needed when no waiting entry accepts any network
		setWifiReceiverEnabled(this, !found && wlanRequirement);
	}

	private int getLaunchType(Intent intent) {
		return intent.hasExtra("jobserviceType") ? intent.getIntExtra(
				"jobserviceType", -1) : -1;
	}

	private Who getWhoExtra(Intent intent) {
		return intent.hasExtra("jobserviceWho") ? (Who) intent
				.getSerializableExtra("jobserviceWho") : null;
	}

	/**
	 * The entry is stored as FAILED_BACKOFF, and the delay is the backoff count squared in
	 * minutes, so count 3 gives 9 min and count 0 fires at once. The count is used as given and
	 * not increased here. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so
	 * the alarm carries the current count.
	 */
	private void scheduleBackoff(Who who) {
		addOrReplace(who.setSignal(SIGNAL.FAILED_BACKOFF));
		if (who.getType() == Schedule.TYPE.IMPORT || who.getType() == Schedule.TYPE.EXPORT || who.getType() == Schedule.TYPE.TRANSFER) {
            Intent intent = createSyncIntent(who);
			long millis = System.currentTimeMillis()
					+ (long) (Math.pow(who.getBackOffCount(), 2.0D) * 60000.0D);
			log.debug("Backoff {}, next sync for {} -> {} ", new Object[]{
					Integer.valueOf(who.getBackOffCount()), Long.valueOf(who.getScheduleId()), new Date(millis)});
			PendingIntent pending = PendingIntent.getService(this,
					(int) who.getScheduleId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
			manager.set(AlarmManager.RTC_WAKEUP, millis, pending);
		} else if (who.getType() == Schedule.TYPE.CALDAV) {
			// CalDAV accounts are not rescheduled here
		}
	}

	private void markWrongNetwork(Who who) {
		addOrReplace(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
	}

	/**
	 * Any existing entry is always removed, even for CalDAV. When next is 0, no alarm is set and
	 * an existing one stays. A time within 30 s, including an overdue one, is moved to now + 30 s.
	 */
	private void scheduleSync(Who who) {
		removeWho(who);
		if (who.getType() == Schedule.TYPE.EXPORT || who.getType() == Schedule.TYPE.IMPORT || who.getType() == Schedule.TYPE.TRANSFER) {
			long next = who.getNextSync();
			if (next != 0L) {
				if (next <= System.currentTimeMillis() + 30000L) {
					next = System.currentTimeMillis() + 30000L;
					log.debug("Adjusting millis…");
				}
				PendingIntent pending = PendingIntent.getService(this,
						(int) who.getScheduleId(), createSyncIntent(who),
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (next == 0L) {
					((AlarmManager) getSystemService(ALARM_SERVICE))
							.cancel(pending);
				} else {
					((AlarmManager) getSystemService(ALARM_SERVICE)).set(
							AlarmManager.RTC_WAKEUP, next,
							pending);
				}
			}
		}
	}

	/**
	 * A caller's backoff count of 0 inherits the saved one. The old entry is removed first, so the
	 * subject is either launched or re-added once as waiting.
	 */
	private void startSync(Who who, String caller, boolean fromUser) {
		int index = indexOf(who);
		if (index != -1) {
			Who saved = this.pendingWhos.get(index);
			if (who.getBackOffCount() == 0) {
				who.setBackOffCount(saved.getBackOffCount());
			}
			this.pendingWhos.remove(index);
		}
		fillNetworkInfo(who);
		// Any status other than OK marks the subject as waiting for a network and broadcasts
		// started, then failed-wrong-network.
		NetworkUtils.STATUS status = NetworkUtils.getStatus(this, who.getNetworkType(), who.getBssid());
		if (status == NetworkUtils.STATUS.OK) {
			launchSync(who, caller, fromUser);
		} else {
			this.pendingWhos.add(who.setSignal(SIGNAL.FAILED_WRONG_NETWORK));
			SignalBroadcaster broadcaster;
			if (who.getType() == Schedule.TYPE.CALDAV) {
				broadcaster = SignalBroadcaster.createSecondary(this,
						who.getAccountInfo());
			} else {
				broadcaster = SignalBroadcaster.createPersistent(this,
						who.getScheduleId());
			}
			broadcaster.notifyStarted();
			broadcaster.notifyFailedWrongNetwork();
			IoUtils.close(broadcaster);
		}
	}

	/**
	 * Adds one extra per signalled entry: the key comes from the account name or the schedule id,
	 * and the value is the signal ordinal. setPackage keeps the broadcast inside this app.
	 */
	private void broadcastStates(String action) {
		Intent stateBroadcast = new Intent(action);
		for (Who who : pendingWhos) {
			if (who.getSignal() != null) {
				stateBroadcast.putExtra(
						who.getType() == Schedule.TYPE.CALDAV ? SignalBroadcaster
								.tagForS(who.getAccountInfo()) : SignalBroadcaster
								.tagForP(who.getScheduleId()),
						who.getSignal().ordinal());
			}
		}
		stateBroadcast.setPackage(getPackageName());
		sendBroadcast(stateBroadcast);
	}

	private Intent createSyncIntent(Who who) {
		Intent intent = new Intent(this, RunningMuini.class);
		intent.putExtra("schedule", who.getScheduleId());
		// PendingIntent identity ignores extras but not the action, so an id-based action keeps
		// the schedules apart even if their int request codes collide.
		intent.setAction("maumauSchedule" + who.getScheduleId());
		intent.putExtra("jobserviceBackoffCount", who.getBackOffCount());
		return intent;
	}

	/**
	 * Iterator removal lets entries be dropped while looping. If launchSync returns false, the
	 * entry stays, with its signal changed in place to STARTED, and savedWhos is cleared so that
	 * change is still written.
	 */
	private void retryWaiting(String mac, String caller) {
		log.debug("Checking {}", Integer.valueOf(this.pendingWhos.size()));
		for (Iterator<Who> it = this.pendingWhos.iterator(); it
				.hasNext();) {
			Who who = it.next();
			if (who.getSignal() == SIGNAL.FAILED_WRONG_NETWORK
					&& matchesNetwork(who, mac)) {
				if (launchSync(who, caller, false))
					it.remove();
				else
					savedWhos.clear();
			}
		}
	}

	/**
	 * Fills in data only when the network type is null. Accounts are looked up by name, and
	 * schedules are loaded from the database. If the account is missing, the schedule is missing
	 * or the load fails, the type stays null and NetworkUtils.getStatus receives null.
	 */
	private void fillNetworkInfo(Who who) {
		if (who.getNetworkType() == null) {
			if (!TextUtils.isEmpty(who.getAccountInfo())) {
				AccountHelper accountHelper = new AccountHelper(this);
				Account matchingAccount = accountHelper.findAccountByName(who.getAccountInfo());
				if (matchingAccount != null) {
					who.setNetworkType(accountHelper.getNetworkType(matchingAccount));
					who.setBssid(new ArrayList<WlanItem>(accountHelper.getNetworkPinning(matchingAccount)));
				}
			} else {
				try {
					Database database = Database.getInstance(this);
					Schedule schedule = database.loadSchedule(who.getScheduleId(), false);
					if (schedule != null) {
						who.setNetworkType(schedule.getNetworkType());
						who.setBssid(schedule.getNetworkPinning());
					}
				} catch (Exception ignored) {}
			}
		}
	}

	/**
	 * For example, a WLAN entry pinned to [A, B] matches mac B but not a null or empty mac. An
	 * empty pinning list matches any reported mac.
	 */
	private boolean matchesNetwork(Who who, String mac) {
		if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.ALL) {
			return true;
		} else if (who.getNetworkType() == NetworkTypeWidget.NETWORK_TYPE.WLAN && !TextUtils.isEmpty(mac)) {
			if (who.getBssid() == null || who.getBssid().isEmpty()) {
				return true;
			}
			for (WlanItem wlanItem : who.getBssid()) {
				if (TextUtils.equals(wlanItem.getMac(), mac)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns true when the entry is finished with: a sync was started, or the account is gone
	 * after broadcasting that failure. It returns false only when a CalDAV sync is already active.
	 * For schedules, the pending alarm is cancelled before RunningMuini is started directly, so
	 * the sync does not also run from the alarm.
	 */
	private boolean launchSync(Who who, String caller, boolean fromUser) {
		log.debug("Starting: {}", who);
		if (who.getType() != Schedule.TYPE.CALDAV) {
			Intent intent = createSyncIntent(who);
			PendingIntent pendingIntent = PendingIntent.getService(this, (int) who.getScheduleId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pendingIntent);
			startService(intent);
		} else {
			AccountHelper helper = new AccountHelper(this);
			Account account = helper.findAccountByName(who.getAccountInfo());
			if (account == null) {
				SignalBroadcaster broadcaster = SignalBroadcaster.createSecondary(this, who.getAccountInfo());
				broadcaster.notifyFailedNonExistent();
				IoUtils.close(broadcaster);
				return true;
			}
			boolean started = ContentResolver.isSyncActive(account,
					AndroidCalendar.PROVIDER_AUTHORITY);
			if (started) {
				who.setSignal(SIGNAL.STARTED);
				log.info("Already syncing: {}, active: {}, caller: {}", new Object[]{
						account.name, Boolean.valueOf(started), caller});
				return false;
			}
			Bundle settingsBundle = new Bundle();
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
			settingsBundle.putBoolean("fromUser", fromUser);
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(account,
					AndroidCalendar.PROVIDER_AUTHORITY, settingsBundle);
		}
		return true;
	}

	/**
	 * The alarm is cancelled for the three schedule types; the table entry is removed for any
	 * type.
	 */
	private void cancelSync(Who who) {
		if (who.getType() == Schedule.TYPE.EXPORT || who.getType() == Schedule.TYPE.IMPORT || who.getType() == Schedule.TYPE.TRANSFER) {
            Intent intent = createSyncIntent(who);
			PendingIntent pending = PendingIntent.getService(this,
					(int) who.getScheduleId(), intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pending);
		}
		if (removeWho(who))
			log.debug("Removed from connectivity change listening…");
	}

	/**
	 * Returns the first match. A Who with neither account info nor a non-zero schedule id matches
	 * nothing, so addOrReplace appends it each time.
	 */
	private int indexOf(Who who) {
		boolean useStringId = !TextUtils.isEmpty(who.getAccountInfo());
		for (int i = 0; i < this.pendingWhos.size(); i++) {
			Who saved = this.pendingWhos.get(i);
			if (useStringId) {
				if (TextUtils.equals(who.getAccountInfo(), saved.getAccountInfo())) {
					return i;
				}
			} else if (who.getScheduleId() != 0L
					&& who.getScheduleId() == saved.getScheduleId()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replacing keeps the entry's position, so the order of the table is preserved.
	 */
	private void addOrReplace(Who who) {
		int index = indexOf(who);
		if (index != -1)
			this.pendingWhos.set(index, who);
		else
			this.pendingWhos.add(who);
	}

	/**
	 * Removes at most one entry, the first match.
	 */
	private boolean removeWho(Who who) {
		int index = indexOf(who);
		if (index != -1) {
			this.pendingWhos.remove(index);
			return true;
		}
		return false;
	}
}
