// Stand-in for the phone's call log: a content provider for the call log's authority, keeping
// its rows in SQLite. Registered with Robolectric by register().
package `in`.sylaza.app.dev

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import org.robolectric.Robolectric

class CallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER, " +
            "date INTEGER, duration INTEGER, subscription_id TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("calls", projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values).toString())

    override fun getType(uri: Uri) = null
    /**
     * Here updates and deletes change nothing and return 0, unlike the system call log, which
     * applies them to matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        fun register() = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }
}
