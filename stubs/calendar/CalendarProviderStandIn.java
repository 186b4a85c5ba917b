// Stands in for the device's calendar provider (authority CalendarContract.AUTHORITY): a ContentProvider over
// an in-memory SQLite store serving CalendarContract.Calendars, Events and Reminders as utils.CalendarUtils
// uses them. As on a device, only a sync adapter may add a calendar, an event needs its calendar, start and
// time zone, and deleting events (of a local calendar) removes them and their reminders at once. Runs and
// tests register it as the device's calendar provider; the app's manifest does not name it.
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProviderStandIn extends ContentProvider {

    private static final String[] TABLES = {"Calendars", "Events", "Reminders"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes: 2 * table for the whole table, 2 * table + 1 for one row.
        String[] paths = {"calendars", "events", "reminders"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i], 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, paths[i] + "/#", 2 * i + 1);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The helper gets no file name, so the store lives in memory and starts empty each time
        // the provider is created, while the device's calendar provider keeps its data across
        // runs.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE Calendars (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Calendars.NAME + " TEXT, " + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.VISIBLE + " INTEGER, "
                        + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                        + Calendars.SYNC_EVENTS + " INTEGER, " + Calendars.CALENDAR_TIME_ZONE + " TEXT, "
                        + Calendars.OWNER_ACCOUNT + " TEXT)");
                // Events holds only these columns, so a projection or values naming another
                // contract column, such as Events.DELETED or a calendar column the device's
                // provider serves with event rows, fail here with an SQL error.
                d.execSQL("CREATE TABLE Events (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
                        + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.HAS_ALARM + " INTEGER, "
                        + Events.EVENT_TIMEZONE + " TEXT)");
                d.execSQL("CREATE TABLE Reminders (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return code;
    }

    /** The selection, narrowed to the row when the uri names one. */
    private static String where(Uri uri, int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        String row = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return selection == null ? row : "(" + selection + ") AND " + row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return db.query(TABLES[code / 2], projection, where(uri, code, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code == 0 && !"true".equals(uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER))) {
            throw new UnsupportedOperationException("Only sync adapters may add a calendar");
        }
        if (code == 2) {
            // Only these three are checked; the device's provider also requires DTEND for a
            // one-off event, or DURATION for a recurring one.
            for (String required : new String[]{Events.CALENDAR_ID, Events.DTSTART, Events.EVENT_TIMEZONE}) {
                if (!values.containsKey(required)) {
                    throw new IllegalArgumentException(required + " is required");
                }
            }
        }
        long id = db.insertOrThrow(TABLES[code / 2], null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        String where = where(uri, code, selection);
        if (code / 2 == 1) {
            db.delete("Reminders", Reminders.EVENT_ID + " IN (SELECT " + BaseColumns._ID + " FROM Events"
                    + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
        }
        return db.delete(TABLES[code / 2], where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return db.update(TABLES[code / 2], values, where(uri, code, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
