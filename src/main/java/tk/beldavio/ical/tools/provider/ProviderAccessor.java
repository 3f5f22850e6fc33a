/*
 * Common interface for reading and writing a content provider, with two implementations chosen by
 * the factories: one over a ContentResolver and one over a ContentProviderClient. Subclasses may
 * override the operation builders to change the URIs of batched operations. applyBatchAndCount
 * reduces a batch's results to success, affected and error totals.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class ProviderAccessor {
    public abstract Cursor query(Uri uri, String []projection,
            String selection, String[] selectionArgs, String sortOrder);

    public abstract Uri insert(Uri uri, ContentValues values);

    public abstract int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    public abstract int delete(Uri uri, String selection, String[] selectionArgs);

    public abstract ContentProviderResult[] applyBatch(String authority,
            ArrayList<ContentProviderOperation> operations);

    public static ProviderAccessor forResolver(ContentResolver resolver) {
        return new ResolverProviderAccessor(resolver);
    }

    public static ProviderAccessor forClient(ContentProviderClient client) {
        return new ClientProviderAccessor(client);
    }

    /**
     * Overridable so that wrapping accessors can rewrite the URI before the operation is built.
     */
    public ContentProviderOperation.Builder deleteOperation(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    public ContentProviderOperation.Builder updateOperation(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public ContentProviderOperation.Builder insertOperation(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    /**
     * Returns {successful, affected, errors}. A result with a null count is an insert, a success
     * when it has a URI. A result with a count adds that count to affected, and it is a success
     * only when the count is above 0. For example, results [uri, count 3, count 0] give successful
     * 2, affected 4, errors 1.
     */
    public int[] applyBatchAndCount(String authority,
            ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] result = applyBatch(authority, operations);
        int successful = 0;
        int affected = 0;
        int errors = 0;

        for (ContentProviderResult r : result) {
            if (r.count == null) {
                if (r.uri != null) {
                    affected++;
                    successful++;
                } else {
                    affected++;
                    errors++;
                }
            } else {
                affected += r.count;
                if (r.count > 0) {
                    successful++;
                } else {
                    errors++;
                }
            }
        }

        return new int[] { successful, affected, errors };
    }
}
