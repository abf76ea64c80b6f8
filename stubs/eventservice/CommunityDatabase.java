package eventservice;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Builds the gzipped SQLite community database (tables attendee, rxd, rxo) from the stand-in's
 * attendees, with the tables created by the app's own schema (res/xml/connectmedatabase.xml) so
 * the columns match those the app copies them into. Needs an SQLite JDBC driver on the class path
 * (org.xerial:sqlite-jdbc); without one there is no database to serve.
 */
final class CommunityDatabase {

    private CommunityDatabase() {
    }

    static byte[] build(EventData data, File schemaFile) throws Exception {
        File file = File.createTempFile("CSAttendeeList", ".db");
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath())) {
            String schema = new String(Files.readAllBytes(schemaFile.toPath()), "UTF-8");
            Matcher create = Pattern.compile("<sqlstatement>\\s*(CREATE TABLE (attendee|rxd|rxo) \\(.*?)</sqlstatement>", Pattern.DOTALL).matcher(schema);
            try (Statement statement = db.createStatement()) {
                while (create.find()) {
                    statement.execute(create.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
                }
            }
            List<String> columns = columns(db, "attendee");
            for (JsonObject attendee : data.attendees()) {
                if (EventData.bool(attendee, "profileDisabledFlag")) {
                    continue;
                }
                JsonObject row = data.attendeeDetails(attendee);
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                for (String[] column : EventData.ATTENDEE_COLUMNS) {
                    JsonElement value = row.get(column[0]);
                    if (columns.contains(column[1]) && value != null && !value.isJsonNull()) {
                        names.add(column[1]);
                        values.add(value.getAsJsonPrimitive().isBoolean() ? (Object) (value.getAsBoolean() ? 1 : 0) : value.getAsString());
                    }
                }
                insert(db, "attendee", names, values);
                String token = attendee.get("token").getAsString();
                for (JsonElement demographic : EventData.array(attendee, "demographics")) {
                    JsonObject answer = demographic.getAsJsonObject();
                    for (JsonElement aId : EventData.array(answer, "aId")) {
                        insert(db, "rxd", list("filterId", "token", "qId", "aId"), list(answer.get("filterId").getAsString(), token, answer.get("qId").getAsString(), aId.getAsString()));
                    }
                }
                for (JsonElement category : EventData.array(attendee, "productInterests")) {
                    insert(db, "rxd", list("filterId", "token", "aId"), list(data.productInterestFilterId(), token, category.getAsString()));
                }
                for (JsonElement session : EventData.array(attendee, "sessions")) {
                    insert(db, "rxo", list("token", "opdId"), list(token, session.getAsString()));
                }
            }
        } catch (SQLException e) {
            System.err.println("eventservice: no community database (" + e + ")");
            return null;
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        file.delete();
        return gz.toByteArray();
    }

    private static List<String> columns(Connection db, String table) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement statement = db.createStatement(); ResultSet info = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (info.next()) {
                columns.add(info.getString("name"));
            }
        }
        return columns;
    }

    private static void insert(Connection db, String table, List<String> names, List<?> values) throws SQLException {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < values.size(); i++) {
                insert.setObject(i + 1, values.get(i));
            }
            insert.executeUpdate();
        }
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        List<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }
}
