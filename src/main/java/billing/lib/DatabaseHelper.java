/*
 * A single SQLiteOpenHelper for the whole process, over "mp_payments.db" at version 1. The
 * messages table is created when the file is first made. Opens and closes are counted under the
 * helper's lock.
 */
package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The process-wide store of payment messages. openDatabase and closeDatabase nest: the database
 * stays open until every open has been matched by a close.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private int openCount;
    private SQLiteDatabase database;

    private DatabaseHelper(Context context) {
        super(context, "mp_payments.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared helper from holding whichever context asked
            // first.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, app_id TEXT,"
                + " user_id TEXT, shortcode TEXT, keyword TEXT, pricecode TEXT, product TEXT, service_name TEXT,"
                + " billing_status INTEGER, optin_status INTEGER, optin_keyword TEXT, optin_mtpattern TEXT,"
                + " optin_mopattern TEXT, optin_shortcode TEXT, created_at INTEGER, updated_at INTEGER,"
                + " product_type INTEGER, credit_name TEXT, credit_amount TEXT, price_currency TEXT,"
                + " price_amount TEXT, confirm_pattern TEXT, failed_pattern TEXT, sku TEXT, request_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Example: two opens raise the count to 2, but only the first one opens the database.
        if (openCount++ == 0) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // The first of two closes only lowers the count to 1; the second closes the database. A
        // close at 0 does nothing.
        if (openCount > 0 && --openCount == 0) {
            database.close();
        }
    }
}
