/*
 * Serializable store that maps string keys to ConnectionEntry objects, and can be rebuilt from
 * JSON with Gson. Each entry has a key field, a label, an optional Link and two string lists,
 * connections and pendingConnections. Entries come from putEntry, addEntries (cursor rows) or
 * addEntryWithPoints. Lookups go either by map key or by comparing the entry's own key field.
 */
package com.dranovio.attendee.model;

import android.database.Cursor;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConnectionStore implements Serializable {

    /**
     * Only getEntries replaces a null map; every other method uses this field directly.
     */
    public Map<String, ConnectionEntry> entries;

    public ConnectionStore() {
        entries = new HashMap<>();
    }

    /**
     * Duplicates are dropped and the order follows the HashSet; for example, [a,b] and [b,c] give
     * a, b and c in any order. A null list throws NullPointerException from addAll.
     */
    public static <T> List<T> union(List<T> list1, List<T> list2) {
        Set<T> set = new HashSet<>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<>(set);
    }

    public final Map<String, ConnectionEntry> getEntries() {
        if (entries == null)
            entries = new HashMap<>();

        return entries;
    }

    /**
     * The key must already be in the map, or entries.get returns null and this throws
     * NullPointerException.
     */
    public final void updateEntry(String key,String displayName,Link link) {
        entries.get(key).label = displayName;
        entries.get(key).info = link;
    }

    /**
     * Replaces any entry already stored under key, together with its lists. The entry's key field
     * takes displayName and its label takes position.
     */
    public final void putEntry(String key, String displayName, String position) {
        entries.put(key, new ConnectionEntry(displayName, position));
    }

    /**
     * Creates and stores the entry for uid when it is not yet in the map.
     */
    public final void addEntryWithPoints(String uid, String name, String position, ArrayList<String> points) {
        // getOrCreateEntry returns the stored entry when there is one, so putting it back changes
        // nothing for an existing uid.
        entries.put(uid, getOrCreateEntry(uid,name, position));

        ArrayList<String> connections = getEntry(uid).getPendingConnections();

        // The pending list becomes a new ArrayList without duplicates, and its earlier order is
        // lost.
        connections = (ArrayList<String>) union(connections,points);

        getEntry(uid).pendingConnections = connections;
    }
    /**
     * Acts only when the entry's connections contain name: it removes name and uid from
     * connections and every element of points from pendingConnections. The entry leaves the map
     * once connections is empty; for example, [n] with name n becomes empty, so the entry is
     * removed. An unknown uid throws NullPointerException.
     */
    public final void removeEntryPoints(String uid, String name,ArrayList<String> points) {
        if(getEntry(uid).getConnections().contains(name)){
            getEntry(uid).getConnections().remove(name);

            getEntry(uid).getConnections().remove(uid);

            getEntry(uid).getPendingConnections().removeAll(points);

            if(getEntry(uid).getConnections().size()==0){
                entries.remove(uid);

            }

        }

    }
    /** The store saved as JSON text, or null for no text. */
    public static ConnectionStore fromJSONString(String json) {
        return json == null || json.isEmpty() ? null : new Gson().fromJson(json, ConnectionStore.class);
    }

    /** Puts an entry for each row of the cursor, from its uid, type and name columns. */
    public final void addEntries(Cursor cursor) {
        // The map key is uid, the entry's key field gets type and its label gets name; a repeated
        // uid replaces the earlier entry. The cursor is left open for the caller.
        if (cursor.moveToFirst()) {
            do {
                putEntry(cursor.getString(cursor.getColumnIndex("uid")), cursor.getString(cursor.getColumnIndex("type")),
                        cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
    }

    public final boolean containsEntry(String mapKey) {
        return entries.containsKey(mapKey);
    }

    /**
     * Compares against each entry's key field, not the map key.
     */
    public final boolean containsEntryWithName(String pointName) {
        boolean found = false;
        for (String key:entries.keySet()) {
            ConnectionEntry entry = entries.get(key);
            if (entry != null && entry.key.equals(pointName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * With several matching entries, the one returned depends on HashMap iteration order.
     */
    public final ConnectionEntry findEntryByName(final String pointName) {

        ConnectionEntry found;

        for (String key:entries.keySet()) {
            found = entries.get(key);
            if (found != null && found.key.equals(pointName))
                return found;
        }

        return null;
    }

    /**
     * Returns every match, or an empty list when there is none.
     */
    public final ArrayList<ConnectionEntry> findEntriesByName(final String pointName) {
        final ArrayList<ConnectionEntry> foundEntries = new ArrayList<>();

        for (Map.Entry<String,ConnectionEntry> entry:entries.entrySet()) {
            ConnectionEntry ce = entry.getValue();
            if (ce != null && ce.key.equals(pointName))
                foundEntries.add(ce);
        }

        return foundEntries;
    }
    /**
     * A newly created entry is not stored; the caller must put it into the map.
     */
    public final ConnectionEntry getOrCreateEntry(String mapKey, String name, String displayName) {
        ConnectionEntry entry = entries.get(mapKey);

        if(entry==null)
            entry = new ConnectionEntry(name,displayName);

        return entry;
    }

    public final ConnectionEntry getEntry(String mapKey) {
        return entries.get(mapKey);
    }

    public final class ConnectionEntry implements Serializable {

        public String key;

        public String label;

        public Link info;

        public ArrayList<String> connections;

        public ArrayList<String> pendingConnections;

        public ConnectionEntry(final String key, final String name) {
            final ArrayList<String> connections = new ArrayList<>();
            final ArrayList<String> pendingConnections = new ArrayList<>();

            this.key = key;
            this.label = name;
            this.connections = connections;
            this.pendingConnections = pendingConnections;
        }

        /**
         * Creates the list if missing and returns the stored list, so callers change the entry by
         * changing the returned list.
         */
        public final ArrayList<String> getConnections() {
            if (connections == null)
                connections = new ArrayList<>();

            return connections;
        }

        public final ArrayList<String> getPendingConnections() {
            if (pendingConnections == null)
                pendingConnections = new ArrayList<>();

            return pendingConnections;
        }

    }

    /**
     * The id must be present, or this throws NullPointerException. New empty lists are assigned
     * before removal, so lists returned earlier keep their contents.
     */
    public final void removeEntry(String pointId) {
        entries.get(pointId).pendingConnections = new ArrayList<>();
        entries.get(pointId).connections = new ArrayList<>();
        entries.remove(pointId);
    }
}
