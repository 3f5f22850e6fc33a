/*
 * Moves calendars from legacy accounts, which each carry a single calendar URI under the uri key,
 * into one account per username and base URI, then deletes the legacy accounts no longer needed.
 * Accounts are grouped by the key username@baseUri, and for each group a new account is created or
 * an existing one is found. Each legacy Android calendar row is then reassigned to the target
 * account through the content resolver, and the merged list is stored through
 * AccountHelper.resyncCalendars. The work runs only while the preferences flag reports a pending
 * migration, and the flag is reset only after a full pass.
 */
package tk.beldavio.ical.tools.caldav;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarTools;
import tk.beldavio.ical.tools.CalendarUris;

public class AccountLegacyConverter {
    private static final Logger log = LoggerFactory.getLogger(AccountLegacyConverter.class.getName());

    /**
     * Returns true only when a migration pass ran to the end. SecurityException propagates
     * unchanged; any other failure becomes a MigrationException and leaves the flag set, so the
     * next call tries again.
     */
    public static boolean migrateLegacyAccounts(AccountHelper accountHelper, Context context) throws MigrationException {
        boolean result = false;

        Preferences preferences = Preferences.getInstance(context);

        if (preferences.isAccountMigrated()) {
            try {
                final List<Account> reusedAccounts = new ArrayList<Account>();
                final List<Account> oldAccounts = new ArrayList<Account>();
                final List<Account> newAccounts = new ArrayList<Account>();
                final List<Account> unusedAccounts = new ArrayList<Account>();

                for (Account account : accountHelper.getAccounts()) {
                    // A non-empty uri value marks a legacy account, and every such account starts
                    // out as a candidate for deletion.
                    if (!TextUtils.isEmpty(accountHelper.getUri(account))) {
                        // add to old accounts
                        oldAccounts.add(account);
                        // Mark account as deleteable
                        unusedAccounts.add(account);
                    }
                }

                // This return happens before resetAccountMigrated, so the flag stays set.
                if (oldAccounts.size() == 0) {
                    // No accountmigration needed. lets skip out
                    return result;
                }

                log.info("---Account migration starting---");
                log.info("Found {} old accounts.", oldAccounts.size());

                Map<String, Account> newAccountsMap = new HashMap<String, Account>();

                // Group old accounts (uri and username should match ...)
                for (Account account : oldAccounts) {
                    String key = legacyAccountKey(accountHelper, account);

                    // Accounts sharing a key collapse to the last one put; its user data is the
                    // source for creating that group's account.
                    newAccountsMap.put(key, account);
                }

                for (Account account : newAccountsMap.values()) {
                    String baseUri = accountHelper.getBaseUri(account);
                    String username = accountHelper.getUsername(account);
                    String password = accountHelper.getPassword(account);

                    try {
                        // The new account starts with no calendars; its merged list is stored
                        // later by resyncCalendars.
                        Account newAccount = accountHelper.createAccount(baseUri, username, password, new ArrayList<CalendarInfo>());
                        newAccounts.add(newAccount);

                        log.info("Created account: {}", account.name);
                    } catch (Exception e) {
                        // Account is likely to exist
                        // lets search and use it.

                        Account newAccount = accountHelper.findAccount(baseUri, username);

                        // Creation fails when the name username@baseUri already exists, so
                        // findAccount has looked it up by stored base URI and username. If that
                        // account is itself a legacy account it becomes the target instead of
                        // being deleted, and its uri key is cleared at the end.
                        if (newAccount != null) {
                            Account oldAccount = AccountHelper.findAccountWithSameName(unusedAccounts, newAccount);

                            if (oldAccount != null) {
                                log.info("Reusing old account: {}", newAccount.name);

                                unusedAccounts.remove(oldAccount);

                                reusedAccounts.add(oldAccount);
                            } else {
                                log.warn("Account was already created.");
                            }

                            newAccounts.add(newAccount);
                        } else {
                            log.error("Account could not be created.", e);
                        }
                    }
                }

                // We now have new accounts
                // and our unused old accounts

                // Collect calendrainfo and android calendars

                // Let the map keys point to the new accounts
                for (Account account : newAccounts) {
                    // A new account has the same username and base URI as its group, so its key
                    // replaces the legacy account in that map entry; for example, legacy accounts
                    // L1 and L2 for u and b both end up mapped from "u@b" to the one new account.
                    String key = legacyAccountKey(accountHelper, account);

                    newAccountsMap.put(key, account);
                }

                log.info("Merging {} into {} accounts", oldAccounts.size(), newAccountsMap.size());

                log.info("---Old accounts---");

                for (Account oldAccount : oldAccounts) {
                    log.info("Accountname: {}", oldAccount.name);
                }

                log.info("---New accounts---");

                for (Account newAccount : newAccounts) {
                    log.info("Accountname: {}", newAccount.name);
                }

                // Both maps are keyed by the legacy calendar's full URI and filled together, so a
                // URI present in one is present in the other.
                Map<String, Account> mapOldCalendarsForNewAccounts = new HashMap<String, Account>();
                Map<String, AndroidCalendar> mapAndroidCalendarsForNewAccounts = new HashMap<String, AndroidCalendar>();

                Map<String, List<CalendarInfo>> mapCalendarInfosForNewAccounts = new HashMap<String, List<CalendarInfo>>();

                for (Account newAccount : newAccounts) {
                    String key = legacyAccountKey(accountHelper, newAccount);

                    // Stored calendars of the target; for a reused or existing account this list
                    // may already hold entries, and they are kept.
                    List<CalendarInfo> calendarInfos = accountHelper.getCalendarInfos(newAccount);

                    mapCalendarInfosForNewAccounts.put(key, calendarInfos);
                }

                // Keys without a new account have nothing to merge into.
                newAccountsMap.keySet().retainAll(mapCalendarInfosForNewAccounts.keySet());

                // The loop variable holds a legacy account despite its name. Only legacy accounts
                // with an Android calendar contribute to the merge.
                for (Account newAccount : oldAccounts) {
                    AndroidCalendar oldAndroidCalendar = CalendarTools.findCalendarByAccount(context, newAccount.name, newAccount.type);

                    if (oldAndroidCalendar != null) {
                        CalendarInfo oldCalendarInfo = new CalendarInfo();
                        // Same field layout as AccountHelper.getCalendarInfos: etag holds the base
                        // URI, href the username and path the password.
                        oldCalendarInfo.setEtag(accountHelper.getBaseUri(newAccount));
                        oldCalendarInfo.setFullUri(accountHelper.getUri(newAccount));
                        oldCalendarInfo.setDisplayName(oldAndroidCalendar.getDisplayName());
                        oldCalendarInfo.setPath(accountHelper.getPassword(newAccount));
                        oldCalendarInfo.setHref(accountHelper.getUsername(newAccount));

                        mapOldCalendarsForNewAccounts.put(oldCalendarInfo.getFullUri(), newAccount);

                        mapAndroidCalendarsForNewAccounts.put(oldCalendarInfo.getFullUri(), oldAndroidCalendar);

                        List<CalendarInfo> infos = mapCalendarInfosForNewAccounts.get(legacyAccountKey(accountHelper, newAccount));

                        if (infos == null) {
                            // No target exists for this group, so the legacy account is taken off
                            // the deletion list and its calendar stays where it is.
                            unusedAccounts.remove(newAccount);
                            continue;
                        }

                        // Compared by full URI, so a calendar already stored on the target is not
                        // added twice.
                        boolean found = false;

                        for (CalendarInfo calendarInfo : infos) {
                            if (calendarInfo.getFullUri().equals(oldCalendarInfo.getFullUri())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // Add old calendarinfo
                            infos.add(oldCalendarInfo);
                        }
                    }
                }

                // We got new accounts with calendarinfos.
                // New merged accounts have
                // <CalendarInfo>-objects inside
                // and can be queried for Android-Calendars.

                for (String key : newAccountsMap.keySet()) {
                    log.info("Migrated {} calendarinfos to account: {}", mapCalendarInfosForNewAccounts.get(key).size(), newAccountsMap.get(key).name);
                }

                // We need to migrate android-calendars

                for (String key : newAccountsMap.keySet()) {
                    List<CalendarInfo> calendarInfos = mapCalendarInfosForNewAccounts.get(key);
                    Account targetAccount = newAccountsMap.get(key);

                    log.info("Migrating calendars for account: {}", targetAccount.name);

                    for (CalendarInfo calendarInfo : calendarInfos) {
                        AndroidCalendar oldAndroidCalendar = mapAndroidCalendarsForNewAccounts.get(calendarInfo.getFullUri());

                        // Only entries that came from a legacy account have an old Android
                        // calendar; entries already stored on the target are left to
                        // resyncCalendars.
                        if (calendarInfo != null && oldAndroidCalendar != null) {
                            ContentValues contentValues = new ContentValues();

                            contentValues.put(AndroidCalendar.ACCOUNT_NAME_COLUMN, targetAccount.name);
                            contentValues.put(AndroidCalendar.ACCOUNT_TYPE_COLUMN, targetAccount.type);

                            // The owner is the username carried in href.
                            contentValues.put(AndroidCalendar.OWNER_ACCOUNT_COLUMN, calendarInfo.getHref());

                            contentValues.put(AndroidCalendar.NAME_COLUMN, calendarInfo.getFullUri());

                            contentValues.put(AndroidCalendar.SYNC_EVENTS_COLUMN, 1);

                            Account accountForCalendarInfo = mapOldCalendarsForNewAccounts.get(calendarInfo.getFullUri());

                            // The row is addressed by its id and filtered by the legacy account's
                            // name and type; the shared URI key ensures accountForCalendarInfo is
                            // present whenever oldAndroidCalendar is.
                            Uri url = CalendarUris.buildFilterUri(CalendarUris.appendId(AndroidCalendar.CONTENT_URI, oldAndroidCalendar.getId()), accountForCalendarInfo.name, accountForCalendarInfo.type);

                            int updated = context.getContentResolver().update(url, contentValues, null, null);

                            log.info("Calendar updated: {}", updated);

                            // Checks the move by looking the calendar up under the target account.
                            // A miss is only logged, and resyncCalendars below then inserts a
                            // fresh calendar for that URI.
                            AndroidCalendar newAndroidCalendar = CalendarTools.findCalendar(context, targetAccount.name, targetAccount.type, calendarInfo.getFullUri());

                            if (newAndroidCalendar == null) {
                                log.warn("Calendar not migrated!");

                                // Failed!
                                continue;
                            } else {
                                log.info("Calendar successfully migrated.");
                            }


                        }
                    }

                    // resync new accounts with merged calendars
                    accountHelper.resyncCalendars(targetAccount, calendarInfos);
                }

                // We migrated calendars
                // now pick unused accounts and kill them

                for (Account unusedAccount : unusedAccounts) {
                    log.info("Deleteing account: {}", unusedAccount.name);

                    // Removes each legacy account that was neither reused nor kept for lack of a
                    // target, together with a schedule found under its name.
                    accountHelper.deleteAccountWithSchedule(unusedAccount);
                }

                // Let´s reset old uri's on reused accounts to prevent us from
                // migrating another time

                for (Account reusedAccount : reusedAccounts) {
                    log.info("Migrate old account: {}", reusedAccount.name);

                    // Clearing uri stops this account from counting as legacy on a later run.
                    accountHelper.setUri(reusedAccount, null);
                }

                log.info("---Account migration finished...");

                result = true;
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                throw new MigrationException(e);
            }

            // Reached only after the try block completes without throwing.
            preferences.resetAccountMigrated();
        } else {
            log.debug("No account migrating needed.");
        }

        return result;
    }

    /**
     * Example: username u and base URI b give "u@b", the same form AccountHelper uses for new
     * account names.
     */
    private static String legacyAccountKey(AccountHelper accountHelper, Account account) {
        return accountHelper.getUsername(account) + "@" + accountHelper.getBaseUri(account);
    }
}
