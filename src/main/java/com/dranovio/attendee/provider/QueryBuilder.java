package com.dranovio.attendee.provider;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The table and WHERE clause of a simple provider URI. AppProvider's buildQuery sets the table and
 * the clause the URI names; the caller's selection is then ANDed to it, each clause in brackets,
 * and the arguments follow in the same order.
 */
final class QueryBuilder {

    static final String TAG = "QueryBuilder";

    String table;

    final StringBuilder selection = new StringBuilder();

    private final ArrayList<String> selectionArgs = new ArrayList<>();

    /**
     * An empty clause adds nothing, so a caller's null selection leaves the URI's own clause alone.
     */
    QueryBuilder addSelection(final String clause, final String... args) {
        if (TextUtils.isEmpty(clause)) {
            return this;
        }
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append('(').append(clause).append(')');
        if (args != null) {
            Collections.addAll(selectionArgs, args);
        }
        return this;
    }

    String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    void prepare() {
        if (table == null) {
            throw new IllegalStateException("No table for " + this);
        }
    }

    Cursor query(final SQLiteDatabase db, final String[] projection, final String orderBy) {
        prepare();
        return db.query(table, projection, selection.toString(), getSelectionArgs(), null, null, orderBy);
    }

    @Override
    public String toString() {
        return "QueryBuilder[table=" + table + ", selection=" + selection + ", selectionArgs=" + selectionArgs + "]";
    }
}
