/*
 * A SQLite helper for a database at version 1 with one table of name and number text columns.
 * queryByNumber returns a deferred query: the database is read only when the result is subscribed
 * to, and again on each subscription.
 */
package com.welvelio.callshow.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.ContactEntry;
import g.c.ts;
import rx.Observable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/** The database of listed numbers, whose calls are hung up. */
@Singleton
public class GreenDaoHelper extends SQLiteOpenHelper {
    @Inject
    public GreenDaoHelper(Context context) {
        // A null factory means the default cursor; the version is 1 and onUpgrade does nothing.
        super(context, "callshow.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE contact_entry (name TEXT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ts queryByNumber(String number) {
        return new ts(Observable.fromCallable(() -> {
            List<ContactEntry> list = new ArrayList<>();
            // This is an exact string match, so 5550199 won't match +15550199; binding with ?
            // keeps the number out of the SQL text.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM contact_entry WHERE number = ?",
                    new String[]{number})) {
                while (cursor.moveToNext()) {
                    // SELECT * depends on the column order set in onCreate: name at 0, number at
                    // 1.
                    list.add(new ContactEntry(cursor.getString(0), cursor.getString(1)));
                }
            }
            return list;
        }));
    }
}
