/*
 * Adds and removes reminder events in the system calendar through the CalendarContract provider.
 * insertEvent first looks for any calendar, creates a local one named einvoice when none exists,
 * then inserts a one-hour event whose description holds the caller's key plus an alert reminder at
 * its start; deleteCalendarEvent later removes events by matching that description. The calendar
 * read and write permissions are needed, since each call goes straight to the content resolver.
 */
package com.galnovex.einvoice.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * 系统日历提醒
 * 事件的标题为提醒内容,描述为提醒的key,按key删除
 */

public class CalendarUtils {

    private static final String CALENDAR_NAME = "einvoice";
    private static final String CALENDAR_ACCOUNT_NAME = "einvoice";
    private static final String CALENDAR_DISPLAY_NAME = "电子发票";

    // 第一个日历账户的id,没有时返回-1
    public static int checkCalendarAccount(Context context) {
        // Takes the first row the provider returns, which may be any calendar on the device, not
        // necessarily the one this class creates.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return -1;
        } finally {
            // Closed in finally so both return paths release the cursor.
            cursor.close();
        }
    }

    // 添加本地日历账户,返回其id,失败时返回-1
    public static long addCalendarAccount(Context context) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, CALENDAR_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_ACCOUNT_NAME);
        // A local account type keeps the calendar on the device with no sync account behind it.
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_DISPLAY_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDAR_ACCOUNT_NAME);
        // 本地账户只能以同步适配器的身份添加
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri result = context.getContentResolver().insert(uri, values);
        // parseId reads the trailing number of the returned row uri as the new calendar id.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * 在startMillis插入一个一小时的事件并在开始时提醒,返回事件id,失败时返回-1
     */
    public static int insertEvent(Context context, long startMillis, String content, String key) {
        int calendarId = checkCalendarAccount(context);
        if (calendarId == -1) {
            // Narrowed to int for the event column; a -1 from a failed insert is still -1 after
            // the cast.
            calendarId = (int) addCalendarAccount(context);
            if (calendarId == -1) {
                return -1;
            }
        }
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, content);
        event.put(CalendarContract.Events.DESCRIPTION, key);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        // One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, with the L so the sum is computed
        // as long.
        event.put(CalendarContract.Events.DTEND, startMillis + 60 * 60 * 1000L);
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return -1;
        }
        long eventId = ContentUris.parseId(eventUri);

        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // Zero minutes means the alert fires exactly at the event start.
        reminder.put(CalendarContract.Reminders.MINUTES, 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
        return (int) eventId;
    }

    // 删除key对应的事件,返回删除的个数
    public static int deleteCalendarEvent(Context context, String key) {
        // Matches the description exactly, so every event carrying that key is removed, including
        // duplicates from repeated inserts; 0 means none matched.
        return context.getContentResolver().delete(CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.DESCRIPTION + "=?", new String[]{key});
    }
}
