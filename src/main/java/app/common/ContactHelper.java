/*
 * Reads the phone-number rows of the contacts provider into ContactEntry lists, either all of them
 * or only the starred ones, and deletes the newest call-log row. Both list queries share
 * queryPhones, which reads the name and the number by column position. The projection order must
 * therefore match the constructor order.
 */
package app.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

public class ContactHelper {
    public static List<ContactEntry> getContacts(Context context) {
        return queryPhones(context, null);
    }

    public static List<ContactEntry> getFavoriteContacts(Context context) {
        return queryPhones(context, Phone.STARRED + " = 1");
    }

    private static List<ContactEntry> queryPhones(Context context, String selection) {
        List<ContactEntry> list = new ArrayList<>();
        // try-with-resources closes the cursor even if reading throws; a null cursor skips the
        // loop, so the result is an empty list.
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, selection, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                list.add(new ContactEntry(cursor.getString(0), cursor.getString(1)));
            }
        }
        return list;
    }

    public static void removeLastCallLog(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Sorting by date descending puts the newest call first: with rows dated 100 and 200, the
        // 200 row is the one deleted.
        try (Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID},
                null, null, CallLog.Calls.DATE + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                // Deleting by the _id just read removes that single row; an empty log deletes
                // nothing.
                resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{cursor.getString(0)});
            }
        }
    }
}
