/*
 * Wraps another accessor so that every URI it queries, writes or builds an operation for is first
 * narrowed to one calendar account by CalendarUris.buildFilterUri. The account name and type come
 * from an Account, two strings or an AndroidCalendar. All calls then go on to the wrapped
 * accessor. Batches are passed through unchanged, so their operations are scoped only when built
 * with this class's operation methods.
 */
package tk.beldavio.ical.tools.provider;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.CalendarUris;

public class CalendarScopedAccessor extends DelegatingProviderAccessor {

    private String accountType;
    private String accountName;

    public CalendarScopedAccessor(ProviderAccessor delegate, Account account) {
        super(delegate);
        accountName = account.name;
        accountType = account.type;
    }

    public CalendarScopedAccessor(ProviderAccessor delegate, String accountName,
            String accountType) {
        super(delegate);
        this.accountName = accountName;
        this.accountType = accountType;
    }

    public CalendarScopedAccessor(ProviderAccessor delegate,
            AndroidCalendar calendar) {
        super(delegate);
        this.accountName = calendar.getAccountName();
        this.accountType = calendar.getAccountType();
    }

    /**
     * Adds the account name and type filter stored by the constructor to the given URI.
     */
    public Uri scopeUri(Uri uri) {
     return CalendarUris.buildFilterUri(uri, accountName, accountType);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return super
                .query(scopeUri(uri), projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return super.insert(scopeUri(uri), values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return super.update(scopeUri(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(scopeUri(uri), selection, selectionArgs);
    }

    /**
     * Operations are not rewritten here; they carry a scoped URI only if insertOperation,
     * updateOperation or deleteOperation built them.
     */
    @Override
    public ContentProviderResult[] applyBatch(String authority,
            ArrayList<ContentProviderOperation> operations) {
        return super.applyBatch(authority, operations);
    }

    @Override
    public ContentProviderOperation.Builder deleteOperation(Uri uri) {
        return super.deleteOperation(scopeUri(uri));
    }

    @Override
    public ContentProviderOperation.Builder updateOperation(Uri uri) {
        return super.updateOperation(scopeUri(uri));
    }

    @Override
    public ContentProviderOperation.Builder insertOperation(Uri uri) {
        return super.insertOperation(scopeUri(uri));
    }

}
