// Host example: does what a Cordova Android app does for its plugins, on Robolectric in place of a phone.
// It reads the plugin entries from plugin.xml with Cordova's ConfigXmlParser, starts an Activity,
// CordovaInterfaceImpl and CordovaWebView, takes the plugin from the PluginManager by its feature
// name and calls execute(action, [arg], callbackContext) as the bridge does for cordova.exec.
// The device: contacts from stubs/contacts, the phone's number, the barcode scanner app (present
// when a scanned text is given, which it then hands back as the scanner would) and the Downloads folder.
// The user grants the permissions the plugin asks for; the result waits for the plugin's background work.
// Run: mvn test -Dtest=CordovaHost -Dhost="SERVICE ACTION ARG [SCANNED TEXT]", several separated by ';' on one device
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.AndroidRuntimeException;
import android.util.Xml;

import contacts.ContactsStandIn;
import java.io.FileReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import web.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CordovaHost {
    // what comes back: "success: …" or "error: …" (or "false" for an action the plugin doesn't know),
    // then a line for each Intent the plugin starts and for its toast
    public static String exec(String service, String action, String arg, String scan) throws Exception {
        StandIn.start(8089);
        ShadowToast.reset();
        Activity activity = Robolectric.buildActivity(App.class).setup().get();
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+39 333 000 0000");
        if (scan != null) {
            PackageInfo scanner = new PackageInfo();
            scanner.packageName = "com.google.zxing.client.android";
            shadowOf(activity.getPackageManager()).installPackage(scanner);
        }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("../../plugin.xml"));
        parser.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        cordova.onCordovaInit(webView.getPluginManager());
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);

        String[] result = {null};
        CallbackContext callbackContext = new CallbackContext("1", webView) {
            @Override
            public void sendPluginResult(PluginResult r) {
                if (result[0] == null) result[0] = (r.getStatus() == PluginResult.Status.OK.ordinal() ? "success: " : "error: ") + r.getStrMessage();
                super.sendPluginResult(r);
            }
        };
        if (!plugin.execute(action, new JSONArray().put(arg), callbackContext)) return "false";
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            cordova.onRequestPermissionResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        if (scan != null) cordova.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", scan));
        cordova.getThreadPool().shutdown();
        cordova.getThreadPool().awaitTermination(1, TimeUnit.MINUTES);

        String s = result[0] + "\n";
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) s += intent(i);
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) s += intent(i);
        return s + (ShadowToast.getTextOfLatestToast() == null ? "" : "toast: " + ShadowToast.getTextOfLatestToast() + "\n");
    }

    // as on a device, the application context starts an Activity only with FLAG_ACTIVITY_NEW_TASK
    public static class App extends Activity {
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public void startActivity(Intent i) {
                    if ((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) throw new AndroidRuntimeException("startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag");
                    super.startActivity(i);
                }
            };
        }
    }

    static String intent(Intent i) {
        String s = "intent: " + i.getAction() + " " + i.getDataString() + (i.getType() == null ? "" : " " + i.getType());
        if (i.getExtras() != null) for (String k : i.getExtras().keySet()) {
            Object v = i.getExtras().get(k);
            s += " " + k + "=" + (v instanceof String[] ? Arrays.toString((String[]) v) : v);
        }
        return s + "\n";
    }

    @Test
    public void run() throws Exception {
        for (String c : System.getProperty("host", "CrosswordPlugin xwa DICT,EN,house").split(";")) {
            String[] a = c.stripLeading().split(" ", 4);
            System.out.println(exec(a[0], a[1], a[2], a.length > 3 ? a[3] : null));
        }
    }
}
