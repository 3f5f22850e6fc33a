/*
 * Implements the accessor calls on top of a ContentProviderClient. The four single-row calls turn
 * RemoteException into RuntimeException. Batches are split into chunks of 250 by BatchUtils, and
 * any exception from a chunk, checked or not, propagates unchanged.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public class ClientProviderAccessor extends ProviderAccessor {
    private ContentProviderClient client;

    /**
     * Protected: instances come from ProviderAccessor.forClient.
     */
    protected ClientProviderAccessor(ContentProviderClient client) {
        this.client = client;
    }

    @Override
    public Cursor query(Uri uri, String []projection, String selection, String[] selectionArgs, String sortOrder){
        try {
            return client.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Uri insert (Uri url, ContentValues initialValues){
        try {
            return client.insert(url, initialValues);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
        try {
            return client.update(uri, values, selection, selectionArgs);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
     public int delete(Uri url, String where, String[] selectionArgs){
        try {
            return client.delete(url, where, selectionArgs);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The authority is ignored because the client is already bound to one provider.
     */
    private BatchUtils.BatchExecutor batchExecutor = new BatchUtils.BatchExecutor(){
        @Override
        public ContentProviderResult[] applyBatch(String s,
                ArrayList<ContentProviderOperation> arrayList) {
            try {
                return client.applyBatch(arrayList);
            } catch (Throwable t) {
                // T is fixed to RuntimeException, so checked exceptions such as RemoteException or
                // OperationApplicationException leave without a throws clause; the return is never
                // reached.
                throw this.<RuntimeException>rethrow(t);
            }
        }

        // Rethrows the original exception unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is unchecked and does nothing at runtime, so the original exception object
            // is what gets thrown.
            throw (T) thrown;
        }};

    @Override
    public ContentProviderResult[] applyBatch(String authority,
            ArrayList<ContentProviderOperation> operations) {
        return BatchUtils.applyInBatches(authority, operations, batchExecutor);
    }
}
