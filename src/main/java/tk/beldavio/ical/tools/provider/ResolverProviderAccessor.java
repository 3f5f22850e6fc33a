/*
 * Implements the accessor calls directly on a ContentResolver, passing the authority through for
 * batches. Batches are split into chunks of 250 by BatchUtils. Exceptions from a batch chunk,
 * including checked ones, propagate unchanged.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class ResolverProviderAccessor extends ProviderAccessor {
    private ContentResolver resolver;

    /**
     * Protected: instances come from ProviderAccessor.forResolver.
     */
    protected ResolverProviderAccessor(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Cursor query(Uri uri, String []projection, String selection, String[] selectionArgs, String sortOrder){
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert (Uri url, ContentValues initialValues){
        return resolver.insert(url, initialValues);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        return resolver.update(uri, values, selection, selectionArgs);
    }

    @Override
     public int delete(Uri url, String where, String[] selectionArgs){
        return resolver.delete(url, where, selectionArgs);
    }

    private BatchUtils.BatchExecutor batchExecutor = new BatchUtils.BatchExecutor(){
        @Override
        public ContentProviderResult[] applyBatch(String s,
                ArrayList<ContentProviderOperation> arrayList) {
            try {
                // Unlike the client variant, the resolver needs the authority to find the
                // provider.
                return resolver.applyBatch(s, arrayList);
            } catch (Throwable t) {
                // Fixing T to RuntimeException lets checked exceptions such as RemoteException or
                // OperationApplicationException escape unwrapped through a method that declares
                // none.
                throw this.<RuntimeException>rethrow(t);
            }
        }

        // Rethrows the original exception unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }};

    @Override
    public ContentProviderResult[] applyBatch(String authority,
            ArrayList<ContentProviderOperation> operations) {
        // Each chunk of at most 250 operations is applied by its own resolver call.
        return BatchUtils.applyInBatches(authority, operations, batchExecutor);
    }
}
