/*
 * Base for accessors that wrap another accessor: each of the five abstract calls is forwarded
 * unchanged, and subclasses override only what they alter. The operation builder methods are not
 * overridden, so by default they use ProviderAccessor's plain builders rather than the wrapped
 * accessor's.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class DelegatingProviderAccessor extends ProviderAccessor {
    /**
     * The wrapped accessor that receives every forwarded call.
     */
    private ProviderAccessor delegate;

    public DelegatingProviderAccessor(ProviderAccessor delegate) {
        this.delegate = delegate;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return delegate.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return delegate.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return delegate.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return delegate.delete(uri, selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
        return delegate.applyBatch(authority, operations);
    }
}
