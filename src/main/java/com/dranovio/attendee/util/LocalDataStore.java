/*
 * Keeps three Java-serialized collections in app-private files: a list of Coordinate values, and
 * maps of BeaconLocation and BeaconMessage keyed by string. Each save reads the stored object with
 * ObjectInputStream and writes a whole object back with MODE_PRIVATE, replacing the file. Each
 * load returns the stored object or null, and each delete removes the file so the next save starts
 * from nothing. appendCoordinate also broadcasts a backup action once the coordinate file reaches
 * 20000 bytes. formatNames, which builds table-qualified column lists, and the lazily made Jackson
 * JsonFactory stand apart from the files.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.BeaconLocation;
import com.dranovio.attendee.model.BeaconMessage;
import com.dranovio.attendee.model.Coordinate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public final class LocalDataStore {

    /**
     * Reassigned by each newInstance() call; nothing in this class reads it back.
     */
    private static LocalDataStore instance;

    private static String logTag = "IOUtil";

    /**
     * File names in the app's private files directory, shared by the save, load and delete methods
     * of each collection.
     */
    private static String coordinatesFile = "user_coordinates";
    private static String beaconsFile = "beacons";
    private static String beaconMessagesFile = "beacon_messages";



    private com.fasterxml.jackson.core.JsonFactory cache;

    public static LocalDataStore newInstance () {
        instance = new LocalDataStore();
        return instance;
    }

    /**
     * Joins columns with ", " and qualifies each with the table name unless the table is empty.
     * For example, table "s" with columns {"id","name"} gives "s.id, s.name", an empty table gives
     * "id, name", and null or no columns give "s.*". The table must be non-null whenever columns
     * are given, since equals is called on it.
     */
    public static String formatNames(String table, String[] columns) {
        String res;
        if( columns == null || columns.length == 0) {
            res = table + ".*";
        } else {
            StringBuilder sb = new StringBuilder();
            if(!table.equals("")){
                for (int i = 0; i < columns.length; i ++) {
                    sb.append(table).append('.').append(columns[i]);
                    if( i != columns.length - 1) {
                        sb.append(", ");
                    }
                }
                res = sb.toString();
            } else {
                for (int i = 0; i < columns.length; i ++) {
                    sb.append(columns[i]);
                    if( i != columns.length - 1) {
                        sb.append(", ");
                    }
                }
                res = sb.toString();
            }
        }
        return res;
    }

    /**
     * Rewrites the whole list on every call, so the cost grows with the number of stored
     * coordinates.
     */
    public static void appendCoordinate(Context context, Coordinate coordinate) {
        try {
            ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
            try {
                FileInputStream fis = context.openFileInput(coordinatesFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The unchecked cast assumes the file holds an ArrayList<Coordinate>; any
                    // other type throws ClassCastException, which none of the catches here handle.
                    coordinates = (ArrayList<Coordinate>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // No coordinates stored yet
            } catch (IOException e) {
                // Stored file is unreadable, the list starts again from empty
                e.printStackTrace();
            }

            // After an unreadable file, the write below discards the old contents and leaves only
            // this coordinate. A ClassNotFoundException instead skips to the outer catch and
            // nothing is written.
            coordinates.add(coordinate);
            FileOutputStream fos = context.openFileOutput(coordinatesFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(coordinates);
            Log.e(logTag, "^^^ File size "+fos.getChannel().size());
            // The broadcast goes through the application context and repeats on every append until
            // the file is removed, for example by deleteCoordinates().
            if(fos.getChannel().size() >= 20000){
                Intent intent = new Intent();
                intent.setAction("com.dranovio.attendee.BACKUP_USER_COORDINATES");
                AttendeeApp.getAppContext().sendBroadcast(intent);
            }
            oos.close();
            fos.close();
            Log.e(logTag, "^^^ Coordinates list: " + coordinates);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void saveBeaconMessages(Context context, HashMap<String, BeaconMessage> beaconMessageHashMap) {
        // beacons starts as the given map but is replaced by the map read from the file. The
        // stored map is then written back unchanged, and the argument reaches disk only when no
        // file exists.
        HashMap<String, BeaconMessage> beacons = beaconMessageHashMap;
        try {
            try {
                FileInputStream fis = context.openFileInput(beaconMessagesFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    beacons = (HashMap<String, BeaconMessage>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // No messages stored yet, the given ones are written
            }

            // Any IOException other than a missing file, or an unknown class, skips to the outer
            // catch and leaves the file as it was.
            FileOutputStream fos = context.openFileOutput(beaconMessagesFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(beacons);
            oos.close();
            fos.close();
            Log.e(logTag, "^^^ BeaconMessages list: " + beacons);

        } catch (IOException e) {
            e.printStackTrace();
        } catch ( ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds an unknown class, so callers must
     * check for null before using the list.
     */
    public static ArrayList<Coordinate> loadCoordinates(){
        ArrayList<Coordinate> coordinates = null;

        try {
            FileInputStream fis = AttendeeApp.getAppContext().openFileInput(coordinatesFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                coordinates = (ArrayList<Coordinate>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            // No coordinates stored yet
        } catch (IOException e) {
            e.printStackTrace();
            coordinates = null;
        } catch ( ClassNotFoundException e) {
            e.printStackTrace();
        }
        return coordinates;
    }

    /**
     * Works like saveBeaconMessages(): a stored map takes precedence over the argument, which is
     * written only when the file is absent.
     */
    public static void saveBeacons(Context context, HashMap<String, BeaconLocation> beaconsHashMap) {
        HashMap<String, BeaconLocation> beacons = beaconsHashMap;
        try {
            try {
                FileInputStream fis = context.openFileInput(beaconsFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    beacons = (HashMap<String, BeaconLocation>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } catch (FileNotFoundException e) {
                // No beacons stored yet, the given ones are written
            }

            FileOutputStream fos = context.openFileOutput(beaconsFile, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(beacons);
            oos.close();
            fos.close();
            Log.e(logTag, "^^^ Beacons list: " + beacons);

        } catch (IOException e) {
            e.printStackTrace();
        } catch ( ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, the next appendCoordinate() starts a new list and loadCoordinates() returns
     * null.
     */
    public static void deleteCoordinates(){
        AttendeeApp.getAppContext().deleteFile(coordinatesFile);
    }

    /**
     * Beyond the cases handled by loadCoordinates(), an IndexOutOfBoundsException or any other
     * exception also ends in a null result.
     */
    public static HashMap<String, BeaconMessage> loadBeaconMessages(){
        HashMap<String, BeaconMessage> beaconMessages = null;

        try {
            FileInputStream fis = AttendeeApp.getAppContext().openFileInput(beaconMessagesFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                beaconMessages = (HashMap<String, BeaconMessage>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            // No messages stored yet
        } catch (IOException e) {
            e.printStackTrace();
            beaconMessages = null;
        } catch ( IndexOutOfBoundsException e) {
            // Treated like a missing file
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return beaconMessages;
    }

    public static void deleteBeaconMessages(){
        AttendeeApp.getAppContext().deleteFile(beaconMessagesFile);
    }

    /**
     * Catches the same cases as loadBeaconMessages() except the general Exception, so any other
     * runtime error propagates to the caller.
     */
    public static HashMap<String, BeaconLocation> loadBeacons(){
        HashMap<String, BeaconLocation> beacons = null;

        try {
            FileInputStream fis = AttendeeApp.getAppContext().openFileInput(beaconsFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                beacons = (HashMap<String, BeaconLocation>) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            // No beacons stored yet
        } catch (IOException e) {
            e.printStackTrace();
            beacons = null;
        } catch ( IndexOutOfBoundsException e) {
            // Treated like a missing file
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return beacons;
    }

    public static void deleteBeacons(){
        AttendeeApp.getAppContext().deleteFile(beaconsFile);
    }

    /**
     * Created on first use and reused by later calls on the same instance.
     */
    public com.fasterxml.jackson.core.JsonFactory getCache() {
        if (cache == null) {
            cache = new com.fasterxml.jackson.core.JsonFactory();
        }
        return cache;
    }



    private HttpURLConnection connection = null;

}
