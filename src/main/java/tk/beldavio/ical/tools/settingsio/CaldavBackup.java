/*
 * Exports the CalDAV accounts known to AccountHelper as JSON objects and recreates accounts from
 * such objects on import. Export writes the server URI, credentials, interval, sync flags, network
 * pinning and each calendar's info joined with the ">|<" separator, and leaves out incomplete
 * accounts. Import reads the same keys back and counts each entry in the CALDAV slot of
 * importedByType or skippedByType. Duplicates are found by the pair of base URI and username, read
 * from the existing accounts once before the import loop.
 */
package tk.beldavio.ical.tools.settingsio;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.ical.model.Interval;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.views.network.NetworkTypeWidget;

public class CaldavBackup {
    static void exportAccounts(Context context, JSONArray accountsJson, SettingsTransfer.ImportResult importResult) {
        final AccountHelper accountHelper = new AccountHelper(context);
        Account[] accounts = accountHelper.getAccounts();

        // With no accounts, accountsJson is left untouched.
        if (accounts == null || accounts.length == 0) {
            return;
        }


        for (Account current : accounts) {

            // Any failure while reading or serializing one account drops only that account; the
            // loop moves on to the next.
            try {

                String baseUri = accountHelper.getBaseUri(current);
                String username = accountHelper.getUsername(current);
                String password = accountHelper.getPassword(current);
                List<CalendarInfo> calendarInfos = accountHelper.getCalendarInfos(current);
                Interval interval = accountHelper.getInterval(current);
                boolean forgetCTag = accountHelper.isForgetCTag(current);
                // Auto-sync is read from the platform sync settings for the com.android.calendar
                // authority, not from AccountHelper.
                boolean autoSync = ContentResolver.getSyncAutomatically(current, "com.android.calendar");
                String name = accountHelper.getName(current);
                List<WlanItem> systems = accountHelper.getNetworkPinning(current);
                NetworkTypeWidget.NETWORK_TYPE networkType = accountHelper.getNetworkType(current);

                // Accounts missing a URI, username, password or any calendar are left out of the
                // export and not counted.
                if (TextUtils.isEmpty(baseUri)
                        || TextUtils.isEmpty(username)
                        || TextUtils.isEmpty(password)
                        || calendarInfos == null
                        || calendarInfos.isEmpty()) {
                    continue;
                }

                JSONObject accountJson = new JSONObject();
                accountJson.put("baseuri", baseUri);
                accountJson.put("username", username);
                accountJson.put("password", password);
                accountJson.put("forgetCTag", forgetCTag);
                // The interval is written as text. Import also accepts a number under this key.
                accountJson.put("interval", interval.toString());
                accountJson.put("autosync", autoSync);
                accountJson.put("wlanitems", WlanItem.joinItems(systems));
                // Stored as the enum ordinal, so import maps it back by position in
                // NETWORK_TYPE.values().
                accountJson.put("networktype", networkType.ordinal());
                accountJson.put("name", name);

                JSONArray calendarInfoJsonArray = new JSONArray();

                for (CalendarInfo calendarInfo : calendarInfos) {
                    calendarInfoJsonArray.put(calendarInfo.serialize(">|<"));
                }

                accountJson.put("infos", calendarInfoJsonArray);
                accountsJson.put(accountJson);
                importResult.importedByType[Schedule.TYPE.CALDAV.ordinal()]++;
            } catch (Exception e) {
                // No action
            }
        }
    }

    @SneakyThrows
    static void importAccounts(Context context, JSONArray accountList, SettingsTransfer.ImportResult importResult) throws JSONException {
        final AccountHelper accountHelper = new AccountHelper(context);
        // This list is read once before the loop, so accounts created during this import are not
        // in it. A second identical entry in the same file therefore passes the duplicate check.
        final List<Pair<String, String>> existingAccounts = readAccounts(accountHelper);

        for (int i = 0; i < accountList.length(); i++) {
            JSONObject current = accountList.getJSONObject(i);
            String baseUri = current.getString("baseuri");
            String username = current.getString("username");

            // The duplicate check runs before the remaining keys are read, so a skipped entry
            // needs only baseuri and username.
            if (containsAccount(existingAccounts, baseUri, username)) {
                importResult.skippedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                continue;
            }

            String password = current.getString("password");

            Interval interval = null;

            // The interval is first parsed as text. If that throws for any reason, the value is
            // read as a number for Interval.forInterval, and a failure there ends the whole
            // import.
            try {
                interval = Interval.parse(current.getString("interval"));
            } catch (Exception e) {
                interval = Interval.forInterval(current.getLong("interval"));
            }

            // When the parsed interval has any day set, auto-sync is forced on and autosync is
            // never read. Otherwise autosync must be present, because getBoolean throws when the
            // key is missing.
            boolean autoSync = interval.hasAnyDay() || current.getBoolean("autosync");
            boolean forgetCTag = false;

            // forgetCTag is optional and defaults to false when it is missing or null.
            if (current.has("forgetCTag") && !current.isNull("forgetCTag")) {
                forgetCTag = current.getBoolean("forgetCTag");
            }

            JSONArray infos = current.getJSONArray("infos");
            List<CalendarInfo> calendarInfos = new ArrayList<>();

            for (int j = 0; j < infos.length(); j++) {
                // Export writes the literal ">|<" separator, while this call passes the bar
                // escaped.
                CalendarInfo calendarInfo = CalendarInfo.parse(infos.getString(j), ">\\|<");
                calendarInfos.add(calendarInfo);
            }

            // Entries without credentials, or with an empty infos array, count as skipped and
            // create no account.
            if (TextUtils.isEmpty(baseUri)
                    || TextUtils.isEmpty(username)
                    || TextUtils.isEmpty(password)
                    || calendarInfos.isEmpty()) {
                importResult.skippedByType[Schedule.TYPE.CALDAV.ordinal()]++;
                continue;
            }

            Account account = accountHelper.createAccount(baseUri, username, password, calendarInfos);


            // The account's settings are applied right after it is created and before periodic
            // sync is scheduled.
            ContentResolver.setSyncAutomatically(account, "com.android.calendar", autoSync);
            accountHelper.setForgetCTag(account, forgetCTag);
            accountHelper.setInterval(account, interval);

            if (current.has("name")) {
                accountHelper.setName(account, current.getString("name"));
            }

            if (current.has("networktype")) {
                // The stored ordinal indexes NETWORK_TYPE.values() directly, so a number outside
                // that range throws ArrayIndexOutOfBoundsException.
                accountHelper.setNetworkType(account, NetworkTypeWidget.NETWORK_TYPE.values()[current.getInt("networktype")]);
            }

            if (current.has("wlanitems")) {
                accountHelper.setNetworkPinning(account, WlanItem.parseItems(current.getString("wlanitems")));
            }

            // Registers periodic sync for the calendar authority, using the interval's length in
            // seconds and an empty extras bundle.
            ContentResolver.addPeriodicSync(account, "com.android.calendar", new Bundle(), interval.getIntervalSeconds());

            importResult.importedByType[Schedule.TYPE.CALDAV.ordinal()]++;
        }
    }

    /**
     * Compares both fields with TextUtils.equals, which treats two nulls as equal.
     */
    private static boolean containsAccount(List<Pair<String, String>> accounts, String baseUri, String username) {
        for (Pair<String, String> current : accounts) {
            if (TextUtils.equals(current.first, baseUri) && TextUtils.equals(current.second, username)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the base URI and username pairs of existing accounts. Accounts whose lookups throw
     * or return empty values are left out.
     */
    private static List<Pair<String, String>> readAccounts(AccountHelper accountHelper) {
        List<Pair<String, String>> ret = new ArrayList<>();
        Account[] accounts = accountHelper.getAccounts();

        if (accounts == null || accounts.length <= 0) {
            return ret;
        }

        for (Account current : accounts) {

            try {
                String baseUri = accountHelper.getBaseUri(current);
                String username = accountHelper.getUsername(current);

                if (!TextUtils.isEmpty(baseUri) && !TextUtils.isEmpty(username)) {
                    ret.add(new Pair<>(baseUri, username));
                }
            } catch (Exception e) {
            }

        }

        return ret;
    }
}
