/*
 * Drives plugin actions through CordovaHost.exec, which runs the plugin on a Robolectric device
 * the way the Cordova bridge would, and checks the text returned: the success or error line, then
 * a line for each started Intent and for the latest toast. Files the plugin writes are read back
 * from the public Downloads folder. Some tests rely on state left by an earlier exec in the same
 * test, such as an installed package or the value stored by GO.
 */
package crossword;

import static host.CordovaHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// every plugin action through the PluginManager of the Cordova host, as the bridge calls it
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    static String xwa(String arg) throws Exception {
        String s = exec("CrosswordPlugin", "xwa", arg, null);
        // Only the first 600 chars are printed, to keep the log short.
        System.out.println("xwa " + arg + " -> " + s.substring(0, Math.min(s.length(), 600)));
        return s;
    }

    static File download(String fn) {
        // The Downloads folder CordovaHost creates before each call.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fn);
    }

    @Test
    public void crossword() throws Exception {
        // xwb takes language, size, generator number and a PDF flag: 0 returns the page, 1 writes
        // 1.pdf and starts an Intent to view it.
        String s = exec("CrosswordPlugin", "xwb", "IT,12,7,0", null);
        assertTrue(s, s.startsWith("success: <html>") && s.contains("Italiano") && s.contains("numero generatore: 7"));
        s = exec("CrosswordPlugin", "xwb", "EN,10,3,1", null);
        assertTrue(s, s.startsWith("success: PDF created!") && s.contains("application/pdf"));
        assertTrue(new String(Files.readAllBytes(download("1.pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));
        // A negative size is rejected; split("intent") keeps just the result line.
        assertEquals("error: Expected two integer arguments.\n", exec("CrosswordPlugin", "xwb", "IT,-1,7,0", null).split("intent")[0]);
    }

    @Test
    public void getpos() throws Exception {
        String s = exec("CrosswordPlugin", "xwb", "GETPOS,45.4642,9.19,0", null);
        assertTrue(s, s.contains("Piazza del Duomo, 20122 Milano") && s.contains("elevation: <b>122.00</b>") && s.contains("sunrise/sunset"));
        // A place name with an empty second field is answered with its coordinates.
        assertTrue(exec("CrosswordPlugin", "xwb", "GETPOS,milano,,0", null).contains("45.4642,9.1900"));
        assertTrue(exec("CrosswordPlugin", "xwb", "GETPOS,nowhereville,,0", null).startsWith("success: nowhereville not found"));
    }

    @Test
    public void sudokuDictTvSerie() throws Exception {
        assertTrue(xwa("SUDOKU,7,0").contains("<input value='6' />"));
        assertTrue(xwa("SUDOKU,7,1").contains("application/pdf"));
        String s = xwa("DICT,IT,casa");
        assertTrue(s, s.contains("<td>Spagnolo</td><td>") && s.contains("house<br>") && s.contains("Haus<br>") && s.contains("maison<br>"));
        assertTrue(xwa("TV,101").contains("sciopero dei treni"));
        assertTrue(xwa("SERIEA").contains("INTER"));
        assertTrue(xwa("SERIEB").contains("PALERMO"));
        assertTrue(xwa("TW,#print").contains("sprint"));
    }

    @Test
    public void calendarContacts() throws Exception {
        String s = xwa("CONTACTS,0");
        // Contacts come from ContactsStandIn and the line number CordovaHost sets; one stored
        // contact is left out of the three listed.
        assertTrue(s, s.contains("3 contacts of +39 333 000 0000") && s.contains("value='+393331234567'> mario rossi") && !s.contains("anna neri"));
        // Angle brackets in a contact's label come out escaped for HTML.
        assertTrue(s, s.contains("> luca verdi &lt;ufficio&gt; +390255501234<br>"));
        assertTrue(xwa("CONTACTS,1").contains("application/pdf"));
        assertTrue(xwa("CAL").contains("1.pdf application/pdf"));
    }

    @Test
    public void intents() throws Exception {
        // Everything after the number, commas included, becomes sms_body; an empty body still
        // gives the extra.
        assertTrue(xwa("SMS,5551234,ciao, a presto").contains("\nintent: android.intent.action.VIEW sms:5551234 sms_body=ciao, a presto\n"));
        assertTrue(xwa("SMS,5551234,").contains("\nintent: android.intent.action.VIEW sms:5551234 sms_body=\n"));
        String s = xwa("WHATSAPP,5551234,ciao");
        // Without the messenger package the plugin opens its store page and shows a toast.
        assertTrue(s, s.contains("market://details?id=com.whatsapp") && s.contains("toast: WhatsApp not installed"));
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        // With the package installed the text is percent-encoded into the send link: space %20, &
        // %26, comma %2C, # %23.
        assertTrue(xwa("WHATSAPP,5551234,pane & vino, #cena").contains("\nintent: android.intent.action.VIEW whatsapp://send?text=pane%20%26%20vino%2C%20%23cena&phone=5551234\n"));
        assertTrue(xwa("GOOGLE").contains("market://details?id=com.crossword.it"));
        assertTrue(xwa("GO,abc=1,d=2").startsWith("success: \n"));
        // ONLOAD returns what the earlier GO call stored.
        assertTrue(xwa("ONLOAD").startsWith("success: abc=1,d=2"));
    }

    @Test
    public void scan() throws Exception {
        // No scanned text means no scanner app, so the store page and a toast come back.
        String s = xwa("BC");
        assertTrue(s, s.contains("market://details?id=com.google.zxing.client.android") && s.contains("toast: Barcode Scanner not installed"));
        s = exec("CrosswordPlugin", "xwa", "BC", "http://karaoke.example/Artisti/gianni morandi/la fisarmonica gianni morandi.kar");
        assertTrue(s, s.startsWith("success: <pre>\nSuona suona la fisarmonica"));
        s = exec("CrosswordPlugin", "xwa", "BC", "MiDT120C4D4E4");
        assertTrue(s, s.startsWith("success: MIDI played!") && s.contains("1.mid video/*"));
        // The saved file starts with the MThd header.
        assertTrue(new String(Files.readAllBytes(download("1.mid").toPath()), "ISO-8859-1").startsWith("MThd"));
        s = exec("CrosswordPlugin", "xwa", "BC", "TVRoZAAAAAYAAQABAARNVHJrAAAABAD/LwA=");
        assertTrue(s, s.startsWith("success: MIDI played!"));
        assertTrue(exec("CrosswordPlugin", "xwa", "BC", "http://example.org/a.mp3").contains("http://example.org/a.mp3 video/*"));
        assertTrue(exec("CrosswordPlugin", "xwa", "BC", "http://example.org/a.html").contains("\nintent: android.intent.action.VIEW http://example.org/a.html\n"));
        assertTrue(exec("CrosswordPlugin", "xwa", "BC", "hello world").startsWith("success: hello world"));
    }

    @Test
    public void echo() throws Exception {
        assertEquals("success: hi\n", exec("Echo", "echo", "hi", null));
        assertEquals("error: Expected one non-empty string argument.\n", exec("Echo", "echo", "", null));
        // An unknown action makes execute return false, which exec reports as "false".
        assertEquals("false", exec("Echo", "other", "hi", null));
        assertEquals("false", exec("CrosswordPlugin", "xwc", "IT,12,7,0", null));
    }
}
