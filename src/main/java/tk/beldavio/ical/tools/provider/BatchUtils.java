/*
 * Applies a list of content provider operations in chunks of at most 250 through a caller-supplied
 * executor and joins the chunk results in order. An empty or null list yields an empty array
 * without calling the executor.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;

public class BatchUtils {
    public static ContentProviderResult[] applyInBatches(String authority,
            ArrayList<ContentProviderOperation> operations,
            BatchExecutor executor) {
        ContentProviderResult[] result = null;
        if (operations == null || operations.isEmpty()) {
            result = new ContentProviderResult[0];
        } else {
            int count = operations.size();
            // Up to 250 operations go in one call, and the executor's array is returned as is.
            if (count <= 250) {
                result = executor.applyBatch(authority,
                        operations);
            } else {
                ArrayList<ContentProviderResult> resultList = new ArrayList<ContentProviderResult>(
                        count);
                ArrayList<ContentProviderOperation> tmpOps = new ArrayList<ContentProviderOperation>();
                // For example, 600 operations are sent as 250, 250 and 100; the last chunk is
                // flushed when i reaches count - 1. A null or empty result from a chunk adds
                // nothing to the combined array.
                for (int i = 0, l = count - 1; i < count; i++) {
                    tmpOps.add(operations.get(i));
                    if (tmpOps.size() == 250 || i == l) {
                        ContentProviderResult[] rr = executor.applyBatch(
                                authority, tmpOps);
                        if (rr != null && rr.length > 0) {
                            for (ContentProviderResult r : rr) {
                                resultList.add(r);
                            }
                        }
                        tmpOps = new ArrayList<ContentProviderOperation>();
                    }
                }
                result = resultList.toArray(new ContentProviderResult[resultList
                        .size()]);
            }
        }
        return result;
    }

    public interface BatchExecutor {
        ContentProviderResult[] applyBatch(String authority,
                ArrayList<ContentProviderOperation> operations);
    }
}
