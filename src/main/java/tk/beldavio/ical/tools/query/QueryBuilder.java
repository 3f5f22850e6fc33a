/*
 * Collects the parts of a content-provider request through chained calls: a target URI, a WHERE
 * clause with positional ? placeholders and their argument strings, a projection, a sort order and
 * ContentValues. build() copies these into a Request. All condition methods go through
 * appendCondition, which appends an operator prefix, the column, and either IS NULL or = ?. The
 * order of calls therefore fixes both the clause text and the argument order. A Request passes its
 * pieces to a ProviderAccessor to query, delete, update or insert, or turns them into
 * ContentProviderOperation builders for batched work.
 */
package tk.beldavio.ical.tools.query;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.tools.CalendarUris;
import tk.beldavio.ical.tools.provider.ProviderAccessor;

public class QueryBuilder {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.tools.query.QueryBuilder");

    private Uri uri;
    /**
     * The WHERE text. It stays empty until a condition is added, and build() does not clear it, so
     * one builder keeps adding to the same clause across repeated builds.
     */
    private StringBuilder selection = new StringBuilder();
    private String sortOrder;
    /**
     * Holds one string for each = ? placeholder, in the order the placeholders appear in
     * selection. IS NULL conditions add no entry.
     */
    private List<String> selectionArgs = new LinkedList<>();
    private String[] projection;
    /**
     * Stays null until putValue creates it or setValues assigns it.
     */
    private ContentValues values;

    public QueryBuilder() {
    }

    public QueryBuilder(Uri uri) {
        this.uri = uri;
    }

    /**
     * Targets a single row by appending the id to the given URI through CalendarUris.appendId.
     */
    public QueryBuilder(Uri uri, long id) {
        this.uri = CalendarUris.appendId(uri, id);
    }

    public QueryBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Adds no joining operator, so this call should start the clause. Use andWhere, orWhere or
     * whereAlso for every later condition.
     */
    public QueryBuilder where(String attribute, Object value) {
        appendCondition(attribute, "", value);
        return this;
    }

    public QueryBuilder whereAlso(String attribute, Object value) {
        // Picks the operator from the current clause: when the clause is empty it acts as where,
        // otherwise as andWhere. For example, whereAlso("a", 1).whereAlso("b", 2) yields "a = ?
        // AND b = ?" with arguments ["1", "2"].
        return selection.length() > 0 ? andWhere(attribute, value) : where(attribute, value);
    }

    public QueryBuilder setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        return this;
    }

    public QueryBuilder andWhere(String attribute, Object value) {
        appendCondition(attribute, " AND ", value);
        return this;
    }

    public QueryBuilder setProjection(String... projection) {
        this.projection = projection;
        return this;
    }

    public QueryBuilder withProjection(String... projection) {
        return setProjection(projection);
    }

    // Opens a parenthesised group; close it with closeGroup()
    public QueryBuilder andWhereGroup(String attribute, Object value) {
        // The parenthesis stays open until closeGroup. For example, where("x",
        // 1).andWhereGroup("y", 2).orWhere("z", 3).closeGroup() yields "x = ? AND ( y = ? OR z =
        // ?)".
        appendCondition(attribute, " AND ( ", value);
        return this;
    }

    public QueryBuilder orWhere(String attribute, Object value) {
        appendCondition(attribute, " OR ", value);
        return this;
    }

    public QueryBuilder closeGroup() {
        // Only appends the closing parenthesis and does not check that a group was opened, so each
        // call must pair with andWhereGroup.
        selection.append(")");
        return this;
    }

    public QueryBuilder putValue(String key, String value) {
        // Creates the ContentValues on first use. After setValues, later puts go into the object
        // that was supplied.
        if (values == null)
            values = new ContentValues();

        values.put(key, value);

        return this;
    }

    public QueryBuilder putValue(String key, long value) {
        if (values == null)
            values = new ContentValues();

        values.put(key, value);

        return this;
    }

    /**
     * Replaces any values gathered so far by putValue.
     */
    public QueryBuilder setValues(ContentValues values) {
        this.values = values;
        return this;
    }

    private void appendCondition(String attribute, String operator, Object value) {
        selection.append(operator);
        selection.append(attribute);
        // A null value becomes IS NULL and adds no argument, because an SQL = comparison never
        // matches NULL.
        if (value == null) {
            selection.append(" IS NULL");
            return;
        }
        selection.append(" = ?");

        // Values that are not strings are stored through toString(), so the long 42 becomes the
        // argument "42".
        if (value instanceof String) {
            selectionArgs.add((String) value);
        } else if (value != null) {
            selectionArgs.add(value.toString());
        } else {
            selectionArgs.add(null);
        }
    }

    /**
     * Copies the current state into a new Request. Selection becomes an empty string, never null,
     * when no condition was added, and the argument list becomes an array in placeholder order.
     */
    public Request build() {
        Request request = new Request();
        request.uri = uri;
        request.projection = projection;
        request.selection = selection.toString();
        request.selectionArgs = selectionArgs.toArray(new String[selectionArgs.size()]);
        request.sortOrder = sortOrder;
        request.values = values;

        // Logs only the clause with its placeholders, not the argument values.
        LOG.debug("Query selection: {}", selection);

        return request;
    }

    /**
     * Shortcut that builds a Request and runs it in one step, like query below.
     */
    public int delete(ProviderAccessor accessor) {
        return build().delete(accessor);
    }

    public Cursor query(ProviderAccessor connection) {
        return build().query(connection);
    }

    /**
     * As an inner class, each Request keeps a reference to the builder that created it. Its fields
     * are set only by build().
     */
    public class Request {
        private Uri uri;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;
        private String[] projection;
        private ContentValues values;

        public Cursor query(ProviderAccessor accessor) {
            return accessor.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        public int delete(ProviderAccessor accessor) {
            return accessor.delete(uri, selection, selectionArgs);
        }

        public int update(ProviderAccessor accessor) {
            return accessor.update(uri, values, selection, selectionArgs);
        }

        /**
         * Uses only the URI and the values; any selection is ignored for an insert.
         */
        public Uri insert(ProviderAccessor accessor) {
            return accessor.insert(uri, values);
        }

        public ContentProviderOperation.Builder deleteBuilder(ProviderAccessor accessor) {
            ContentProviderOperation.Builder builder;

            // With an accessor, the operation builder comes from that accessor; otherwise it comes
            // straight from ContentProviderOperation for the bare URI.
            if (accessor != null) {
                builder = accessor.deleteOperation(uri);
            } else {
                builder = ContentProviderOperation.newDelete(uri);
            }

            // build() always sets selection to a string, which may be empty, so this check passes
            // for every Request built through the builder.
            if (selection != null) {
                builder.withSelection(selection, selectionArgs);
            }

            return builder;
        }

        /**
         * Passes a null accessor so that deleteBuilder falls back to
         * ContentProviderOperation.newDelete.
         */
        public ContentProviderOperation deleteOperation() {
            return buildDelete(null);
        }

        public ContentProviderOperation buildDelete(ProviderAccessor accessor) {
            return deleteBuilder(accessor).build();
        }

        public ContentProviderOperation.Builder updateBuilder(ProviderAccessor accessor) {
            ContentProviderOperation.Builder builder;

            if (accessor != null) {
                builder = accessor.updateOperation(uri);
            } else {
                builder = ContentProviderOperation.newUpdate(uri);
            }

            if (selection != null) {
                builder.withSelection(selection, selectionArgs);
            }

            // Values are attached only when some were set; otherwise the update builder is
            // returned without them.
            if (values != null) {
                builder.withValues(values);
            }

            return builder;
        }

        public ContentProviderOperation.Builder insertBuilder(ProviderAccessor accessor) {
            ContentProviderOperation.Builder builder;

            if (accessor != null) {
                builder = accessor.insertOperation(uri);
            } else {
                builder = ContentProviderOperation.newInsert(uri);
            }

            if (values != null) {
                builder.withValues(values);
            }

            return builder;
        }

        public ContentProviderOperation buildInsert(ProviderAccessor accessor) {
            return insertBuilder(accessor).build();
        }

        /**
         * Passes a null accessor so that updateBuilder falls back to
         * ContentProviderOperation.newUpdate.
         */
        public ContentProviderOperation updateOperation() {
            return buildUpdate(null);
        }

        public ContentProviderOperation buildUpdate(ProviderAccessor accessor) {
            return updateBuilder(accessor).build();
        }
    }
}
