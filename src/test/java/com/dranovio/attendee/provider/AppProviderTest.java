/*
 * Exercises AppProvider through a ContentResolver the way the sync code and the screens use it: a
 * batched sync insert and update, uid URIs that combine their uid with the caller's selection, the
 * cart total, the conflict list, token lookups of scores, and a refused update on a join URI. A
 * final test opens a version 11 database file with CsDatabaseHelper and checks that the upgrade
 * keeps existing rows while adding missing columns and tables. The @Before method registers the
 * provider again for each test, so rows from one test are not seen by the others.
 */
package com.dranovio.attendee.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dranovio.attendee.provider.AttendeeContract.AttendeeScoreContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionXSessionRelationContract;
import com.dranovio.db.CsDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The provider on the schema of res/xml/connectmedatabase.xml, driven the way the sync code and
 * the screens call it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(AppProvider.class, "com.dranovio.csattendee.e685a");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds a session row; every session gets the rate 10.5, which is the amount the cart total
     * adds up.
     */
    private static ContentValues session(String uid, int mine, int inCart) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("name", "Session " + uid);
        values.put("mine", mine);
        values.put("inCart", inCart);
        values.put("rate", 10.5);
        return values;
    }

    /**
     * Counts the rows a URI returns; with no arguments the varargs array is empty, as a selection
     * without placeholders needs.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor cursor = resolver.query(uri, SessionContract.PROJECTION, selection, args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void sessionSyncBatchThenCartAndDeleteThroughUidUris() throws Exception {
        // The operations run in list order, so both inserts happen before the update looks up s2
        // by its uid.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(SessionContract.CONTENT_URI))
                .withValues(session("s1", 0, 0)).build());
        batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(SessionContract.CONTENT_URI))
                .withValues(session("s2", 0, 0)).build());
        ContentValues toCart = new ContentValues();
        // The stored Boolean true becomes the integer 1 in SQLite, which is why the later
        // selections match inCart against "1".
        toCart.put("inCart", true);
        batch.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(SessionContract.buildUidUri("s2")))
                .withValues(toCart).build());
        resolver.applyBatch("com.dranovio.csattendee.e685a", batch);

        // buildChangesMap reads through the resolver and puts a list of per-row maps under the
        // "changes" key; here the test expects only s2, the session that was put in the cart.
        HashMap<String, Object> changes = SessionContract.buildChangesMap(resolver);
        List<?> list = (List<?>) changes.get("changes");
        assertEquals(1, list.size());
        assertEquals("s2", ((Map<?, ?>) list.get(0)).get("uid"));

        // The caller's selection is ANDed to the uid of the URI, its arguments after the uid.
        assertEquals(1, count(SessionContract.buildUidUri("s2"), "inCart=?", "1"));
        // s1 still has inCart 0, so the uid and the added selection together match nothing.
        assertEquals(0, count(SessionContract.buildUidUri("s1"), "inCart=?", "1"));

        // The cart URI returns a "total" column; s2 is the only session in the cart, so the total
        // is its rate of 10.5.
        Cursor total = resolver.query(SessionContract.buildCartUri(), null, "inCart=?", new String[]{"1"}, null);
        assertTrue(total.moveToFirst());
        assertEquals(10.5, total.getDouble(total.getColumnIndex("total")), 0.001);
        total.close();

        // Deleting through a uid URI removes that one row and reports a count of 1, leaving only
        // s2.
        assertEquals(1, resolver.delete(SessionContract.buildUidUri("s1"), null, null));
        assertEquals(1, count(SessionContract.CONTENT_URI, null));
    }

    @Test
    public void conflictListHoldsRelatedSessionsOfMySchedule() {
        // These inserts carry no sync adapter flag, as a screen's own writes would not.
        resolver.insert(SessionContract.CONTENT_URI, session("mine", 1, 0));
        resolver.insert(SessionContract.CONTENT_URI, session("other", 0, 0));
        ContentValues relation = new ContentValues();
        // Two relations are stored: one from a session with mine set to 1 and one from a session
        // with mine set to 0.
        relation.put("session1_uid", "mine");
        relation.put("session2_uid", "clash");
        relation.put("relationship_code", "C");
        resolver.insert(SessionXSessionRelationContract.CONTENT_URI, relation);
        relation.put("session1_uid", "other");
        relation.put("session2_uid", "ignored");
        resolver.insert(SessionXSessionRelationContract.CONTENT_URI, relation);

        // Only the relation whose session1_uid belongs to a session with mine set to 1 comes back;
        // "clash" has no session row of its own and is still returned.
        Cursor cursor = resolver.query(SessionXSessionRelationContract.buildSessionUri(), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("clash", cursor.getString(cursor.getColumnIndex("session2_uid")));
        cursor.close();
    }

    @Test
    public void scoresBulkInsertIsReadByToken() {
        ContentValues score = new ContentValues();
        score.put("attendeeToken", "t1");
        score.put("demographicScore", 3.0);
        resolver.bulkInsert(AttendeeScoreContract.CONTENT_URI, new ContentValues[]{score});

        // The token URI finds the row by attendeeToken; sessionScore was never set and reads as
        // 0.0.
        Cursor cursor = resolver.query(AttendeeScoreContract.buildTokenUri("t1"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(3.0, cursor.getDouble(cursor.getColumnIndex("demographicScore")), 0.001);
        assertEquals(0.0, cursor.getDouble(cursor.getColumnIndex("sessionScore")), 0.001);
        cursor.close();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void updateOfAJoinOnlyUriIsRefused() {
        // This list URI reads a join, and the provider throws UnsupportedOperationException
        // instead of updating it.
        resolver.update(AttendeeContract.AttendeeDataContract.buildListUri(), new ContentValues(), null, null);
    }

    @Test
    public void upgradeAddsMissingColumnsAndTables() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("upgrade.db");
        // mkdirs creates the database directory, which may not exist yet under Robolectric.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 11 file has only _id and uid in session and has no other tables.
        old.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY, uid TEXT)");
        old.execSQL("INSERT INTO session (uid) VALUES ('kept')");
        old.setVersion(11);
        old.close();

        // The helper gets the database name and two directory paths, each ending in a slash;
        // opening it writable runs the upgrade from version 11.
        CsDatabaseHelper helper = new CsDatabaseHelper(app, "upgrade.db", file.getParent() + "/", file.getParent() + "/");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Selecting inCart fails if the upgrade did not add that column, and reading back "kept"
        // shows the existing row was preserved.
        Cursor cursor = db.rawQuery("SELECT uid, inCart FROM session", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("kept", cursor.getString(0));
        cursor.close();
        // sqlite_master lists one table named speaker_note, which the upgrade created.
        cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='speaker_note'", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        helper.close();
    }
}
