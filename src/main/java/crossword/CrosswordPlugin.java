/*
 * Bridges commands from a Cordova web page to native Android actions and to generators for
 * crosswords, sudoku, league simulations, weather reports, dictionary lookups and MIDI. execute()
 * splits the first argument on commas and picks a handler from the action ("xwa" or "xwb") and the
 * first field. Each handler passes a string, usually HTML or a status, to the Cordova callback.
 * Static fields shared by every helper (activity, context, resolver, callbackContext, pdf, lang,
 * pages, teamCount, random) are set by execute or by the generators, so execute must run before
 * any helper that touches Android. main() runs the same generators from a desktop command line
 * instead.
 */
package crossword;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.kshoji.javax.sound.midi.MetaMessage;
import jp.kshoji.javax.sound.midi.MidiEvent;
import jp.kshoji.javax.sound.midi.MidiSystem;
import jp.kshoji.javax.sound.midi.Sequence;
import jp.kshoji.javax.sound.midi.ShortMessage;
import jp.kshoji.javax.sound.midi.Track;

import xw.cw;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrosswordPlugin extends CordovaPlugin {
    /**
     * Request code given to startActivityForResult for a scan; onActivityResult acts only on
     * results that carry it.
     */
    final static int REQUEST_CODE = 11;
    /**
     * Package id of the scanner app, used both to test whether it is installed and, with ".SCAN"
     * appended, as the intent action that starts a scan.
     */
    final static String SCAN_INTENT = "com.google.zxing.client.android";

    /**
     * Last scanned text, kept static so the background runnable in onActivityResult can read it
     * after the method returns.
     */
    static String contents = "";
    /**
     * Callback of the most recent execute call; onActivityResult and onRequestPermissionResult
     * answer through it, so a later execute call redirects a pending scan or permission reply to
     * the newer request.
     */
    static CallbackContext callbackContext;
    static Activity activity;
    static Context context;
    static ContentResolver resolver;
    static String dict;
    /**
     * Query suffix appended to the geocoding and elevation request URLs.
     */
    static String token = "&access-token=YOUR_JAWG_ACCESS_TOKEN";
    /**
     * One HTML fragment per page of the league simulation; appendLine adds to the entry at
     * pageIndex and serie joins them into one document.
     */
    static String[] pages;
    /**
     * num carries the sudoku argument into the worker thread; maxRound and maxTeams size the
     * simulation arrays, and maxRound is also the number of scorer slots per team.
     */
    static int num, pageIndex, teamCount, maxRound = 10, maxTeams = 50;
    /**
     * app becomes true once execute runs and switches helpers to Downloads paths, intents and a
     * silent print; pdf is chosen per command; contactsAsked records a contacts request waiting on
     * a permission reply.
     */
    static boolean app = false, pdf = false, contactsAsked = false;
    /**
     * locationName holds a typed place name from getpos so the weather PDF can show it; elevation
     * is cached between getpos and meteo.
     */
    static String lang = "it", locationName = "", elevation = "";
    /**
     * Created anew by serie before each simulation, so repeated requests give different seasons.
     */
    static Random random;

    /**
     * Writes to stdout only in desktop runs; inside the app it does nothing.
     */
    static void print(Object o) {
        if (!app) {
            System.out.println(o);
        }
    }
    
    /**
     * Two decimals with a dot even in locales that format a decimal comma, e.g. 2.5 gives "2.50".
     */
    static String round(double d) {
    	return String.format("%.2f", d).replace(",", ".");
    }

    static int ABS(int x) {
        return Math.abs(x);
    }

    /**
     * Accepts either decimal separator, e.g. "1,5" gives 1.5; non-numeric text throws
     * NumberFormatException.
     */
    static double parseDecimal(String s) {
        return Double.parseDouble(s.replace(",", "."));
    }

    /**
     * Returns the empty string, not the whole input, when s2 is absent, so chained lookups fall
     * back to "" instead of throwing.
     */
    static String substringBefore(String s1, String s2) {
        int pos = s1.indexOf(s2);
        return pos < 0 ? "" : s1.substring(0, pos);
    }

    /**
     * Text after the first s2, e.g. ("a=b", "=") gives "b"; absent s2 gives "".
     */
    static String substringAfter(String s1, String s2) {
        int pos = s1.indexOf(s2);
        return pos < 0 ? "" : s1.substring(s2.length() + pos, s1.length());
    }

    /**
     * Text between the first s1 and the first s2 after it, e.g. ("x[1,2]y", "[", "]") gives "1,2";
     * either marker missing gives "".
     */
    static String substringBetween(String s, String s1, String s2) {
        return substringBefore(substringAfter(s, s1), s2);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only not-installed signal used here.
     */
    static boolean isappInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        activity = cordova.getActivity();
        context = activity.getApplicationContext();
        resolver = activity.getContentResolver();
        this.callbackContext = callbackContext;

        final String[] permissions = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.WRITE_INTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_INTERNAL_STORAGE",
            "android.permission.INTERNET",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_PHONE_NUMBERS",
            "android.permission.READ_SMS"
        };

        // ask for the permissions the plugin uses
        cordova.requestPermissions(this, 0, permissions);
        try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pdf is reset on every call so a PDF flag from an earlier command does not carry over;
        // the branches below set it again from their own fields.
        app = true;
        pdf = false;

        // Tells the generator classes they run inside the app rather than on a desktop.
        Ptt.isapp = cw.isapp = app;
        // The whole command is one comma-separated string, e.g. "SUDOKU,3,1" gives cmd "SUDOKU",
        // count 3 and PDF output.
        String ss = args.getString(0);
        String[] pp = ss.split(",");
        String cmd = pp[0];
        if (action.equals("xwa")) {
            if (cmd.equals("GOOGLE")) {
                // Opens this app's own store page.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.crossword.it"));
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(goToMarket);
            } else if (cmd.equals("DICT")) {
                // "DICT,lang,word": field 1 is the language code and field 2 the word.
                dict(pp[1], pp[2], callbackContext);
            } else if (cmd.equals("SUDOKU")) {
                // "SUDOKU,n,p": p equal to 1 selects PDF output; n goes to the generator.
                if (Integer.parseInt(pp[2]) == 1) pdf = true;
                sudoku(Integer.parseInt(pp[1]), callbackContext);
            } else if (cmd.equals("TV")) {
                tv(Integer.parseInt(pp[1]), callbackContext);
            } else if (cmd.equals("SERIEA")) {
                seriea(callbackContext);
            } else if (cmd.equals("SERIEB")) {
                serieb(callbackContext);
            } else if (cmd.equals("CAL")) {
                sendCalendar(callbackContext);
            } else if (cmd.equals("BC")) {
                // The scan result arrives later in onActivityResult; if the scanner is missing, a
                // toast is shown and its store page opened, with no callback sent.
                if (isappInstalled(SCAN_INTENT)) {
                    Intent intent = new Intent(SCAN_INTENT + ".SCAN");
                    intent.putExtra("SCAN_FORMATS", "CODE_39,CODE_93,CODE_128,DATA_MATRIX,ITF,CODABAR,EAN_13,EAN_8,UPC_A,QR_CODE");
                    cordova.startActivityForResult(this, intent, REQUEST_CODE);
                } else {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + SCAN_INTENT));
                    Toast.makeText(context, "Barcode Scanner not installed", Toast.LENGTH_SHORT).show();
                    goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(goToMarket);
                }
            } else if (cmd.equals("CONTACTS")) {
                // "CONTACTS,p": p equal to 1 selects PDF output.
                if (Integer.parseInt(pp[1]) == 1) pdf = true;
                // The permission request above is asynchronous, so on a first run the permission
                // is usually not yet granted and the deferred path is taken.
                if (cordova.hasPermission("android.permission.READ_CONTACTS")) contacts(callbackContext);
                else contactsAsked = true; // the contacts follow once the user grants the request above
            } else if (cmd.equals("SMS")) {
                // Splitting with a limit of 3 keeps commas inside the message, e.g. "SMS,123,hi,
                // there" sends "hi, there" to 123.
                sms(pp[1], ss.split(",", 3)[2], callbackContext);
            } else if (cmd.equals("WHATSAPP")) {
                whatsapp(pp[1], ss.split(",", 3)[2], callbackContext);
            } else if (cmd.equals("GO")) {
                // Everything after the first comma is saved as the settings text, commas included.
                handleGo(ss.split(",", 2)[1], callbackContext);
            } else if (cmd.equals("ONLOAD")) {
                onload(callbackContext);
            } else if (cmd.equals("TW")) {
                sendWordSearch(pp[1], callbackContext);
            }
        } else
        if (action.equals("xwb")) {
            // For "xwb" the fourth field is the PDF flag; it is parsed before the command check,
            // so GETPOS also needs a numeric fourth field.
            if (Integer.parseInt(pp[3]) == 1) pdf = true;
            // The lowercase code is kept in lang, which wordSearch also uses to choose its
            // dictionary file.
            if (cmd.equals("IT") || cmd.equals("ES") || cmd.equals("EN") || cmd.equals("DE") || cmd.equals("FR") || cmd.equals("PT") || cmd.equals("TR") || cmd.equals("LT")) {
                lang = cmd.toLowerCase();
                sendCrossword(Integer.parseInt(pp[1]), Integer.parseInt(pp[2]), callbackContext);
            } else if (cmd.equals("GETPOS")) {
                // "GETPOS,lat,lng,p": an empty lng means lat holds a place name to geocode.
                getpos(pp[1], pp[2], callbackContext);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        try {
            if (requestCode == REQUEST_CODE && resultCode == activity.RESULT_OK) {
                contents = data.getStringExtra("SCAN_RESULT");
                if (contents.contains("http")) {
                    if (contents.contains(".mid") || contents.contains(".mp3") || contents.contains(".mp4")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.parse(contents), "video/*");
                        context.startActivity(intent);
                    } else if (contents.contains(".kar")) {
                        // kara does network I/O, so it runs on Cordova's thread pool; the return
                        // skips the success(contents) below so the callback receives the lyrics
                        // instead.
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                callbackContext.success(kara(contents));
                            }
                        });
                        return;
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(contents));
                        browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(browserIntent);
                    }
                } else if (contents.substring(0, 3).equals("MiD")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String fn = downloadPath("1.mid");
                    midi(substringAfter(contents, "MiD"), fn);
                    Uri uri = Uri.fromFile(new File(fn));
                    intent.setDataAndType(uri, "video/*");
                    context.startActivity(intent);
                    callbackContext.success("MIDI played!");
                } else {
                    String s = Ptt.b64dec(contents);
                    // "MThd" is the standard header chunk id of a MIDI file, so only decoded MIDI
                    // data is saved and played.
                    if (s.substring(0, 4).equals("MThd")) {
                        String fn = downloadPath("1.mid");
                        Ptt.save(s, fn);
                        Uri uri = Uri.fromFile(new File(fn));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "video/*");
                        context.startActivity(intent);
                        callbackContext.success("MIDI played!");
                    }
                }
                // Reports the raw scanned text for the branches that did not return early.
                callbackContext.success(contents);
            }
        } catch (Throwable t) {
            callbackContext.error("" + t);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (contactsAsked && permissions[i].equals("android.permission.READ_CONTACTS")) {
                contactsAsked = false;
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) contacts(callbackContext);
                else callbackContext.error("READ_CONTACTS not granted");
            }
        }
    }

    /**
     * Rejects negative sizes; the generator receives the lang and pdf values set by execute for
     * this call.
     */
    private void sendCrossword(int num1, int num2, CallbackContext callbackContext) {
        if (num1 >= 0 && num2 >= 0) {
            callbackContext.success(cw.cw(lang, num1, num2, pdf));
        } else {
            callbackContext.error("Expected two integer arguments.");
        }
    }

    /**
     * This wrapper and the ones below run their generator on the calling thread and pass its
     * string straight to success.
     */
    private void dict(String lang, String w, CallbackContext callbackContext) {
         callbackContext.success(dict(lang, w));
    }

    private void sudoku(int num, CallbackContext callbackContext) {
         callbackContext.success(sudoku(num));
    }

    private void tv(int num, CallbackContext callbackContext) {
         callbackContext.success(tv(num));
    }

    private void seriea(CallbackContext callbackContext) {
         callbackContext.success(serie(0));
    }

    private void serieb(CallbackContext callbackContext) {
         callbackContext.success(serie(1));
    }

    private void getpos(String lat, String lng, CallbackContext callbackContext) {
         callbackContext.success(getpos(lat, lng));
    }

    private void sendCalendar(CallbackContext callbackContext) {
         callbackContext.success(calendarPdf());
    }

    private void contacts(CallbackContext callbackContext) {
         callbackContext.success(contacts());
    }

    private void sms(String phone, String msg, CallbackContext callbackContext) {
         callbackContext.success(sms(phone, msg));
    }

    private void whatsapp(String phone, String msg, CallbackContext callbackContext) {
         callbackContext.success(whatsapp(phone, msg));
    }

    /**
     * Stores the settings text and acknowledges with an empty success; onload returns the stored
     * text later.
     */
    private void handleGo(String ini, CallbackContext callbackContext) {
         saveIni(ini);
         callbackContext.success("");
    }

    private void onload(CallbackContext callbackContext) {
         callbackContext.success(onload());
    }

    private void sendWordSearch(String q, CallbackContext callbackContext) {
          callbackContext.success(wordSearch(q));
    }

    /**
     * Fixed names such as "1.pdf" or "a.htm" are joined to the public Downloads folder, so each
     * run overwrites the previous file.
     */
    static String downloadPath(String fn) {
        File dwn = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return dwn + "/" + fn;
    }

    // downloads a karaoke file and collects the lyric text from its meta events
    static String kara(String url) {
        String kOut = "";
        try {
            // Spaces in the link are escaped by hand because URL does no escaping of its own.
            HttpURLConnection con = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            // Under Windows-1252, bytes 0x00–0x7F and 0xA0–0xFF decode to chars of the same value,
            // so the comparisons with 255, 1, 47, 64 and 92 below test the raw bytes.
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "Windows-1252"));
            char[] buf = new char[256];
            char[] kBuf = new char[32 * 1024];
            // cnt is a small parser state: 0 idle, 1 after a 0xFF meta prefix, 2 after meta type 1
            // (text), 3 while copying len text chars. kFlag is 0 until the first text starting
            // with a slash or backslash, then 1 while collecting, then 2 at end of track.
            int idx = 0, cnt = 0, len = 0, k, kFlag = 0, r, car = 0, cr = 0;
            while ((r = br.read(kBuf)) > 0) {
                for (k = 0; k < r; k++) {
                    car = kBuf[k];
                    if (car == 255 && cnt == 0) {
                        cnt = 1;
                    } else if (car == 1 && cnt == 1) {
                        cnt = 2;
                    } else if (car == 47 && cnt == 1) {
                        if (kFlag > 0) {
                            kFlag = 2;
                            break;
                        }
                    } else if (cnt == 2) {
                        cnt = 3;
                        len = car;
                        idx = 0;
                    } else if (cnt == 3) {
                        if (idx == 0) {
                            cr = 0;
                            // Texts starting with '@' are skipped whole by dropping back to idle.
                            if (car == 64) {
                                cnt = 0;
                                continue;
                            }
                            // A leading '/' or '\' starts a new lyric line: the mark is dropped
                            // (cr = 1) and replaced by a newline, and the first such mark starts
                            // collection.
                            if (kBuf[k] == 47 || kBuf[k] == 92) {
                                kFlag = 1;
                                cr = 1;
                            }
                        }
                        if (idx < len) {
                            buf[idx++] = kBuf[k];
                        } else {
                            buf[idx] = 0;
                            String b = "";
                            for (int j = cr; j < idx; j++) b += buf[j] + "";
                            if (kFlag > 0) {
                                if (cr > 0) b = "\n" + b;
                                kOut += b;
                            }
                            cnt = 0;
                        }
                    } else {
                        cnt = 0;
                    }
                }
            }
            br.close();
            con.disconnect();
        } catch (Exception e) {
            return e + "";
        }
        // Runs of spaces are collapsed, the text is HTML-escaped, and the <pre> wrapper keeps the
        // line breaks visible.
        return "<pre>" + escapeHtml(kOut.replaceAll(" +", " ")) + "</pre>";
    }

    /**
     * Escapes the five HTML-special characters, e.g. "a<b" gives "a&lt;b"; everything else is
     * copied as is.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Meta type 0x51 sets the tempo as three big-endian bytes of microseconds per quarter note;
     * 120 bpm gives 60000000 / 120 = 500000 = 0x07A120, so the bytes 0x07, 0xA1, 0x20. Returns
     * null if the message is rejected.
     */
    static MidiEvent makeTempo(int tempo) {
        MetaMessage mm;
        MidiEvent event = null;
        int mpq = 60000000 / tempo;
        try {
            mm = new MetaMessage();
            mm.setMessage(0x51, new byte[]{(byte) ((mpq >> 16) & 0xff), (byte) ((mpq >> 8) & 0xff), (byte) (mpq & 0xff)}, 3);
            event = new MidiEvent(mm, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * The tick is doubled so notation durations count half-ticks; with the sequence's 4 ticks per
     * quarter, the default duration 4 lasts 8 ticks, two quarter notes. Returns null if the
     * message is rejected.
     */
    static MidiEvent makeEvent(int command, int channel, int note, int velocity, int tick) {
        MidiEvent event = null;
        try {
            ShortMessage a = new ShortMessage();
            a.setMessage(command, note, velocity);
            event = new MidiEvent(a, tick * 2);
        } catch (Exception e) {
        }
        return event;
    }

    // converts a note string into a MIDI file
    static void midi(String s, String fn) {
        Sequence seq;
        Track t;
        // dur is the current note length and stays in force until changed; accidental, dot, ul and
        // slur apply only to the next note; octave stays until the next 'O'.
        int note, zz, tick, m,

        dur = 4, accidental = 0, octave = 0,
                dot = 0, ul = 0, slur = 0,
                pause = 0;
        // Indexed by note character code (at most 112); holds the last accidental given for each
        // letter, which later plain notes of that letter reuse unless slur is set.
        int[] accNote = new int[200];

        try {
            seq = new Sequence(0f, 4);
            t = seq.createTrack();

            tick = 0;
            // The tempo event comes first so the whole track plays at 120 bpm.
            t.add(makeTempo(120));
            // Text between the first 'R' and the next 'R' replaces every lowercase 'r', then the
            // 'R' marks become ignored spaces; e.g. "cRdeRr" becomes "c de de".
            if (s.contains("R")) {
                m = s.indexOf("R") + 1;
                s = s.replace("r", s.substring(m, s.indexOf("R", m + 1)));
                s = s.replace("R", " ");
            }
            for (m = 0; m < s.length(); m++) {
                zz = s.charAt(m);
                // Letters A–G and a–p are notes. Uppercase starts at code − 8 and lowercase at
                // code − 28, then the offsets below add the scale steps; e.g. 'C' gives 67 − 8 + 1
                // = 60 and 'c' gives 99 − 28 + 1 = 72.
                if ((zz > 64 && zz < 72) || (zz > 96 && zz < 113)) {
                    if (zz < 72) note = zz - 8;
                    else note = zz - 28;
                    if (zz == 66 || zz == 98) note++;
                    else if (zz == 67 || zz == 99) note++;
                    else if (zz == 68 || zz == 100) note += 2;
                    else if (zz == 69 || zz == 101) note += 3;
                    else if (zz == 70 || zz == 102) note += 3;
                    else if (zz == 71 || zz == 103) note += 4;
                    else if (zz == 104) note += 5;
                    else if (zz == 105) note += 6;
                    else if (zz == 106) note += 6;
                    else if (zz == 107) note += 7;
                    else if (zz == 108) note += 8;
                    else if (zz == 109) note += 8;
                    else if (zz == 110) note += 9;
                    else if (zz == 111) note += 10;
                    else if (zz == 112) note += 11;
                    // A sharp or flat written before a note is stored for that letter, and unless
                    // slur is set the stored value is added, so an accidental carries over to
                    // later notes of the same letter.
                    if (accidental != 0) accNote[zz] = accidental;
                    if (slur == 0) note += accNote[zz];
                    slur = accidental = 0;
                    // Octave 0–2 shifts down by 12 per step and 3 or more shifts up by 12 ×
                    // (octave − 2); e.g. "O1" lowers by 12 and "O4" raises by 24.
                    if (octave < 3) note -= 12 * octave;
                    if (octave > 2) note += 12 * (octave - 2);
                    // A dot multiplies dur by 3/2, e.g. 4 becomes 6, and the new value stays for
                    // following notes until a digit resets it.
                    if (dot == 1) {
                        dot = 0;
                        dur = dur * 3 / 2;
                    }
                    // "L" adds 4 per unit to dur, e.g. "L2" on dur 4 gives 12, again kept for
                    // following notes.
                    if (ul > 0) {
                        dur += ul * 4;
                        ul = 0;
                    }
                    // The note sounds from the current tick for dur units, and the tick advances
                    // so the next note follows directly.
                    t.add(makeEvent(ShortMessage.NOTE_ON, 0, note, 120, tick));
                    tick += dur;
                    t.add(makeEvent(ShortMessage.NOTE_OFF, 0, note, 120, tick));
                } else if ((zz > 48 && zz < 58)) dur = zz - 48;
                else if (zz == 35 || zz == 43) accidental = 1;
                else if (zz == 45) accidental = -1;
                else if (zz == 46) dot = 1;
                else if (zz == 81) dur = 16;
                else if (zz == 76) ul = s.charAt(++m) - 48;
                else if (zz == 79) octave = s.charAt(++m) - 48;
                else if (zz == 113) slur = 1;
                else if (zz == 83) {
                    // The two hex digits after 'S' select the instrument, e.g. "S18" sends program
                    // 0x18 = 24; m skips past them.
                    t.add(makeEvent(ShortMessage.PROGRAM_CHANGE, 0, Integer.decode("0x" + s.substring(m + 1, m + 3)), 0, tick));
                    m += 2;
                } else if (zz == 95) {
                    m++;
                    pause = s.charAt(m) - 48;
                    // A note-off for note 0 marks the rest, then the tick advances by the pause
                    // length.
                    t.add(makeEvent(ShortMessage.NOTE_OFF, 0, 0, 120, tick));
                    tick += pause;
                }
            }
            // Written as a type 1 MIDI file; any failure is printed and leaves no file.
            MidiSystem.write(seq, 1, new File(fn));
        } catch (Exception e) {
            print("Exception " + e);
        }
    }

    /**
     * Cuts every "<...>" span, then turns &nbsp; into spaces, e.g. "<b>a</b>&nbsp;b" gives "a b".
     */
    static String stripTags(String b1) {
        int i;
        String p1 = b1;
        while (true) {
            i = p1.indexOf("<");
            if (i < 0) break;
            p1 = p1.substring(0, i) + p1.substring(p1.indexOf(">", i) + 1);
        }
        return p1.replace("&nbsp;", " ");
    }

    /**
     * Returns 0 for text that is not an integer, e.g. "abc" gives 0.
     */
    static int parseIntOrZero(String s) {
        int i = 0;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException nf) {
        }
        return i;
    }

    /**
     * Reads UTF-8 lines and adds "\n" after each, trailing one included; on failure the exception
     * text is returned as content, so callers cannot tell an error from data.
     */
    public static String readfile(InputStream is) {
        String s;
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            for (String l; (l = br.readLine()) != null; ) sb.append(l + "\n");
            br.close();
            return sb + "";
        } catch (Throwable t) {
            s = t + "";
        }
        return s;
    }

    /**
     * The name is resolved as a class-path resource relative to this class's package.
     */
    static String readfile(String fn) {
        return readfile(CrosswordPlugin.class.getResourceAsStream(fn));
    }

    /**
     * Builds a map from tab-separated key/value lines; lines without a tab are skipped, a repeated
     * key keeps its last value, and any failure, such as a missing resource, yields null.
     */
    static Map<String, String> readgeo(String fn) {
        Map<String, String> geo = new HashMap<>();
        InputStream is = CrosswordPlugin.class.getResourceAsStream(fn);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            for (String l; (l = br.readLine()) != null; ) {
                String[] ll = l.split("\t");
                if (ll.length > 1) geo.put(ll[0], ll[1]);
            }
            br.close();
        } catch (Throwable e) {
            geo = null;
        }
        return geo;
    }

    /**
     * Names starting with "it-" are read from that entry inside diz.zip, other names from a plain
     * resource. Each line is "word\tentry"; entries of consecutive lines whose lowercased first
     * column equals w are joined with "<br>", and scanning stops at the first non-matching line
     * after a match, so the files must group lines by word.
     */
    static String lookupEntries(String fn, String w) {
        ZipInputStream zis;
        InputStream is;
        ZipEntry ze;
        BufferedReader br;

        int i, f;
        String s = "", l;
        // 32 KB copy buffer; the whole entry is buffered and decoded as UTF-8 before splitting
        // into lines.
        byte[] ba = new byte[1024 * 32];
        try {
            if (fn.indexOf("it-") == 0) {
                zis = new ZipInputStream(CrosswordPlugin.class.getResourceAsStream("diz.zip"));
                while ((ze = zis.getNextEntry()) != null) {
                    if (fn.equals(ze.getName())) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while (true) {
                            i = zis.read(ba);
                            if (i == -1) {
                                break;
                            }
                            baos.write(ba, 0, i);
                        }
                        String[] lines = baos.toString("UTF-8").split("\n");
                        baos.close();
                        f = 0;
                        for (i = 0; i < lines.length; i++) {
                            String[] cols = lines[i].split("\t");
                            if (cols[0].toLowerCase().equals(w)) {
                                f = 1;
                                s += cols[1] + "<br>";
                            } else if (f == 1) {
                                break;
                            }
                        }
                        // Only the first entry with the requested name is read.
                        break;
                    }
                }
                zis.close();
            } else {
                is = CrosswordPlugin.class.getResourceAsStream(fn);
                br = new BufferedReader(new InputStreamReader(is));
                f = 0;
                while ((l = br.readLine()) != null) {
                    String[] cols = l.split("\t");
                    if (cols[0].toLowerCase().equals(w)) {
                        f = 1;
                        s += cols[1] + "<br>";
                    } else if (f == 1) {
                        break;
                    }
                }
                br.close();
            }
        } catch (Throwable t) {
            s = t + "";
        }
        return s;
    }

    /**
     * Inside the app the file goes to Downloads; on failure the possibly partial file is deleted
     * and nothing is reported.
     */
    static void save(String s, String fn) {
        String s1;
        s1 = app ? downloadPath(fn) : fn;

        try {
            PrintWriter pw = new PrintWriter(s1);
            pw.print(s);
            pw.close();
        } catch (Throwable t) {
            new File(s1).delete();
        }
    }

    /**
     * Reads the whole file into an array sized by its length and decodes it with the platform
     * charset; a failure, such as a file never saved, returns the exception text.
     */
    static String load(String fn) {
        String s = app ? downloadPath(fn) : fn;
        String s1;
        try {
            File file = new File(s);
            byte[] ba = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            in.read(ba);
            in.close();
            return new String(ba);
        } catch (Throwable t) {
            s1 = t + "";
        }
        return s1;
    }

    /**
     * Form encoding in UTF-8, so spaces become '+'.
     */
    static String encode(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Chars above 127 and angle brackets become decimal references, e.g. "è" gives "&#232;", so
     * the lookup key is compared in that form.
     */
    static String encode_htm(String s) {
        char c;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c > 127 || c == '<' || c == '>') {
                sb.append("&#" + (int) c + ";");
            } else {
                sb.append(c);
            }
        }
        return sb + "";
    }

    /**
     * Turns back only references 160–254, 339 and 8220–8250, e.g. "&#232;" gives "è"; others stay
     * as text.
     */
    public static String decode(String s) {
        int i;
        for (i = 160; i <= 254; i++) s = s.replace("&#" + i + ";", (char) i + "");
        i = 339;
        s = s.replace("&#" + i + ";", (char) i + "");
        for (i = 8220; i <= 8250; i++) s = s.replace("&#" + i + ";", (char) i + "");
        return s;
    }

    /**
     * Turns Ptt markup into a PDF. In the app it is written to Downloads, opened with a PDF viewer
     * and "" is returned; on the desktop it is opened through the command shell and "PDF created"
     * is returned. Errors come back as text.
     */
    public static String pdf(String ptt, String fn) {
        if (app) fn = downloadPath(fn);
        try {
            Ptt.save(Ptt.makepdf(ptt), fn);
            if (!app) {
                Runtime.getRuntime().exec(new String[]{"cmd.exe", "/C", fn});
                return "PDF created";
            } else {
                Uri uri = Uri.fromFile(new File(fn));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(uri, "application/pdf");
                context.startActivity(intent);
            }
        } catch (Throwable t) {
            return "" + t;
        }
        return "";
    }

    /**
     * Lowercase codes, as dict passes for Italian, select zip entries such as "it-es"; uppercase
     * codes other than IT select plain files such as "es.d". The word is lowercased and encoded
     * the same way as the stored keys.
     */
    static String words(String lc, String w) {
        String fn = "it-" + lc;
        if (lc.equals("ES") || lc.equals("EN") || lc.equals("DE") || lc.equals("FR") || lc.equals("PT") || lc.equals("TR") || lc.equals("LT")) {
            fn = lc.toLowerCase() + ".d";
        }
        return lookupEntries(fn, encode_htm(w.toLowerCase()));
    }

    /**
     * For IT, looks the word up in seven Italian pairs and builds one table row each; otherwise a
     * single lookup. "NESSUN RISULTATO" replaces an empty result.
     */
    static String dict(String lc, String w) {
        String s = w.trim(), s1;
        if (lc.equals("IT")) s1 =
                "<td>Spagnolo</td><td>" + words("es", s) + "</td><tr>\n"
                + "<td>Inglese</td><td>" + words("en", s) + "</td><tr>\n"
                + "<td>Tedesco</td><td>" + words("de", s) + "</td><tr>\n"
                + "<td>Francese</td><td>" + words("fr", s) + "</td><tr>\n"
                + "<td>Portoghese</td><td>" + words("pt", s) + "</td><tr>\n"
                + "<td>Latino</td><td>" + words("lt", s) + "</td><tr>\n"
                + "<td>Italiano</td><td>" + words("it", s) + "</td><tr>\n";
        else s1 = words(lc, s);

        if (s1.length() == 0) s1 = "NESSUN RISULTATO";
        if (lc.equals("IT")) {
            s1 = "<table border=2 cellpadding=5>\n" + s1 + "</table>\n";
        }
        return s1;
    }

    /**
     * Fetches subpages 1, 2, … of teletext page pg, keeping the text between the "Pagina pg -
     * sottopagina sp" header and the next "</pre". The loop stops at the first subpage whose
     * wrapped text is under 200 chars, and that subpage is not added. A network error returns the
     * exception text.
     */
    static String tv(int pg) {
        int sp = 1, i;
        String s, b1, b2, b = "";
        while (true) {
            try {
                URL u = new URL("http://www.televideo.rai.it/televideo/pub/solotesto.jsp?pagina=" + pg + "&sottopagina=" + sp);
                HttpURLConnection con = (HttpURLConnection) u.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                s = "";
                String l;
                while ((l = in.readLine()) != null) {
                    s += l + "\n";
                }
                in.close();
                con.disconnect();
            } catch (Throwable t) {
                return t + "";
            }
            b1 = s;
            b2 = "Pagina " + pg + " - sottopagina " + sp;
            i = b1.indexOf(b2) + b2.length();
            s = stripTags(b1.substring(i, b1.indexOf("</pre", i)));
            String[] s3 = s.replace("\n", " ").split(" ");
            for (i = 0; i < s3.length; i++) {
                // Three-digit numbers above 100 become links that call tv() with that page, e.g. "
                // 201" gets a link to page 201.
                if (s3[i].length() == 3 && parseIntOrZero(s3[i]) > 100)
                    s = s.replace(" " + s3[i], " " + "<a href='' onclick=\"tv(_P_);return false;\">_P_</a>".replace("_P_", s3[i]));
            }
            s = "<pre>" + s.trim() + "</pre>";
            // A missing or empty subpage wraps to well under 200 chars, which ends the loop.
            if (s.length() < 200) break;
            b += s;
            sp++;
        }
        s = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>";
        return s + pg + "<br>\n" + b + "</body></html>";
    }

    static void appendLine(String s) {
        // Appends one line, with a <br>, to the page chosen by pageIndex; that entry must already
        // hold a string.
        pages[pageIndex] += s + "<br>";
    }

    static int rnd(int n) {
        // Uniform value from 0 to n − 1 from the shared generator that serie creates.
        return random.nextInt(n);
    }

    static String pad(String s, String f) {
        // Right-aligns s to the width of f by prefixing f and keeping the last f.length() chars,
        // e.g. pad("7", "   ") gives "  7"; longer text loses its left part, e.g. pad("1234", "
        // ") gives "34".
        String s1 = f + s;
        return s1.substring(s1.length() - f.length(), s1.length());
    }

    static HashMap<String, Integer> sortByValue(HashMap<String, Integer> hm) {
        // Sorts entries by value, highest first, and copies them into a LinkedHashMap so iteration
        // keeps that order; the sort is stable, so equal values keep the source map's order.
        List<Map.Entry<String, Integer>> list = new LinkedList<>(hm.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });
        HashMap<String, Integer> temp = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : list) temp.put(entry.getKey(), entry.getValue());
        return temp;
    }

    static void simulateLeague(int serie) {
        // Team numbers are 1-based; index 0 of a and ix serves as the swap slot in the sort below.
        int x, ip, k, i, j, m, n1, n2, r1, r2, mm, mv, mg, b,
                a[] = new int[maxTeams * maxRound], ix[] = new int[maxTeams];
        double v1, v2;
        String[] qn2 = new String[maxTeams];
        // Per team: 0 points, 1 played, 2–4 wins/draws/losses, 5 and 9 home and away games, 6–8
        // home W/D/L, 10–12 away W/D/L (10 is an away win), 13 goals for, 14 goals against, 15 a
        // running sum (home win 0, draw −1, loss −2; away win +1, draw 0, loss −1).
        int[][] cl = new int[maxTeams][16];
        int[] az = new int[maxTeams / 2 + 1], q = new int[maxTeams / 2 + 1];
        String[] res = new String[maxTeams];
        int[] nr = new int[maxTeams * maxRound];
        double v, vf[][] = new double[maxTeams / 2 + 1][2];
        int rf[][] = new int[maxTeams / 2 + 1][2];

        // Scorer labels "1" to "maxRound+1" for each team.
        String[][] gn = new String[maxTeams][maxRound + 1];
    	pages = new String[maxTeams];
        String s = "",qq,tv,b1;
        // Cumulative percent thresholds for picking the scorer: with x from 0 to 99 the first j
        // where x < px[j] wins, e.g. x = 10 gives j = 2 and label "3"; the first label has 4%
        // odds.
        int[] px = new int[]{4, 8, 12, 20, 28, 44, 54, 74, 84, 100};
        
        int[] qv = new int[maxTeams], qg = new int[maxTeams];
        // One row per fixture, counted from 1: columns 0 and 1 hold home and away team numbers, 2
        // and 3 their running goals.
        int[][] g = new int[1 + maxTeams * maxTeams - maxTeams][4];
        // Fixture table read as consecutive home/away team-number pairs, round by round, by the
        // loop that fills g.
        int[] gg = new int[]{4, 8, 6, 15, 7, 5, 9, 14, 16, 17, 18, 1, 12, 11, 20, 10, 19, 3, 2, 13, 6, 1, 14, 4, 8, 16, 13, 19, 5, 12, 10, 2, 11, 7, 15, 18, 17, 20, 3, 9, 18, 8, 16, 13, 2, 3, 20, 6, 1, 14, 15, 11, 9, 5, 19, 7, 4, 10, 12, 17, 10, 11, 9, 13, 7, 15, 3, 20, 6, 18, 14, 12, 5, 1, 16, 4, 17, 19, 8, 2, 1, 3, 2, 15, 4, 9, 11, 14, 12, 7, 13, 8, 17, 6, 18, 10, 19, 16, 20, 5, 3, 13, 4, 17, 6, 5, 7, 16, 9, 18, 10, 12, 11, 19, 14, 2, 15, 20, 8, 1, 1, 10, 2, 4, 5, 3, 12, 15, 13, 11, 16, 6, 17, 9, 18, 14, 19, 8, 20, 7, 3, 16, 4, 20, 6, 8, 7, 13, 9, 2, 10, 19, 11, 1, 12, 18, 14, 17, 15, 5, 1, 7, 2, 6, 5, 4, 13, 10, 16, 14, 17, 3, 18, 11, 19, 9, 20, 12, 8, 15, 3, 6, 7, 17, 9, 16, 12, 19, 14, 20, 4, 1, 18, 2, 11, 5, 10, 8, 15, 13, 1, 9, 2, 11, 3, 7, 5, 10, 8, 14, 13, 20, 6, 4, 16, 12, 17, 15, 19, 18, 7, 8, 11, 16, 12, 13, 14, 19, 20, 1, 5, 2, 10, 3, 15, 4, 9, 6, 18, 17, 1, 15, 2, 19, 3, 14, 4, 18, 6, 7, 8, 12, 16, 20, 13, 5, 10, 9, 17, 11, 5, 17, 19, 1, 12, 2, 11, 3, 7, 4, 13, 6, 20, 8, 15, 9, 14, 10, 18, 16, 1, 13, 3, 18, 4, 12, 6, 19, 8, 11, 9, 20, 10, 15, 17, 2, 16, 5, 14, 7, 1, 17, 2, 16, 5, 8, 7, 10, 13, 14, 15, 3, 19, 4, 12, 6, 11, 9, 20, 18, 4, 11, 6, 10, 9, 12, 19, 20, 2, 1, 8, 3, 14, 5, 18, 7, 17, 13, 16, 15, 1, 12, 3, 4, 5, 19, 7, 9, 8, 17, 10, 16, 13, 18, 20, 2, 11, 6, 15, 14, 2, 7, 4, 13, 6, 14, 16, 1, 12, 3, 18, 5, 9, 8, 17, 10, 20, 11, 19, 15, 1, 6, 5, 20, 7, 19, 10, 18, 11, 12, 13, 16, 15, 17, 3, 2, 8, 4, 14, 9, 2, 5, 4, 14, 9, 1, 6, 3, 17, 7, 16, 8, 12, 10, 19, 11, 20, 13, 18, 15, 1, 20, 3, 19, 5, 9, 7, 12, 11, 15, 14, 18, 13, 2, 10, 4, 8, 6, 17, 16, 1, 11, 2, 18, 4, 7, 6, 13, 9, 10, 16, 3, 12, 5, 15, 8, 20, 14, 19, 17, 2, 12, 3, 11, 5, 6, 10, 20, 13, 15, 18, 19, 7, 1, 17, 4, 14, 8, 16, 9, 1, 18, 4, 5, 6, 16, 8, 10, 9, 17, 11, 2, 20, 3, 15, 7, 19, 12, 14, 13, 2, 8, 3, 15, 5, 11, 7, 20, 16, 19, 13, 1, 18, 4, 10, 6, 12, 9, 17, 14, 1, 2, 6, 12, 8, 18, 11, 13, 14, 16, 4, 3, 19, 5, 9, 7, 15, 10, 20, 17, 2, 9, 3, 17, 5, 16, 7, 14, 11, 20, 15, 19, 10, 1, 13, 4, 18, 6, 12, 8, 1, 5, 6, 11, 8, 13, 9, 15, 16, 18, 4, 2, 14, 3, 10, 7, 17, 12, 20, 19, 2, 17, 3, 8, 5, 13, 12, 16, 18, 20, 15, 1, 9, 4, 7, 6, 11, 10, 19, 14, 4, 19, 14, 15, 17, 18, 3, 1, 6, 2, 10, 5, 8, 7, 20, 9, 16, 11, 13, 12, 1, 8, 2, 14, 5, 7, 11, 17, 9, 3, 12, 4, 15, 6, 19, 10, 18, 13, 20, 16, 3, 10, 4, 15, 7, 11, 8, 20, 14, 1, 16, 2, 17, 5, 19, 6, 13, 9, 18, 12, 1, 4, 2, 20, 5, 18, 6, 17, 9, 19, 10, 13, 12, 14, 15, 16, 7, 3, 11, 8, 3, 12, 4, 6, 17, 1, 19, 2, 8, 5, 13, 7, 18, 9, 16, 10, 14, 11, 20, 15, 1, 16, 5, 14, 6, 9, 7, 18, 8, 19, 10, 17, 12, 20, 15, 2, 13, 3, 11, 4, 2, 10, 5, 15, 9, 11, 12, 1, 18, 3, 20, 4, 14, 6, 16, 7, 17, 8, 19, 13, 1, 19, 3, 5, 4, 16, 6, 20, 8, 9, 10, 14, 11, 18, 13, 17, 7, 2, 15, 12};
        // Table read for serie 1, in the same pair layout.
        if (serie == 1) gg = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 8, 15, 18, 4, 7, 1, 10, 13, 12, 14, 20, 6, 2, 19, 9, 3, 16, 11, 17, 5, 6, 10, 1, 3, 8, 14, 18, 12, 5, 20, 11, 9, 4, 2, 16, 17, 13, 19, 15, 7, 3, 17, 7, 16, 12, 8, 20, 11, 2, 10, 9, 4, 14, 18, 13, 6, 15, 1, 19, 5, 6, 2, 8, 9, 18, 15, 5, 13, 10, 20, 12, 19, 11, 1, 4, 7, 16, 3, 17, 14, 1, 8, 3, 18, 7, 6, 10, 11, 20, 12, 2, 5, 9, 16, 14, 4, 15, 13, 19, 17, 6, 15, 8, 3, 18, 16, 5, 7, 12, 10, 9, 1, 4, 11, 14, 19, 13, 20, 17, 2, 1, 18, 3, 12, 7, 9, 10, 14, 20, 17, 2, 13, 11, 5, 16, 8, 15, 4, 19, 6, 6, 16, 3, 15, 18, 7, 5, 12, 20, 2, 4, 1, 14, 11, 13, 8, 17, 9, 19, 10, 1, 20, 8, 10, 7, 13, 12, 6, 2, 14, 9, 18, 11, 3, 4, 17, 16, 5, 15, 19, 6, 9, 3, 7, 18, 8, 10, 4, 20, 15, 2, 12, 14, 5, 13, 16, 17, 11, 19, 1, 1, 6, 8, 20, 3, 19, 5, 10, 7, 14, 9, 13, 11, 18, 4, 12, 16, 2, 15, 17, 6, 18, 5, 4, 10, 1, 12, 9, 20, 16, 2, 3, 14, 15, 13, 11, 17, 8, 19, 7, 1, 17, 8, 5, 3, 13, 18, 10, 7, 12, 9, 20, 11, 19, 4, 6, 16, 14, 15, 2, 5, 15, 10, 3, 12, 1, 20, 4, 2, 8, 11, 7, 14, 9, 13, 18, 17, 6, 19, 16, 6, 14, 1, 13, 8, 11, 3, 5, 18, 20, 7, 17, 9, 2, 4, 19, 16, 12, 15, 10, 6, 8, 5, 9, 10, 7, 12, 15, 20, 3, 2, 11, 4, 16, 14, 1, 17, 13, 19, 18, 1, 5, 8, 19, 3, 14, 18, 2, 7, 20, 9, 15, 11, 6, 16, 10, 13, 4, 17, 12, 6, 3, 5, 18, 10, 17, 12, 13, 2, 7, 4, 8, 16, 1, 14, 20, 15, 11, 19, 9, 1, 15, 8, 12, 3, 2, 18, 14, 7, 5, 20, 19, 9, 6, 11, 4, 13, 10, 17, 16, 6, 1, 5, 17, 10, 8, 12, 11, 2, 20, 4, 18, 16, 9, 14, 7, 15, 3, 19, 13, 1, 4, 8, 2, 3, 16, 18, 6, 7, 19, 10, 12, 20, 9, 11, 14, 13, 5, 17, 15, 6, 13, 5, 11, 12, 7, 2, 1, 9, 17, 4, 10, 16, 20, 14, 8, 15, 18, 19, 3, 1, 12, 8, 6, 3, 9, 18, 19, 7, 4, 10, 2, 20, 5, 11, 16, 13, 17, 15, 14, 6, 7, 1, 10, 8, 13, 12, 5, 2, 18, 9, 11, 4, 15, 16, 19, 14, 3, 17, 20, 3, 8, 18, 9, 5, 16, 7, 2, 10, 6, 20, 14, 11, 17, 13, 1, 15, 12, 19, 4, 6, 19, 8, 1, 12, 18, 2, 15, 9, 5, 11, 20, 4, 13, 16, 7, 14, 10, 17, 3, 6, 4, 1, 14, 3, 11, 18, 17, 5, 8, 10, 16, 20, 7, 13, 12, 15, 9, 19, 2, 8, 4, 5, 3, 7, 18, 12, 2, 20, 10, 9, 19, 11, 15, 16, 6, 14, 13, 17, 1, 6, 12, 1, 16, 3, 20, 18, 11, 10, 9, 2, 17, 4, 14, 13, 7, 15, 5, 19, 8, 18, 13, 5, 19, 7, 10, 12, 3, 20, 1, 9, 8, 11, 2, 16, 15, 14, 6, 17, 4, 6, 17, 1, 7, 8, 18, 10, 5, 2, 16, 4, 3, 14, 12, 13, 9, 15, 20, 19, 11, 3, 6, 18, 1, 5, 2, 7, 15, 12, 4, 20, 8, 9, 14, 11, 10, 16, 13, 17, 19, 6, 20, 1, 11, 8, 7, 10, 18, 12, 17, 2, 9, 4, 5, 14, 16, 13, 3, 19, 15, 3, 10, 5, 1, 20, 13, 2, 4, 9, 12, 11, 8, 16, 18, 15, 6, 17, 7, 19, 14, 6, 5, 1, 9, 8, 17, 18, 3, 7, 11, 10, 19, 12, 16, 4, 20, 14, 2, 13, 15, 3, 1, 5, 14, 20, 18, 2, 6, 9, 7, 11, 13, 16, 4, 15, 8, 17, 10, 19, 12, 6, 11, 1, 19, 8, 16, 18, 5, 7, 3, 10, 15, 12, 20, 4, 9, 14, 17, 13, 2};
        // Table read for serie 2, in the same pair layout.
        if (serie == 2) gg = new int[] {
        		15 ,19 ,9 ,11 ,10 ,17 ,4 ,8 ,3 ,14 ,12 ,13 ,1 ,18 ,2 ,6 ,7 ,20 ,5 ,16 ,
				6 ,18 ,14 ,17 ,8 ,15 ,10 ,13 ,2 ,4 ,12 ,16 ,3 ,5 ,1 ,19 ,9 ,20 ,7 ,11 ,
			    15 ,16 ,6 ,8 ,5 ,18 ,4 ,19 ,14 ,20 ,2 ,12 ,1 ,11 ,7 ,13 ,9 ,17 ,3 ,10 ,
				5 ,8 ,6 ,16 ,11 ,14 ,12 ,19 ,1 ,13 ,4 ,18 ,10 ,20 ,7 ,17 ,2 ,15 ,3 ,9 ,
				3 ,6 ,4 ,5 ,10 ,11 ,12 ,15 ,17 ,20 ,8 ,16 ,2 ,13 ,1 ,9 ,18 ,19 ,7 ,14 ,
				9 ,14 ,11 ,13 ,8 ,17 ,5 ,15 ,3 ,20 ,4 ,6 ,7 ,12 ,1 ,10 ,16 ,18 ,2 ,19 ,
				7 ,8 ,11 ,20 ,5 ,19 ,3 ,13 ,4 ,9 ,6 ,12 ,10 ,15 ,2 ,16 ,17 ,18 ,1 ,14 ,
				16 ,19 ,4 ,12 ,6 ,15 ,8 ,14 ,5 ,20 ,13 ,17 ,2 ,18 ,1 ,7 ,3 ,11 ,9 ,10 ,
				5 ,12 ,9 ,16 ,8 ,19 ,6 ,17 ,1 ,3 ,15 ,18 ,4 ,7 ,2 ,11 ,13 ,20 ,10 ,14 ,
				7 ,10 ,1 ,17 ,3 ,16 ,8 ,12 ,11 ,19 ,18 ,20 ,6 ,14 ,4 ,15 ,2 ,5 ,9 ,13 ,
				9 ,12 ,4 ,16 ,6 ,19 ,5 ,14 ,3 ,7 ,11 ,17 ,1 ,20 ,2 ,10 ,8 ,18 ,13 ,15 ,
				10 ,19 ,2 ,8 ,5 ,6 ,3 ,17 ,13 ,14 ,1 ,16 ,11 ,15 ,12 ,18 ,4 ,20 ,7 ,9 ,
				4 ,10 ,9 ,19 ,16 ,17 ,12 ,14 ,1 ,6 ,15 ,20 ,8 ,13 ,5 ,7 ,2 ,3 ,11 ,18 ,
				16 ,20 ,7 ,19 ,5 ,13 ,3 ,8 ,6 ,10 ,14 ,15 ,12 ,17 ,4 ,11 ,1 ,2 ,9 ,18 ,
				5 ,10 ,8 ,9 ,4 ,17 ,14 ,19 ,1 ,15 ,3 ,18 ,11 ,12 ,6 ,20 ,13 ,16 ,2 ,7 ,
				10 ,16 ,19 ,20 ,5 ,9 ,1 ,8 ,6 ,11 ,7 ,15 ,3 ,12 ,4 ,13 ,2 ,17 ,14 ,18 ,
				7 ,16 ,17 ,19 ,5 ,11 ,8 ,20 ,6 ,13 ,9 ,15 ,1 ,12 ,3 ,4 ,2 ,14 ,10 ,18 ,
				8 ,10 ,2 ,9 ,15 ,17 ,4 ,14 ,1 ,5 ,12 ,20 ,13 ,18 ,6 ,7 ,3 ,19 ,11 ,16 ,
				10 ,12 ,6 ,9 ,5 ,17 ,14 ,16 ,1 ,4 ,3 ,15 ,8 ,11 ,2 ,20 ,13 ,19 ,7 ,18};
        s = "";
        try {
        	// Standings are read from a teletext page; serie 1 and 2 change the page number.
        	tv = "http://www.televideo.rai.it/televideo/pub/solotesto.jsp?pagina=203&sottopagina=1";
            URL u = new URL(tv);
            if (serie == 1) u = new URL(tv.replace("203", "210"));
            if (serie == 2) u = new URL(tv.replace("203", "295"));
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String l;
            while ((l = in.readLine()) != null) s += l + "\n";
            in.close();
            con.disconnect();
            
            // The leading comma leaves qn[0] empty, so team numbers start at 1 and match the
            // fixture tables.
            qq = ",ATALANTA,BOLOGNA,CAGLIARI,EMPOLI,FIORENTINA,FROSINONE,GENOA,H.VERONA,INTER,JUVENTUS,LAZIO,LECCE,MILAN,MONZA,NAPOLI,ROMA,SALERNITANA,SASSUOLO,TORINO,UDINESE";
            if (serie == 1) qq = ",BARI,PALERMO,CITTADELLA,REGGIANA,COSENZA,ASCOLI,CREMONESE,CATANZARO,PARMA,FERALPISALO,PISA,LECCO,SUDTIROL,SPEZIA,TERNANA,SAMP,VENEZIA,COMO,BRESCIA,MODENA";
            if (serie == 2) qq = ",Leicester,Tottenham,Liverpool,Southampt.,Chelsea,Everton,Wolverham.,Crystal P.,AstonVilla,Arsenal,Manch.City,Newcastle,West Ham,Leeds,Manch.Utd,Brighton,Fulham,W.Bromwich,Burnley,Sheffield";
        } catch (Throwable t) {
        	// On a network failure nothing is simulated and pages keeps no text.
        	return;
        }
        String[] qn = qq.split(",");
        // With these lists teamCount is 20.
        teamCount = qn.length - 1;
        pageIndex = 0;
        // Pages 0 to 2(n − 1) + 1: page 0 is the current standings, 1 to 2(n − 1) one per round,
        // and the last the scorers; for 20 teams, 0 to 39.
        for (i = 0; i <= (teamCount - 1) * 2 + 1; i++) pages[i] = "";
        //Simulazione Campionato
        j = 0;
        HashMap<String, Integer> wc = new HashMap<String, Integer>();
        // Strips markup, removes "(-2)" notes and collapses spaces so each team's row splits on
        // single spaces.
        s = stripTags(s).replace("(-2)", "").replaceAll(" +", " ");
        if (serie == 2) {
        	// For serie 2 only the section after "Inglese" is searched.
        	s = substringBetween(s, "Inglese", "\n\n\n\n\n\n\n\n");
        }
        for (String teamName : qn) {
            if (teamName.length() == 0) continue;
            j++;
            if (serie < 2) i = s.indexOf(teamName) + teamName.length();
            if (serie > 1) {
            	i = s.indexOf(" "+teamName+" ") + teamName.length() + 1;
            }
            // Tokens after the team name on its row, minus any holding '(', give qv from the first
            // number and qg from the sum of the next three; e.g. "45 14 3 1" gives qv 45 and qg
            // 18.
            String[] s3 = substringBetween(s,teamName + " ", "\n").split(" ");
            String sx = "";
            for (int i3 = 0; i3 < s3.length; i3++) {
            	if (!s3[i3].contains("(")) {
            		sx += s3[i3]+" ";
            	}
            }
            s3 = sx.split(" ");
            qg[j] = Integer.parseInt(s3[1]) + Integer.parseInt(s3[2]) + Integer.parseInt(s3[3]);
            qv[j] = Integer.parseInt(s3[0]);
            wc.put(teamName, qv[j]);
            // Three-char tag used in scorer labels; two names sharing a prefix get fixed tags
            // instead.
            qn2[j] = (teamName + "  ").substring(0, 3);
            if (teamName.equals("Manch.Utd")) qn2[j] = "M.U";
            if (teamName.equals("Manch.City")) qn2[j] = "M.C";
            for (k = 0; k <= maxRound; k++) {
                gn[j][k] = "" + (k + 1);
            }
        }
        // Page 0 lists the real standings, highest points first.
        for (Map.Entry<String, Integer> entry : sortByValue(wc).entrySet()) {
            appendLine((entry.getKey() + "            ").substring(0, 12) + pad("" + entry.getValue(), "  "));
        }

        for (i = 1; i <= teamCount; i++) {
            // Names are padded or cut to 12 chars so the tables line up in <pre>.
            qn[i] = (qn[i] + "            ").substring(0, 12);
        }
        mv = 0;
        // mv is the highest point total and mg the most games played, each kept at least 1 for the
        // divisions below.
        for (i = 1; i <= teamCount; i++) if (qv[i] > mv) mv = qv[i];
        if (mv == 0) mv = 1;
        mg = 0;
        for (i = 1; i <= teamCount; i++) if (qg[i] > mg) mg = qg[i];
        if (mg == 0) mg = 1;
        // Scales each team's points to mg games as its strength, e.g. 30 points from 15 games with
        // mg 16 gives 32.
        for (i = 1; i <= teamCount; i++) qv[i] = (int) (qv[i] * mg * 1.0 / qg[i]);

        for (i = 0; i < maxRound * maxTeams; i++) nr[i] = 0;
        x = 0;
        m = 0;
        // Rows 1 to n(n − 1)/2 take the table's pairs in order; each is mirrored with home and
        // away swapped at row x + n(n − 1)/2 for the second half, unless the table holds a full
        // season, in which case both halves are read from it.
        for (i = 1; i <= teamCount - 1; i++) {
            for (j = 0; j < teamCount / 2; j++) {
                x++;
                g[x][0] = gg[m++];
                g[x][1] = gg[m++];
                g[teamCount * (teamCount - 1) / 2 + x][1] = g[x][0];
                g[teamCount * (teamCount - 1) / 2 + x][0] = g[x][1];
                if (gg.length == teamCount*(teamCount - 1)*2) {
	                // The full-season table stores second-half pairs from offset n(n − 1), two
	                // numbers per fixture.
	                g[teamCount * (teamCount - 1) / 2 + x][0] = gg[teamCount * (teamCount - 1) + (x-1)*2];
                	g[teamCount * (teamCount - 1) / 2 + x][1] = gg[teamCount * (teamCount - 1) + x*2-1];
                }
            }
        }
        HashMap<String, Integer> wc1 = new HashMap<String, Integer>();
        // ip advances n/2 fixtures per step, so each iteration plays one round; 20 teams give ip
        // 0, 10, …, 370, i.e. 38 rounds.
        for (ip = 0; ip < teamCount * (teamCount - 1); ip += teamCount / 2) {
            // Each round lasts 91 to 95 simulated minutes.
            mm = rnd(5) + 91; //minuti
            for (i = 1; i <= teamCount / 2; i++) {
                // v is the strength gap shrunk by a random divisor of 4 to 6, setting home and
                // away thresholds around 530 and 470; e.g. v1 = 1, v2 = 0.5 and divisor 5 give v =
                // 0.1, so 630 home and 370 away.
                v1 = (qv[g[ip + i][0]] + 0.0) / mv;
                v2 = (qv[g[ip + i][1]] + 0.0) / mv;
                v = (v1 - v2) / (rnd(3) + 4);
                vf[i][0] = (0.53 + v) * 1000;
                vf[i][1] = (0.47 - v) * 1000;
                // q picks at random which side starts with the ball.
                q[i] = rnd(2);
                rf[i][0] = rf[i][1] = az[i] = 0;
                res[i] = "";
            }
            for (m = 1; m <= mm; m++) {
                for (i = 1; i <= teamCount / 2; i++) {
                    // A side keeps the ball while its check passes, and the fourth pass in a row
                    // is a goal; each pass adds 15 to the draw, so with threshold 630 the first
                    // pass needs rnd < 615 and the fourth rnd < 570. A failed check or a goal
                    // resets az and hands the ball over.
                    if (rnd(1000) + (++az[i]) * 15 < vf[i][q[i]]) {
                        //per saltare le prime X min. aumentare 4
                    	if (az[i] < 4) continue;
                        x = rnd(100);
                        for (j = 0; j < maxRound; j++) if (x < px[j]) break;

                        // Scorer label such as "3(INT)"; wc1 counts goals per label for the scorer
                        // page.
                        String g1 = gn[g[ip + i][q[i]]][j + 1] + "(" + qn2[g[ip + i][q[i]]] + ")";
                        wc1.put(g1, (wc1.containsKey(g1) ? wc1.get(g1) : 0) + 1);
                        // nr counts goals per team and scorer slot; g keeps the running score of
                        // the fixture.
                        nr[(g[ip + i][q[i]] - 1) * maxRound + j]++;
                        g[ip + i][q[i] + 2] = ++rf[i][q[i]];
                        // Each goal is listed as "label,minute" after the score line.
                        res[i] += " " + g1 + "," + m;
                    }
                    az[i] = 0;
                    q[i] = 1 - q[i];
                }
            }
            // Round page number, e.g. for 20 teams ip 0 gives page 1 and ip 10 gives page 2.
            pageIndex = ip * 2 / teamCount + 1;
            appendLine("g. " + (pageIndex));
            for (i = 1; i <= teamCount / 2; i++) {
                n1 = g[ip + i][0];
                n2 = g[ip + i][1];
                r1 = rf[i][0];
                r2 = rf[i][1];

                appendLine(qn[n1] + " " + qn[n2] + " " + pad(r1 + "", "   ") + " " + pad(r2 + "", "   ") + pad("", "    ") + res[i]);
                int p = 0;
                // p is +1 for a home win, 0 for a draw and −1 for an away win; the indexing below
                // turns p into the column numbers listed at cl.
                if (r1 > r2) p = 1;
                else if (r1 < r2) p = -1;
                b = 0;
                if (p == 1) b = 1;
                // Points: a home win gives 1 + 1 + 1 = 3, a draw 1, a loss 0; the away side gets
                // (1 − p) + b on the same 3/1/0 scale.
                cl[n1][0] += p + 1 + b;
                b = 0;
                if (p == -1) b = 1;
                cl[n2][0] += (1 - p) + b;
                cl[n1][1]++;
                cl[n2][1]++;
                cl[n1][3 - p]++;
                cl[n2][p + 3]++;
                cl[n1][5]++;
                cl[n2][9]++;
                cl[n1][7 - p]++;
                cl[n2][p + 11]++;
                cl[n1][13] += r1;
                cl[n2][13] += r2;
                cl[n1][14] += r2;
                cl[n2][14] += r1;
                cl[n1][15] += p - 1;
                cl[n2][15] -= p;
            }
            for (i = 1; i <= teamCount; i++) {
                // Sort key is points plus goal difference / 100 in integer math, so any difference
                // under 100 adds nothing and the order is by points alone.
                a[i] = cl[i][0] + (cl[i][13] - cl[i][14]) / 100;
                ix[i] = i;
            }
            // Shell sort on positions 1 to n, descending by a, moving ix along with it; the gap
            // starts at n/2 and halves.
            for (k = teamCount / 2; k > 0; k >>= 1) {
                for (i = k; i <= teamCount; i++) {
                    j = i - k;
                    while (j > 0 && a[j] < a[j + k]) {
                        a[0] = a[j];
                        a[j] = a[j + k];
                        a[j + k] = a[0];
                        ix[0] = ix[j];
                        ix[j] = ix[j + k];
                        ix[j + k] = ix[0];
                        j -= k;
                    }
                }
            }
            appendLine("");
            for (i = 1; i <= teamCount; i++) {
                // Table row: position, name and all 16 columns of cl.
                b1 = pad(i + "", "  ") + " " + qn[ix[i]];
                for (j = 0; j < 16; j++) b1 += " " + pad("" + cl[ix[i]][j], "   ");
                appendLine(b1);
            }
            appendLine("");
        }
        // After the last round pageIndex is 2(n − 1); the scorer list goes on the next page.
        pageIndex++;
        Map<String, Integer> hm = sortByValue(wc1);
        j = 0;
        // Lists at most 20 scorers, most goals first.
        for (Map.Entry<String, Integer> entry : hm.entrySet()) {
            appendLine(entry.getKey() + " " + entry.getValue());
            j++;
            if (j == 20) break;
        }
    }

    /**
     * Simulates one season with a new random generator and wraps every page in a div with a
     * numeric id; only the last round's page starts visible. Buttons call toggle_serie with the
     * page id ('|' stands in for double quotes until the replace). The toggle_serie function must
     * come from the page itself; main adds it with script().
     */
    static String serie(int sx) {
        int i;
        random = new Random();
        simulateLeague(sx);
        String s = "<html><head><meta name='viewport' content='width=device-width, initial-scale=1'></head><body><font color='000080'><div align='left'><pre>";
        for (i = 0; i <= (teamCount - 1) * 2 + 1; i++) {
        	String s1 = "<td><div id=" + i + " style=|display: " + ((i == (teamCount - 1) * 2) ? "block" : "none") + ";|>" + pages[i] + "</div></td>";
        	s += s1.replace("|","\"");
        }
        s += "</pre></div></font><input type=button value='classifica attuale' onclick=toggle_serie(0)><br><br>";
        s += "</pre></div></font>Andata<br>";
        for (i = 1; i <= (teamCount - 1) * 2; i++) {
        	// Round buttons 1 to n − 1 are the first half; the "Ritorno" label appears before
        	// button n.
        	s += (i == teamCount ? "<br>Ritorno<br>" : "");
        	s += "<input type=button value=" + i + " onclick=toggle_serie("+i+")> ";
        }
        // After the loop i equals 2(n − 1) + 1, the scorer page id.
        s += "<br><br><input type='button' value='marcatori' onclick=toggle_serie("+i+")>";
        s += "</body></html>";
        return s;
    }

    /**
     * Builds a calendar PDF from Ptt markup: the "santi" resource gives one line per day of the
     * year, and the line for today (DAY_OF_YEAR − 1) is inserted after the "Easter" line. A clock,
     * a QR code and a barcode are appended before pdf() writes 1.pdf.
     */
    static String calendarPdf() {
        String s;
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        String[] ss = readfile("santi").replace("\r", "").split("\n");
        String ptt = Ptt.cal().replace("\nEaster\n", "\nEaster\n" + ss[c.get(Calendar.DAY_OF_YEAR) - 1] + "\n");
        ptt = ".z\n" + ptt + Ptt.clock(300, 600, 190, "")
                + ".xy80,350\n.qr=Paolo Neri\n";

        s = pdf(ptt + ".sp\n.cg#000000\n.bar=Paolo Neri\n", "1.pdf");
        print(s);
        return s;
    }

    /**
     * Fahrenheit to Celsius with one decimal, e.g. 212 gives "100.0".
     */
    static String celsius(double temperature) {
    	return String.format("%.1f",(temperature - 32) * 5.0 / 9).replace(",", ".");
    }
    
    /**
     * t is in seconds since the epoch, multiplied by 1000 for Date, and formatted in the default
     * time zone.
     */
    static String dateformat(long t, String format) {
        return new SimpleDateFormat(format).format(new Date(t*1000));
    }

    /**
     * Geocodes a place name and reads the first "coordinates":[lng,lat] pair, returning it lat
     * first, e.g. [8.29,46.12] gives "46.12,8.29". Returns "" when no match is found or on any
     * error.
     */
    static String getcoord(String loc) {
        String url = "https://api.jawg.io/places/v1/search?text=_LOC_";
        String s, l, lat, lng;
        try {
            URL u = new URL(url.replace("_LOC_", encode(loc)) + token);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            s = "";
            while ((l = in.readLine()) != null) s += l;
            in.close();
            lat = lng = "";
            if (s.indexOf("\"coordinates\":") > 0) {
                lng = substringBetween(s, "\"coordinates\":[", "]");
                lat = substringAfter(lng, ",");
                lng = substringBefore(lng, ",");
            }
            con.disconnect();
            return lat.length() == 0 ? "" : lat + "," + lng;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverse geocodes "lat,lng" to the first freeformAddress in the XML reply; "Invalid request"
     * gives "", other failures return the exception text.
     */
    static String getaddr(String ll) {
        String url = "https://api.tomtom.com/search/2/reverseGeocode/_LL_.xml?key=YOUR_TOMTOM_API_KEY";
        String s, s1, l;
        try {
            URL u = new URL(url.replace("_LL_", ll));
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            s1 = "";
            while ((l = in.readLine()) != null) s1 += l;
            in.close();
            s = "";
            if (!s1.contains("Invalid request")) {
                s = substringBetween(s1, "<freeformAddress>", "</freeformAddress>");
            }
            con.disconnect();
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            return e + "";
        }
    }

    /**
     * Reads the first "elevation": value and formats it with two decimals; "null" or any error
     * gives "".
     */
    static String getelev(String latlon) {
        String url = "https://api.jawg.io/elevations?locations=_LL_";
        String s, el, l;
        try {
            URL u = new URL(url.replace("_LL_", latlon) + token);
            HttpURLConnection con = (HttpURLConnection) u.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            s = "";
            while ((l = in.readLine()) != null) s += l;
            in.close();
            con.disconnect();
            el = substringBetween(s, "\"elevation\":", ",");
            return el.equals("null") ? "" : String.format("%.2f", Float.parseFloat(el)).replace(",", ".");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * ll must be "lat,lng"; the reply is joined without line breaks and its numeric references
     * decoded. Network and parse errors go to the caller.
     */
    static String forecast(String ll) throws Exception {
        String lat = ll.split(",")[0];
        String lng = ll.split(",")[1];
        String l;
        String url = "https://api.openweathermap.org/data/2.5/forecast?lat=_LAT_&lon=_LON_&units=metric&appid=YOUR_OPENWEATHERMAP_APP_ID";
        URL u = new URL(url.replace("_LAT_", lat).replace("_LON_", lng));
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String s = "";
        while ((l = br.readLine()) != null) s += l;
        br.close();
        con.disconnect();
        return decode(s);
    }
    
    /**
     * Builds a Ptt weather report and writes it as 1.pdf. The header values come from the first
     * match of each key in the reply, so from its first entries; the table then has one row per
     * forecast entry. Wind is converted from m/s to km/h (5 becomes 18), and an entry without
     * "rain" shows 0.0. After a parse error the part already built is still written.
     */
    static void meteo(String lat, String lng) {
        String ptt = "";
        int i;
        double temperature, pressure, cloudCover, humidity, windBearing, windSpeed, precipIntensity, precipProbability;
        String pos, date, summary;
        try {
            pos = getaddr(lat + "," + lng);
            if (elevation.length() == 0) elevation = getelev(lat + "," + lng);
            String s = forecast(lat + "," + lng);
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            date = format.format(new Date());
            summary = substringBetween(s, "\"description\":\"", "\"");
            temperature = parseDecimal(substringBetween(s, "\"feels_like\":", ","));
            humidity = parseDecimal(substringBetween(s, "\"humidity\":", ","));
            windSpeed = 3.6 * parseDecimal(substringBetween(s, "\"wind\":{\"speed\":", ","));
            windBearing = parseDecimal(substringBetween(s, "\"deg\":", ","));
            cloudCover = parseDecimal(substringBetween(s, "\"clouds\":{\"all\":", "}"));
            pressure = parseDecimal(substringBetween(s, "\"pressure\":", ","));
            if (locationName.length() > 0) pos = locationName + " - " + pos;
            if (pos.length() > 0) ptt += pos + "\n";
            ptt += ".blu\ntime: " + date + "\nlatitude: " + lat + " longitude: " + lng
                    + "\nelevation: " + elevation + "\n";
            ptt += ".bla\n" + summary + "\n";
            ptt += "temperature: " + temperature + "\n";
            ptt += "humidity: " + humidity +
                    "\nwind speed: " + round(windSpeed) + " direction: " + windBearing +
                    "\ncloud cover: " + cloudCover + "\npressure: " + pressure + "\n.sp\n";
            JSONObject jo = new JSONObject(s);
            JSONObject city = jo.getJSONObject("city");
            ptt += city.getString("name")
                    + " sunrise/sunset: " + dateformat(city.getLong("sunrise"),"HH:mm:ss") + " " + dateformat(city.getLong("sunset"),"HH:mm:ss") + "\n";
            ptt += ".foar,p,8\n";
            ptt += ".tb10,.5,82,92,42,42,42,42,42,42,42,42\n";
            ptt += ".row\ndate-time\nsummary\ntemperat.\nprecip. intensity\nprobab.\nhumidity\nwind speed\ndirection\ncloud cover\npressure\n";
            JSONArray arr = jo.getJSONArray("list");
            for (i = 0; i < arr.length(); i++) {
                JSONObject data = arr.getJSONObject(i);
                JSONObject main = data.getJSONObject("main");
                temperature = main.getDouble("temp");
                pressure = main.getDouble("pressure");
                humidity = main.getDouble("humidity");
                date = data.getString("dt_txt");
                summary = data.getJSONArray("weather").getJSONObject(0).getString("description");
                cloudCover = data.getJSONObject("clouds").getDouble("all");
                windSpeed = 3.6 * data.getJSONObject("wind").getDouble("speed");
                windBearing = data.getJSONObject("wind").getDouble("deg");
                precipIntensity = 0.0;
                if (data.has("rain")) precipIntensity = data.getJSONObject("rain").getDouble("3h");
                precipProbability = data.getDouble("pop");
                ptt += ".row\n" + date + "\n" + summary + "\n" + temperature + "\n" + precipIntensity + "\n" + precipProbability + "\n" +
                        humidity + "\n" + round(windSpeed) + "\n" + windBearing + "\n" + cloudCover + "\n" + pressure + "\n";
            }
            ptt += ".et\n";
        } catch (Exception e) {
            e.printStackTrace();
        }
        pdf(ptt, "1.pdf");
    }

    /**
     * An empty lng means lat is a place name: it is kept in locationName, then geocoded, and "…
     * not found" is returned on no match. Weather fields stay 0 when the reply has no
     * "feels_like". With pdf set, meteo also writes the full report. Returns an HTML table; errors
     * return the exception text.
     */
    static String getpos(String lat, String lng) {
        String meteo, summary, s1, s2, ll, pos, lat1, lng1;
        double temperature, pressure, cloudCover, humidity, windBearing, windSpeed;
        locationName = lng.length() == 0 ? lat : "";
        lat = lat.toLowerCase();
        try {
            if (lng.length() == 0) {
                s2 = getcoord(lat);
                if (s2.length() == 0) {
                    return lat + " not found";
                } else {
                    String[] coord = s2.split(",");
                    lat = coord[0];
                    lng = coord[1];
                }
            }
            // Coordinates are rounded to four decimals through float, e.g. "46.12571" gives
            // "46.1257", so every later request uses the same text.
            lat1 = String.format("%.4f", Float.parseFloat(lat)).replace(",", ".");
            lng1 = String.format("%.4f", Float.parseFloat(lng)).replace(",", ".");
            ll = lat1 + "," + lng1;
            pos = getaddr(lat1+","+lng1);
            elevation = getelev(ll);
            summary = "";
            temperature = humidity = windSpeed = windBearing = cloudCover = pressure = 0.0;
            s2 = forecast(ll);
            if (s2.contains("feels_like")) {
                summary = substringBetween(s2, "\"description\":\"", "\"");
                temperature = parseDecimal(substringBetween(s2, "\"feels_like\":", ","));
                humidity = parseDecimal(substringBetween(s2, "\"humidity\":", ","));
                windSpeed = 3.6 * parseDecimal(substringBetween(s2, "\"wind\":{\"speed\":", ","));
                windBearing = parseDecimal(substringBetween(s2, "\"deg\":", ","));
                cloudCover = parseDecimal(substringBetween(s2, "\"clouds\":{\"all\":", "}"));
                pressure = parseDecimal(substringBetween(s2, "\"pressure\":", ","));
            }

            meteo = summary + ", temperature: <b>" + temperature + "</b>" +
                    " humidity: " + humidity +
                    " wind speed: " + round(windSpeed) + " direction: " + windBearing +
                    " cloud cover: " + cloudCover + " pressure: " + pressure;
            if (pdf) meteo(lat1, lng1);
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            s2 = format.format(new Date()) + "<br>"
                    + ll + "<br>" + pos
                    + "<br>elevation: <b>" + elevation + "</b><br>" + meteo
                    + " sunrise/sunset: " + sun.sun(ll.split(","));
            s1 = "<table cellpadding=5><td>&nbsp;</td><td>\n" + s2 + "\n</td></table>\n";
            return s1;
        } catch (Exception e) {
            e.printStackTrace();
            return e + "";
        }
    }

    /**
     * Runs the generator on a thread asking for a 64,000,000-byte stack, a size the platform may
     * ignore, and waits for it. The result passes through a.htm: the thread saves it and load
     * reads it back. After a StackOverflowError nothing is saved, so load returns an older a.htm
     * or the exception text.
     */
    static String sudoku(int n) {
        num = n;
        Thread t = new Thread(null, null, "sudoku", 64000000) {
            public void run() {
                String s;
                try {
                    sudoku.sudoku(num);
                    if (pdf) s = pdf(sudoku.ptt, "1.pdf");
                    else s = readfile("sudoku.htm").replace("_TABLE1_", sudoku.htm1).replace("_TABLE2_", sudoku.htm2);
                    save(s, "a.htm");
                } catch (StackOverflowError e) {
                    print("" + e.getStackTrace());
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (Throwable tw) {
            print("" + tw);
        }
        return load("a.htm");
    }

    /**
     * Reads every phone row; numbers lose spaces and dashes, and only the first name seen for each
     * number is kept. names is keyed by lowercased name in sorted order, so a later distinct
     * number for the same name replaces the earlier one. The output is a PDF list, or an HTML
     * radio list placed at _RADIO_ in contacts.htm with the count and the device's own number.
     */
    static String contacts() {
        String s1, s2, ptt = "", name, phone;
        teamCount = 0;
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        Map<String, String> phones = new TreeMap<>();
        Map<String, String> names = new TreeMap<>();
        try {
            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                name = name.toLowerCase();
                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll(" +", "").replace("-", "");
                if (!phones.containsKey(phone)) {
                    phones.put(phone, name);
                    names.put(name, phone);
                }
            }
        } finally {
            cursor.close();
        }
        s2 = "";
        s1 = s2;
        for (String k : names.keySet()) {
            name = k;
            phone = names.get(k);
            s1 += name + " " + phone + "\n";
            s2 += "<input type='radio' name='num' value='" + escapeHtml(phone) + "'> " + escapeHtml(name) + " " + escapeHtml(phone) + "<br>";
        }
        String s;
        if (pdf) {
            s = pdf(".z\n" + s1 + ".p\n" + ptt, "1.pdf");
        }
        else {
            TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            s2 = names.size() + " contacts of " + tMgr.getLine1Number() + ":<br>" + "<br>"+s2;
            s = readfile("contacts.htm").replace("_RADIO_", s2);
        }
        return s;
    }

    /**
     * Only opens the SMS composer with number and text filled in; the user sends it. Always
     * returns "SMS".
     */
    static String sms(String phone, String msg) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phone));
        intent.putExtra("sms_body", msg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return "SMS";
    }

    /**
     * Opens the messaging app's send link with the URL-encoded text, or its store page with a
     * toast if it is not installed. Always returns "WHATSAPP".
     */
    static String whatsapp(String phone, String msg) {
        final String packageName = "com.whatsapp";
        if (isappInstalled(packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=" + Uri.encode(msg) + "&phone=" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName));
            Toast.makeText(context, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
            goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(goToMarket);
        }
        return "WHATSAPP";
    }

    /**
     * Settings text is saved as ke.ini, in Downloads when inside the app.
     */
    static void saveIni(String ini) {
        save(ini, "ke.ini");
    }

    /**
     * Returns the saved settings, or the exception text when none were saved yet.
     */
    static String onload() {
        return load("ke.ini");
    }

    // the words of the dictionary that fit the pattern, where # stands for any one letter
    static String wordSearch(String q) {
        // Pattern.quote wraps the text in \Q…\E and each '#' becomes "\E.\Q", so "c#t" gives
        // \Qc\E.\Qt\E and matches "cat"; matches() needs the whole first column to fit. The file
        // is lang + ".d", so "it.d" by default.
        String s = "", p = Pattern.quote(q.toLowerCase()).replace("#", "\\E.\\Q");
        for (String l : readfile(lang + ".d").split("\n")) {
            String[] cols = l.split("\t");
            if (cols[0].matches(p)) s += cols[0] + " " + cols[1] + "<br>\n";
        }
        return s.length() == 0 ? "NESSUN RISULTATO" : s;
    }

    static String script(String s) {
    	// Adds toggle_serie before </head>: it shows the div whose id equals n and hides every
    	// other one from 0 to 2(n − 1) + 1.
    	String s1 = "<script>function toggle_serie(n) {for(i=0;i<="+((teamCount-1)*2+1)+";++i) { var e=document.getElementById(i);if (i!=n) e.style.display='none'; else e.style.display='block'; }} </script>";
    	return s.replace("</head>", s1+"</head>");
    }
    /**
     * Desktop runner: the first argument picks the generator, and no argument simulates the first
     * league. Most branches write the result to a.htm in UTF-8 and open it through the command
     * shell; TV, CAL and TEST print or write their own output and return early.
     */
    public static void main(String[] args) throws Exception {
        String s = "", p0, lat, lng, htm;
        int sz = 0, r = 0, pg;
        elevation = "";
        if (args.length == 0) {
            s = script(serie(0));
        } else {
            p0 = args[0];
            if (p0.equals("SERIEB")) s = script(serie(1));
            else if (p0.equals("LEAGUE")) s = script(serie(2));
            else if (p0.equals("LL") || p0.equals("GETPOS")) {
                // Default coordinates used when no position is given; a single extra argument is
                // treated as a place name.
                lat = "46.12571";
                lng = "8.293443";
                if (args.length > 1) {
                    lat = args[1];
                    if (args.length > 2) lng = args[2];
                    else lng = "";
                }
                // A third argument (lng) also turns on PDF output.
                if (args.length > 2) pdf = true;
                s = getpos(lat, lng).replace("<br>", ": ");
                print(stripTags(s));
            } else if (p0.equals("SUDOKU")) {
                if (args.length > 1) r = Integer.parseInt(args[1]);
                if (args.length > 2) pdf = true;
                s = sudoku(r);
                print(sudoku.s2);
            } else if (p0.equals("IT") || p0.equals("ES") || p0.equals("EN") || p0.equals("DE") || p0.equals("FR") || p0.equals("PT") || p0.equals("LT")) {
                lang = p0.toLowerCase();
                if (args.length > 1) sz = Integer.parseInt(args[1]);
                if (args.length > 2) r = Integer.parseInt(args[2]);
                if (args.length > 3) pdf = true;
                s = cw.cw(lang, sz, r, pdf);
            } else if (p0.equals("DICT")) {
                s = dict(args[1], args[2]);
                print(s);
            } else if (p0.equals("TV")) {
                pg = 103;
                if (args.length > 1) pg = Integer.parseInt(args[1]);
                print(stripTags(tv(pg)));
                return;
            } else if (p0.equals("TW")) {
                String q = "#print";
                if (args.length > 1) q = args[1];
                s = wordSearch(q);
            } else if (p0.equals("CAL")) {
            	calendarPdf();
            	return;
            } else if (p0.equals("TEST")) {
            	// Runs the base64 decoder on a fixed sample and the karaoke parser on a sample
            	// link, printing only the lyrics.
            	Ptt.b64dec("TVRoZAAAAAYAAQABAARNVHJrAAAAxACRKHgEgSh4BJEpeASBKXgEkSp4BIEqeASRK3gEgSt4BJEseASBLHgEkS14BIEteASRLngEgS54BJEveASBL3gEkSh4AoEoeAKRKXgCgSl4ApEqeAKBKngCkSt4AoEreAKRLHgCgSx4ApEteAKBLXgCkS54AoEueAKRL3gCgS94ApEweAKBMHgCkTF4AoExeAKRMngCgTJ4ApEzeAKBM3gCkTR4AoE0eAKRNXgCgTV4ApE2eAKBNngCkTd4AoE3eAD/LwA=");
            	print(kara("http://karaoke.example/Artisti/gianni morandi/la fisarmonica gianni morandi.kar"));
            	return;
            }
        }
        htm = "a.htm";
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(htm), "utf-8"));
        pw.print(s);
        pw.close();
        // Opens the page through the Windows shell; the file URL names a fixed folder, so it shows
        // the a.htm stored there.
        String[] cmd = {"cmd", "/c", "start chrome file:///C:/java/" + htm};
        Process process = Runtime.getRuntime().exec(cmd);
        process.waitFor();
    }
}
