/*
 * Stores CalDAV account settings as AccountManager user data and keeps the device calendars and
 * schedules in step with each account's calendar list. The calendar list lives under the "uris"
 * key as one string that serializeCalendarInfos writes and getCalendarInfos reads back.
 * syncCalendars compares that list with a new one, deletes what dropped out, updates or inserts
 * the rest, then stores the new list. createAccount and removeAccount route calendar changes
 * through this path, and updateAccount rewrites the stored list itself. The remaining getters and
 * setters each read or write one user-data key, with numeric values stored as decimal text.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.AppConstants;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.views.network.NetworkTypeWidget;
import tk.beldavio.icalimportexport.premium.R;

public class AccountHelper {
    private static final Logger log = LoggerFactory.getLogger(AccountHelper.class.getName());

    private Context context;

    /**
     * Holds schedules keyed by username and calendar full URI; syncCalendars and updateAccount
     * keep those keys in step with the account's calendars.
     */
    private Database scheduleStore;

    /**
     * Every read and write of account user data and passwords, and every account creation or
     * removal in this class, goes through this manager.
     */
    private AccountManager accountManager;

    /**
     * Does nothing unless AndroidCalendar.IS_LEGACY_API is set. Repeated calls never add a
     * second "icalimportexport" account, because an existing one returns early.
     */
    public static void addLegacyAccount(Context context) {
        if (AndroidCalendar.IS_LEGACY_API) {
            AccountManager accountManager = AccountManager.get(context);
            String accountType = AppConstants.localPackage;

            for (Account account : accountManager.getAccountsByType(accountType)) {
                if (account.name.equals("icalimportexport") && account.type.equals(accountType)) {
                    return;
                }
            }

            try {
                Account account = new Account("icalimportexport", accountType);

                accountManager.addAccountExplicitly(account, "asdfoiweurowieruwr", null);
                log.info("Created legacy dummy account.");
            } catch (Exception e) {
                log.error("Legacy account could not be created.", e);
            }
        }
    }

    public AccountHelper(Context context) {
        this.accountManager = AccountManager.get(context);

        this.context = context;
        this.scheduleStore = Database.getInstance(context);
    }

    /**
     * Returns the first account of the app's CalDAV type whose name equals accountname exactly, or
     * null when none does.
     */
    public Account findAccountByName(String accountname) {
        Account[] accounts = accountManager.getAccountsByType(AppConstants.packagePrefix);
        for (Account account : accounts) {
            String name = account.name;
            if (TextUtils.equals(accountname, account.name)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Creates the account named username@baseUri, with username and base URI as user data and the
     * password held by AccountManager, then creates its calendars. addAccountExplicitly returns
     * false when the account cannot be added, for example when that name already exists, and this
     * method then throws; the legacy converter relies on that to fall back to findAccount.
     */
    public Account createAccount(String baseUri, String username, String password, List<CalendarInfo> uris) throws Exception {
        Bundle userData = createUserDataBundle(baseUri, username);

        Account account = new Account(buildAccountName(baseUri, username), AppConstants.packagePrefix);

        boolean accountCreated = accountManager.addAccountExplicitly(account, password, userData);
        if (!accountCreated) {
            throw new Exception(context.getString(R.string.error_account_creation));
        }

        // deleteaccount is false, so an empty uris list leaves the new account in place instead of
        // removing it.
        syncCalendars(account, uris, false);

        return account;
    }

    /**
     * Restores calendars of an account if they are missing.
     */
    public List<CalendarInfo> resyncStoredCalendars(Account account) {
        return resyncCalendars(account, getCalendarInfos(account));
    }

    /**
     * Passing an empty list deletes every stored calendar with its schedule and then removes the
     * account, because deleteaccount is true.
     */
    public List<CalendarInfo> resyncCalendars(Account account, List<CalendarInfo> info) {
        return syncCalendars(account, info, true);
    }

    /**
     * Makes the device calendars match info and returns only the entries that had no Android
     * calendar and were inserted. Example: stored [A, B] and info [B, C] delete the schedule and
     * calendar of A, update B, insert C, store [B, C] and return [C]. Stored and new entries are
     * paired by isSameCalendar, but calendars and schedules are looked up by full URI.
     */
    public List<CalendarInfo> syncCalendars(Account account, List<CalendarInfo> info, boolean deleteaccount) {
        // getCalendarInfos builds a new mutable list on each call, so removing matches from it
        // below leaves the stored string untouched.
        List<CalendarInfo> oldInfo = getCalendarInfos(account);

        List<CalendarInfo> thisInfo = new LinkedList<CalendarInfo>(info);

        for (CalendarInfo calendarInfo : info) {
            for (CalendarInfo oldCalendarInfo : oldInfo) {
                if (calendarInfo.isSameCalendar(oldCalendarInfo)) {
                    // The break right after this removal ends the scan of oldInfo, so the list is
                    // not iterated further after it changes, and each new entry removes at most
                    // one stored entry.
                    oldInfo.remove(oldCalendarInfo);
                    break;
                }
            }
        }

        // Schedules are keyed by the stored username, so it is read before any deletion.
        String username = getUsername(account);

        // Entries still in oldInfo have no match in info; each failed delete is logged and the
        // next delete still runs.
        for (CalendarInfo calendarInfo : oldInfo) {
            try {
                scheduleStore.deleteScheduleByAccount(username, calendarInfo.getFullUri());
            } catch (Exception e) {
                log.error("Deleting schedule failed.", e);
            }

            try {
                CalendarTools.deleteCalendarByAccount(context, account.name, account.type, calendarInfo.getFullUri());
            } catch (Exception e) {
                log.error("Deleting calendar failed.", e);
            }
        }

        // Read once and applied to every updated or inserted calendar.
        boolean allowEmailReminders = new AccountHelper(context).isAllowEmailReminders(account);

        List<CalendarInfo> newCalendars = new ArrayList<CalendarInfo>();

        for (CalendarInfo calendarInfo : thisInfo) {
            AndroidCalendar.CalendarEditor builder = new AndroidCalendar.CalendarEditor().withAccountName(account.name).withAccountType(account.type).withOwnerAccount(username).withName(calendarInfo.getFullUri());

            AndroidCalendar androidCalendar = CalendarTools.findCalendar(context, account.name, account.type, calendarInfo.getFullUri());

            // An existing calendar keeps its ignore-remote flag and gets title and color from
            // pickDisplayNameAndColor; write access maps to OWNER, read-only to READ.
            if (androidCalendar != null) {
                Pair<String, Integer> pair = pickDisplayNameAndColor(androidCalendar, calendarInfo);

                builder.withDisplayName(pair.first).withColor(pair.second).withIgnoreRemotePropertyChanges(androidCalendar.isIgnoreRemotePropertyChanges()).withReminders(allowEmailReminders).withAccessLevel(calendarInfo.getCanWrite() ? AndroidCalendar.AccessLevel.OWNER : AndroidCalendar.AccessLevel.READ).updateCalendar(androidCalendar, context);
            } else {
                log.info("Created new calendar.");

                builder.withDisplayName(calendarInfo.getDisplayName()).withColor(calendarInfo.getColorValue()).withIgnoreRemotePropertyChanges(false).withReminders(allowEmailReminders).withAccessLevel(calendarInfo.getCanWrite() ? AndroidCalendar.AccessLevel.OWNER : AndroidCalendar.AccessLevel.READ).insert(context);

                newCalendars.add(calendarInfo);
            }
        }

        // The stored list is replaced by info after the calendar loop, so the next call compares
        // against this list.
        accountManager.setUserData(account, "uris", serializeCalendarInfos(thisInfo));

        // Delete account when deleteaccount and no calendars left
        if (thisInfo.size() == 0 && deleteaccount) {
            accountManager.removeAccount(account, null, null);
        }

        return newCalendars;
    }

    /**
     * Takes title and color from the remote info unless the local calendar has its
     * ignore-remote-property-changes flag set.
     */
    private Pair<String, Integer> pickDisplayNameAndColor(AndroidCalendar androidCalendar, CalendarInfo calendarInfo) {
        String displayName;
        int color;

        if (androidCalendar.isIgnoreRemotePropertyChanges()) {
            // Customized calendars keep their own title and color
            displayName = androidCalendar.getDisplayName();
            color = androidCalendar.getColor();
        } else {
            displayName = calendarInfo.getDisplayName();
            color = calendarInfo.getColorValue();
        }

        return new Pair<String, Integer>(displayName, color);
    }

    public Account[] getAccounts() {
        return accountManager.getAccountsByType(AppConstants.packagePrefix);
    }

    /**
     * Joins the remote changed calendar info (like displayname, etc.) into local version
     *
     * @return true if internal information changed
     */
    public boolean applyRemoteCalendarInfo(List<Pair<CalendarInfo, CalDavCalendarWrapper>> tuples) {
        // Pairs with a missing side are skipped. Each changed local info is mutated in place, so
        // the caller must store the list, for example through syncCalendars, for the change to
        // last. Returns true when at least one pair differed.
        boolean dirty = false;

        for (Pair<CalendarInfo, CalDavCalendarWrapper> tuple : tuples) {
            if (tuple.first == null || tuple.second == null) {
                continue;
            }

            CalendarInfo calendarInfo = CalendarInfo.fromCalDavCalendar(tuple.second.getCalendar());

            if (!tuple.first.isContentEqual(calendarInfo)) {
                // An empty remote display name or color keeps the local value, while write access
                // is always copied from the remote side.
                if (!TextUtils.isEmpty(calendarInfo.getDisplayName())) {
                    tuple.first.setDisplayName(calendarInfo.getDisplayName());
                }

                if (!TextUtils.isEmpty(calendarInfo.getColor())) {
                    tuple.first.setColor(calendarInfo.getColor());
                }

                tuple.first.setCanWrite(calendarInfo.getCanWrite());

                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * Moves calendars whose full URI changed to their new URI, together with their schedules, then
     * stores the new base URI, username and password. The account name built at creation is not
     * changed, and calendars in uris that match no stored entry are not added here.
     */
    public void updateAccount(Account account, String baseUri, String username, String password, List<CalendarInfo> uris) {
        log.info("Updateing account…");

        List<CalendarInfo> oldUris = getCalendarInfos(account);
        String oldUsername = getUsername(account);

        List<CalendarInfo> filteredUris = new ArrayList<CalendarInfo>();

        List<Pair<CalendarInfo, CalendarInfo>> changedUris = new ArrayList<Pair<CalendarInfo, CalendarInfo>>();

        // Old calendars with no match are not added to changedUris or filteredUris. Those whose
        // URI did not change are kept in filteredUris only.
        for (CalendarInfo oldInfo : oldUris) {
            FOR: for(CalendarInfo newInfo : uris) {
                if (newInfo.isSameCalendar(oldInfo)) {
                    // We found an old uri, that is still in our list

                    if (!newInfo.getFullUri().equals(oldInfo.getFullUri())) {
                        // This calendar must be updated
                        changedUris.add(new Pair<CalendarInfo, CalendarInfo>(oldInfo, newInfo));
                    }

                    // oldInfo, not newInfo, is kept; the loop below rewrites these same objects
                    // through tuple.first, so filteredUris carries the new URIs when it is
                    // serialized.
                    filteredUris.add(oldInfo);

                    break FOR;
                }
            }
        }

        // Loop through the calendars that did change
        // and update their schedules if any exists

        if (changedUris.size() > 0) {
            log.info("Updateing schedules…");

            for (Pair<CalendarInfo, CalendarInfo> tuple : changedUris) {
                // Schedules are looked up under the previous username and old URI, then re-keyed
                // to the new username and URI.
                Schedule schedule = scheduleStore.getScheduleByAccount(oldUsername, tuple.first.getFullUri());

                if (schedule != null) {
                    schedule.setAccountFromParts(username, tuple.second.getFullUri());

                    try {
                        scheduleStore.saveSchedule(schedule);

                        log.info("Schedule updated…");
                    } catch (Exception e) {
                        log.error("Schedule could not be saved.", e);
                    }
                }
            }

            log.info("Updateing android calendars…");

            for (Pair<CalendarInfo, CalendarInfo> tuple : changedUris) {
                // Looked up by the old URI, before tuple.first is overwritten with the new one.
                AndroidCalendar androidCalendar = CalendarTools.findCalendar(context, account.name, account.type, tuple.first.getFullUri());

                tuple.first.setFullUri(tuple.second.getFullUri());
                tuple.first.setCalendarHome(tuple.second.getCalendarHome());

                if (androidCalendar != null) {
                    Pair<String, Integer> pair = pickDisplayNameAndColor(androidCalendar, tuple.first);

                    boolean updated = new AndroidCalendar.CalendarEditor().withAccountName(account.name).withAccountType(account.type).withOwnerAccount(username).withDisplayName(pair.first).withColor(pair.second).withName(tuple.first.getFullUri()).withIgnoreRemotePropertyChanges(androidCalendar.isIgnoreRemotePropertyChanges()).updateCalendar(androidCalendar, context);
                    log.info("Calendar updated: {}", updated);
                }
            }

            // Only written when some URI changed; otherwise the stored list, including entries
            // with no match in uris, stays as it was.
            accountManager.setUserData(account, "uris", serializeCalendarInfos(filteredUris));
        }

        // Base URI and username are stored even when no calendar changed; getCalendarInfos copies
        // them into every parsed entry.
        setBaseUri(account, baseUri);
        setUsername(account, username);

        accountManager.setPassword(account, password);

        log.info("Account updated.");
    }

    /**
     * Example: username u and base URI b give "u@b"; the legacy converter's key uses the same
     * form.
     */
    private static String buildAccountName(String baseUri, String username) {
        return username + "@" + baseUri;
    }

    /**
     * Compares stored user data, not the account name. An account without a stored base URI makes
     * equals throw inside the try, and it is logged and skipped.
     */
    public Account findAccount(String baseUri, String username) {
        Account[] allAccounts = getAccounts();

        for (Account account : allAccounts) {
            try {
                String accountBaseUri = getBaseUri(account);

                if (accountBaseUri.equals(baseUri)) {
                    log.debug("Found matching account url: {}", accountBaseUri);

                    String accountUsername = getUsername(account);

                    if (username.equals(accountUsername)) {
                        log.debug("Found matching account username: {}", username);

                        return account;
                    }
                }

            } catch (Exception e) {
                log.error("Failed account request: {}/{}", account.name, account.type);
            }
        }

        return null;
    }

    /**
     * Matches by name only, ignoring account type; null when none matches.
     */
    public static Account findAccountWithSameName(List<Account> oldAccounts, Account account) {
        for (Account existingAccount : oldAccounts) {
            if (existingAccount.name.equals(account.name)) {
                return existingAccount;
            }
        }

        return null;
    }

    /**
     * Clearing the calendar list first deletes every calendar and schedule of the account, and
     * that resync already asks AccountManager to remove the account before the removal below.
     */
    public void removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
        log.debug("Delting account: {}", account);

        resyncCalendars(account, new ArrayList<CalendarInfo>());

        // removeAccountExplicitly exists from API 22 on; older versions use the asynchronous
        // removeAccount with the caller's callback and handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccountExplicitly(account);
        } else {
            accountManager.removeAccount(account, callback, handler);
        }
    }

    private static Bundle createUserDataBundle(String baseUri, String username) {
        Bundle bundle = new Bundle();

        bundle.putString("username", username);
        bundle.putString("baseuri", baseUri);

        return bundle;
    }

    /**
     * Each entry is serialized with the >|< field separator and entries are joined with commas;
     * getCalendarInfos splits in the same two steps. Lists.transform gives a lazy view that the
     * join consumes at once.
     */
    private static String serializeCalendarInfos(List<CalendarInfo> info) {
        return Joiner.on(",").join(Lists.transform(info, new Function<CalendarInfo, String>() {
            @Override
            public String apply(CalendarInfo calendarInfo) {
                return calendarInfo.serialize(">|<");
            }
        }));
    }


    public String getBaseUri(Account account) {
        return accountManager.getUserData(account, "baseuri");
    }

    public void setBaseUri(Account account, String baseUri) {
        accountManager.setUserData(account, "baseuri", baseUri);
    }

    public void setInterval(Account account, Interval interval) {
        accountManager.setUserData(account, "intervalNew", interval.toString());
    }

    public NetworkTypeWidget.NETWORK_TYPE getNetworkType(Account account) {
        // Stored as the enum ordinal in decimal text; a missing or non-numeric value gives ALL,
        // and an ordinal outside the enum's range throws.
        return NetworkTypeWidget.NETWORK_TYPE.values()[getIntUserData(account, "networkType", NetworkTypeWidget.NETWORK_TYPE.ALL.ordinal())];
    }

    public String getName(Account account) {
        return accountManager.getUserData(account, "name");
    }

    public void setName(Account account, String name) {
        accountManager.setUserData(account, "name", name);
    }

    public List<WlanItem> getNetworkPinning(Account account) {
        return WlanItem.parseItems(accountManager.getUserData(account, "networkPinning"));
    }

    public void setNetworkType(Account account, NetworkTypeWidget.NETWORK_TYPE type) {
        accountManager.setUserData(account, "networkType", Integer.toString(type.ordinal()));
    }

    public void setNetworkPinning(Account account, List<WlanItem> items) {
        accountManager.setUserData(account, "networkPinning", WlanItem.joinItems(items));
    }

    /**
     * Prefers the text form under intervalNew; when that is empty it falls back to the numeric
     * interval key, with 7200000 as the default when that is missing too.
     */
    public Interval getInterval(Account account) {
        String value = accountManager.getUserData(account, "intervalNew");

        if (!TextUtils.isEmpty(value)) {
            return Interval.parse(value);
        }

        // Read old setting
        return Interval.forInterval(getLongUserData(account, "interval", 7200000L));
    }

    public boolean isForgetCTag(Account account) {
        return getIntUserData(account, "forgetCTag", 0) > 0;
    }

    public void setForgetCTag(Account account, boolean isForgetCTag) {
        accountManager.setUserData(account, "forgetCTag", Integer.toString(isForgetCTag ? 1 : 0));
    }

    public boolean isAllowEmailReminders(Account account) {
        return getIntUserData(account, "allowEmailReminders", 0) > 0;
    }

    public void setAllowEmailReminders(Account account, boolean isAllowed) {
        accountManager.setUserData(account, "allowEmailReminders", Integer.toString(isAllowed ? 1 : 0));
    }

    /**
     * The long is narrowed by a plain cast, so a stored value past the int range wraps.
     */
    private int getIntUserData(Account account, String key, int deffecto) {
        return (int) getLongUserData(account, key, deffecto);
    }

    private long getLongUserData(Account account, String key, long deffecto) {
        String intervalStr = accountManager.getUserData(account, key);

        // Only plain digit strings are parsed, so "3" gives 3 while "-1", " 3" or an empty value
        // give deffecto. A digit string too long for a long makes parseLong throw.
        if (!TextUtils.isEmpty(intervalStr) && intervalStr.matches("[0-9]+")) {
            return Long.parseLong(intervalStr);
        }

        return deffecto;
    }

    public String getUri(Account account) {
        return accountManager.getUserData(account, "uri");
    }

    public String getUsername(Account account) {
        return accountManager.getUserData(account, "username");
    }

    public String getPassword(Account account) {
        return accountManager.getPassword(account);
    }

    public  void setUri(Account account, String uri) {
        accountManager.setUserData(account, "uri", uri);
    }

    public void setUsername(Account account, String username) {
        accountManager.setUserData(account, "username", username);
    }

    public void resetIoRetries(Account account) {
        // Clearing the key makes getIoRetries fall back to 0.
        accountManager.setUserData(account, "ioretries", null);
    }

    public int getIoRetries(Account account) {
        return getIntUserData(account, "ioretries", 0);
    }

    public void incrementIoRetries(Account account) {
        // Example: stored "2" becomes "3"; a missing value counts as 0 and becomes "1".
        int retries = getIoRetries(account);

        accountManager.setUserData(account, "ioretries", Integer.toString(retries + 1));
    }

    public void deleteAccountWithSchedule(Account account) {
        try {
            // Looks the schedule up by account name, unlike the username-and-URI keys used
            // elsewhere. Each step logs its own failure, so the account is removed even when
            // deleting the schedule fails.
            Schedule schedule = scheduleStore.getScheduleByAccountName(account.name);
            if (schedule != null) {
                log.info("Schedule for account was deleted.");

                scheduleStore.deleteScheduleById(schedule.getId());
            }
        } catch (Exception e) {
            log.error("Schedule for account could not be deleted.", e);
        }

        try {
            accountManager.removeAccount(account, null, null);
        } catch (Exception e) {
            log.error("Account could not be deleted.", e);
        }
    }

    /**
     * An empty or missing value gives an empty list. Entries parsed before a malformed one are
     * kept and returned; the malformed one and all after it are dropped after logging.
     */
    public List<CalendarInfo> getCalendarInfos(Account account) {
        List<CalendarInfo> currentUris = null;

        String value = accountManager.getUserData(account, "uris");

        if (TextUtils.isEmpty(value))  {
            currentUris = Lists.newArrayList();
        } else {
            currentUris = new LinkedList<CalendarInfo>();

            try {
                for (String urlsString : Splitter.on(",").split(value)) {
                    // The separator is passed in escaped form; read as a regular expression it
                    // matches the literal >|< that serializeCalendarInfos writes.
                    CalendarInfo info = CalendarInfo.parse(urlsString, ">\\|<");
                    // Each entry gets the account's base URI, username and password in its etag,
                    // href and path fields, read from AccountManager on every pass; the legacy
                    // converter fills CalendarInfo the same way.
                    info.setEtag(getBaseUri(account));
                    info.setHref(getUsername(account));
                    info.setPath(getPassword(account));

                    currentUris.add(info);
                }
            } catch (Exception e) {
                log.error("Invalid calendarinfo found in account [" + account.name + "]", e);
            }
        }
        return currentUris;
    }
}
