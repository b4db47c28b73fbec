// Stand-in for the phone's shared storage: a provider under the external storage authority that
// answers the documents contract's URIs (trees, documents, children), whose document ids are paths
// of local files. Not a DocumentsProvider: Robolectric's resolver calls the query form that one refuses.
// Registered with Robolectric by register().
package `in`.sylaza.app.dev

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

class StorageProvider : ContentProvider() {
    private val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE)

    override fun onCreate() = true

    private fun file(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR else when (f.extension.lowercase()) {
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "amr" -> "audio/amr"
        "pdf" -> "application/pdf"
        else -> "application/octet-stream"
    }

    /** A document's row, or with a children URI (…/children) a row for each file in the folder. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection ?: columns).apply {
            val f = file(uri)
            val files = if (uri.lastPathSegment == "children") f.listFiles()?.sortedBy { it.name } ?: emptyList() else listOf(f)
            for (it in files) {
                val row = mapOf(Document.COLUMN_DOCUMENT_ID to it.path, Document.COLUMN_DISPLAY_NAME to it.name,
                    Document.COLUMN_MIME_TYPE to mime(it), Document.COLUMN_LAST_MODIFIED to it.lastModified(),
                    Document.COLUMN_SIZE to it.length())
                addRow(columnNames.map { c -> row[c] })
            }
        }

    override fun getType(uri: Uri) = mime(file(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"

        fun register() = Robolectric.setupContentProvider(StorageProvider::class.java, AUTHORITY)
    }
}
