// Stand-in for the phone's contacts provider (the host example registers it for the Contacts
// authority): the Phone rows, display name and number, of contacts.txt beside it, for an app granted READ_CONTACTS.
package contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ContactsStandIn extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * The URI, projection, selection, arguments and sort order are ignored here, unlike the real
     * contacts provider, which filters and orders rows by them.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("READ_CONTACTS not granted");
        MatrixCursor c = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("contacts.txt"), "UTF-8"))) {
            int id = 0;
            for (String l; (l = br.readLine()) != null; ) {
                String[] p = l.split("\t");
                if (p.length > 1) c.addRow(new Object[]{++id, p[0], p[1]});
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return Phone.CONTENT_ITEM_TYPE; }
    /**
     * Writes change nothing here, unlike the real provider.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
