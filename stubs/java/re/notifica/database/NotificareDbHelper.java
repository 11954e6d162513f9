// Stand-in for the SDK's database: the inbox table (keyed by notification id) and the passes table.
package re.notifica.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificareDbHelper extends SQLiteOpenHelper {
    // Only unread rows match, so marking an item read twice changes one row once.
    public static final String UPDATE_INBOX_WHERE_CLAUSE = "_id = ? AND status = 0";
    public static final String DELETE_WHERE_CLAUSE = "_id = ?";
    public static final String UPDATE_PASSES_WHERE_CLAUSE = "serial_number = ?";

    public NotificareDbHelper(Context context) {
        super(context, "notificare.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE inbox (_id TEXT PRIMARY KEY, item_id TEXT, notification_json TEXT NOT NULL,"
                + " status INTEGER NOT NULL DEFAULT 0, timestamp INTEGER)");
        db.execSQL("CREATE TABLE passes (_id INTEGER PRIMARY KEY AUTOINCREMENT, pass_json TEXT NOT NULL,"
                + " serial_number TEXT NOT NULL UNIQUE, voided INTEGER, relevance_date_timestamp INTEGER, max_distance REAL,"
                + " grouping_identifier TEXT, pass_type TEXT, expiration_date_timestamp INTEGER,"
                + " last_updated_timestamp INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER) * 1000))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
