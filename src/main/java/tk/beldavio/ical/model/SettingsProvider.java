/*
 * Exposes the app's shared preferences through a content provider and wraps it with static client
 * helpers. A setting is addressed by a URI under the authority package name plus
 * .settingsprovider, with the preference key as the last path segment. Its value type travels as
 * the text String, int, float, boolean or long: in the selection for reads and in a type content
 * value for writes. Reads return a one-column cursor, with booleans carried as 1 or 0. A query
 * with selection init runs the preferences migration instead of reading.
 */
package tk.beldavio.ical.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

public class SettingsProvider extends ContentProvider {

    public static String getSettingsAuthority(Context context) {
        return context.getPackageName() + ".settingsprovider";
    }


    /**
     * Reads one typed setting by sending the key type as the selection, so the provider picks the
     * matching getter. If the key is absent, the type is unknown, or anything throws, including a
     * null cursor, defaultValue is returned. The cursor is closed on every path.
     */
    public static Object getSetting(Context context, String key, String keyType, Object defaultValue) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(buildSettingUri(context, key), null, keyType, null, null);
            if (cursor.moveToNext()) {
                switch (keyType) {
                    case "String":
                        return cursor.getString(0);
                    case "int":
                        return cursor.getInt(0);
                    case "float":
                        return cursor.getFloat(0);
                    case "boolean":
                        // Booleans arrive as 1 or 0, so any positive value means true.
                        return cursor.getInt(0) > 0;
                    case "long":
                        return cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
            // return default value
        } finally {
            closeQuietly(cursor);
        }
        return defaultValue;
    }

    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // Shut up
            }
        }
    }

    /**
     * Writes one typed setting through insert. value is cast to the type named by keyType, so an
     * object of another type throws ClassCastException here. An unknown type sends only the type
     * entry, which the provider ignores. Returns whatever insert returns, and this provider
     * returns the setting URI itself.
     */
    public static Uri putSetting(Context context, String key, String keyType, Object value) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", keyType);
        switch (keyType) {
            case "String":
                contentValues.put("value", (String) value);
                break;
            case "int":
                contentValues.put("value", (int) value);
                break;
            case "float":
                contentValues.put("value", (float) value);
                break;
            case "boolean":
                contentValues.put("value", (boolean) value);
                break;
            case "long":
                contentValues.put("value", (long) value);
                break;
            default:
                break;
        }
        return context.getContentResolver().insert(buildSettingUri(context, key), contentValues);
    }

    /**
     * This provider reports 1 deleted row whether or not the key existed.
     */
    public static int deleteSetting(Context context, String key) {
        return context.getContentResolver().delete(buildSettingUri(context, key), null, null);
    }

    /**
     * Appends the key as a path segment to the provider's content URI, so query, insert and delete
     * recover it with getLastPathSegment.
     */
    private static Uri buildSettingUri(Context context, String key) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + SettingsProvider.getSettingsAuthority(context)), key);
    }


    @Override
    public boolean onCreate() {
        // nothing to initialize
        return true;
    }

    /**
     * Returns zero rows for init or for a missing key and one row for an existing key; the getter
     * defaults are not reached for absent keys because contains is checked first.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Preferences preferences = BasePreferences.getInstance(getContext());

        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});

        if (TextUtils.equals(selection, "init")) {
            preferences.migrate(getContext());
        } else {
            String key = uri.getLastPathSegment();
            if (preferences.getPreferences().contains(key)) {
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                switch (selection) {
                    case "String":
                        rowBuilder.add(preferences.getPreferences().getString(key, null));
                        break;
                    case "int":
                        rowBuilder.add(preferences.getPreferences().getInt(key, 0));
                        break;
                    case "float":
                        rowBuilder.add(preferences.getPreferences().getFloat(key, 0));
                        break;
                    case "boolean":
                        rowBuilder.add(preferences.getPreferences().getBoolean(key, false) ? 1 : 0);
                        break;
                    case "long":
                        rowBuilder.add(preferences.getPreferences().getLong(key, 0));
                        break;
                    default:
                        break;
                }
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Stores the value under the URI's key with the editor method that matches the type entry. A
     * missing type entry makes the switch throw NullPointerException, and an unknown type stores
     * nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Preferences preferences = BasePreferences.getInstance(getContext());

        String type = contentValues.getAsString("type");
        String key = uri.getLastPathSegment();
        switch (type) {
            case "String":
                preferences.applyEditor(preferences.getPreferences().edit().putString(key, contentValues.getAsString("value")));
                break;
            case "int":
                preferences.applyEditor(preferences.getPreferences().edit().putInt(key, contentValues.getAsInteger("value")));
                break;
            case "float":
                preferences.applyEditor(preferences.getPreferences().edit().putFloat(key, contentValues.getAsFloat("value")));
                break;
            case "boolean":
                preferences.applyEditor(preferences.getPreferences().edit().putBoolean(key, contentValues.getAsBoolean("value")));
                break;
            case "long":
                preferences.applyEditor(preferences.getPreferences().edit().putLong(key, contentValues.getAsLong("value")));
                break;
            default:
                break;

        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        Preferences preferences = BasePreferences.getInstance(getContext());
        String key = uri.getLastPathSegment();
        preferences.applyEditor(preferences.getPreferences().edit().remove(key));
        return 1;
    }

    /**
     * Updates do nothing and report 0 rows; putSetting writes through insert instead.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
