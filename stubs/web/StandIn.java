// Stand-in for the web services the code calls (teletext, geocoding, elevation, reverse geocoding,
// weather forecast, karaoke files): an HTTP and HTTPS proxy on localhost that answers them itself,
// from its data files in stubs/web and computed from each request. Https is answered after CONNECT
// with the certificate that the build makes (javax.net.ssl.keyStore).
package web;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class StandIn {
    static ServerSocket server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println((server == null ? "a stand-in already listens on localhost:" : "stand-in listening on localhost:") + port);
        if (server != null) Thread.currentThread().join();
    }

    // starts the proxy once in this JVM, unless one already serves the port
    public static synchronized void start(int port) throws Exception {
        if (server != null) return;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static String line(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String[] req = line(in).split(" ");
            while (line(in).length() > 0) ;
            if (req[0].equals("CONNECT")) {
                String host = req[1].split(":")[0];
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                SSLSocket ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(s, host, 443, true);
                ssl.setUseClientMode(false);
                InputStream sin = ssl.getInputStream();
                String[] inner = line(sin).split(" ");
                while (line(sin).length() > 0) ;
                answer(ssl.getOutputStream(), host, inner[1]);
                ssl.close();
            } else {
                URI u = new URI(req[1]);
                answer(s.getOutputStream(), u.getHost(), u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery()));
            }
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void answer(OutputStream out, String host, String path) throws Exception {
        String q = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
        byte[] body;
        String type = "application/json";
        if (host.equals("www.televideo.rai.it")) {
            type = "text/html";
            body = teletext(param(q, "pagina"), param(q, "sottopagina")).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/places/")) {
            String[] p = place(param(q, "text"));
            body = ("{\"type\":\"FeatureCollection\",\"features\":["
                    + (p == null ? "" : "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + p[2] + "," + p[1] + "]},\"properties\":{\"label\":\"" + p[4] + "\"}}")
                    + "]}").getBytes();
        } else if (path.startsWith("/elevations")) {
            String[] ll = param(q, "locations").split(",");
            // The elevation given is that of the gazetteer row nearest the point, not one measured
            // at the point itself, and the resolution is always 30.
            body = ("[{\"elevation\":" + nearest(ll[0], ll[1])[3] + ",\"location\":{\"lat\":" + ll[0] + ",\"lng\":" + ll[1] + "},\"resolution\":30}]").getBytes();
        } else if (path.startsWith("/search/2/reverseGeocode/")) {
            type = "text/xml";
            String[] ll = path.substring(25, path.indexOf(".xml")).split(",");
            // The address is that of the nearest gazetteer row, however far away it lies, rather
            // than one looked up for that exact position.
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reverseGeocodeResponse><addresses><address><address><freeformAddress>"
                    + nearest(ll[0], ll[1])[4] + "</freeformAddress></address><position>" + ll[0] + "," + ll[1] + "</position></address></addresses></reverseGeocodeResponse>").getBytes();
        } else if (path.startsWith("/data/2.5/forecast")) {
            body = forecast(Double.parseDouble(param(q, "lat")), Double.parseDouble(param(q, "lon"))).getBytes();
        } else if (path.endsWith(".kar")) {
            type = "audio/midi";
            body = kar(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1, path.length() - 4), "UTF-8"));
        } else body = null;
        String head = body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n" : "HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n";
        out.write((head + "Connection: close\r\n\r\n").getBytes());
        if (body != null) out.write(body);
        out.flush();
    }

    static String param(String q, String name) throws Exception {
        for (String p : q.split("&"))
            if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
        return "";
    }

    static String data(String fn) {
        InputStream is = StandIn.class.getResourceAsStream("/web/" + fn);
        if (is == null) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            for (String l; (l = br.readLine()) != null; ) sb.append(l).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // a page from web/tv/PAGE-SUBPAGE.txt; a subpage that doesn't exist is a short page
    static String teletext(String page, String sub) {
        String t = data("tv/" + page + "-" + sub + ".txt");
        return "<html><body><div>Pagina " + page + " - sottopagina " + sub + "</div><pre>\n"
                + (t == null ? "Pagina non disponibile\n" : t) + "</pre></body></html>\n";
    }

    // gazetteer rows: name, lat, lng, elevation, address
    static String[] place(String name) {
        // Only a row whose name equals the whole query, ignoring case and outer spaces, is found,
        // so at most one feature comes back; a real geocoder also matches partial names and
        // returns several candidates.
        for (String l : data("places.txt").split("\n"))
            if (l.split("\t")[0].equalsIgnoreCase(name.trim())) return l.split("\t");
        return null;
    }

    static String[] nearest(String lat, String lng) {
        String[] best = null;
        double bd = Double.MAX_VALUE, la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
        for (String l : data("places.txt").split("\n")) {
            String[] p = l.split("\t");
            double d = Math.pow(Double.parseDouble(p[1]) - la, 2) + Math.pow((Double.parseDouble(p[2]) - ln) * Math.cos(Math.toRadians(la)), 2);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    // 40 three-hourly entries worked out from the place's latitude, season and hour of day
    static String forecast(double lat, double lng) {
        // The forecast is computed from position and clock alone rather than from observed
        // weather. Visibility is always 10000, and the city's id, country and timezone are always
        // 0, empty and 0.
        long now = System.currentTimeMillis() / 1000, t0 = now / 10800 * 10800;
        int doy = (int) (now / 86400 % 365.25);
        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.25) * Math.signum(lat);
        StringBuilder sb = new StringBuilder("{\"cod\":\"200\",\"message\":0,\"cnt\":40,\"list\":[");
        String[] sky = {"clear sky", "few clouds", "scattered clouds", "broken clouds", "overcast clouds", "light rain"};
        for (int i = 0; i < 40; i++) {
            long dt = t0 + 10800L * (i + 1);
            double hour = (dt % 86400) / 3600.0 + lng / 15;
            double temp = 28 - 0.4 * Math.abs(lat) + 9 * season + 4 * Math.sin(2 * Math.PI * (hour - 9) / 24);
            double noise = Math.abs(Math.sin(lat * 12.9898 + lng * 78.233 + dt / 43200.0 * 0.7));
            int clouds = (int) (noise * 100), k = Math.min(5, clouds / 18);
            double wind = 1 + 6 * Math.abs(Math.sin(lng + dt / 86400.0)), pop = k == 5 ? noise : clouds / 400.0;
            sb.append(i > 0 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"pressure\":%d,\"humidity\":%d,\"temp_kf\":0},"
                    + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"0%dd\"}],\"clouds\":{\"all\":%d},"
                    + "\"wind\":{\"speed\":%.2f,\"deg\":%d,\"gust\":%.2f},\"visibility\":10000,\"pop\":%.2f,%s\"dt_txt\":\"%s\"}",
                    dt, temp, temp - wind * 0.4, temp - 1, temp + 1, (int) (1020 - clouds / 5.0), (int) (45 + clouds / 2.5),
                    k == 5 ? 500 : 800 + k, k == 5 ? "Rain" : "Clouds", sky[k], k + 1, clouds,
                    wind, (int) (noise * 360), wind * 1.5, pop, k == 5 ? String.format(Locale.ROOT, "\"rain\":{\"3h\":%.2f},", noise * 3) : "",
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT) {{ setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }}.format(new java.util.Date(dt * 1000))));
        }
        // sunrise and sunset: the sun's declination on the day and the hour angle at the horizon
        double decl = -23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365.25);
        double cosw = Math.max(-1, Math.min(1, -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl))));
        double w = Math.toDegrees(Math.acos(cosw)) / 15, noon = 12 - lng / 15;
        long day = now / 86400 * 86400;
        // The city name is that of the nearest gazetteer row, not of the place the coordinates
        // fall in.
        return sb.append(String.format(Locale.ROOT, "],\"city\":{\"id\":0,\"name\":\"%s\",\"coord\":{\"lat\":%.4f,\"lon\":%.4f},\"country\":\"\",\"timezone\":0,\"sunrise\":%d,\"sunset\":%d}}",
                nearest("" + lat, "" + lng)[0], lat, lng, day + (long) ((noon - w) * 3600), day + (long) ((noon + w) * 3600))).toString();
    }

    // a .kar file: the lyric lines of web/kar/NAME.txt as text events ("/" starts a line, "\" a verse), one note a word
    static byte[] kar(String name) throws Exception {
        // The file is built from a lyric text rather than fetched. Each word gets one note, with
        // pitch 60 plus the word's length, every 48 ticks at 96 ticks per quarter note.
        String t = data("kar/" + name + ".txt");
        if (t == null) return null;
        Sequence seq = new Sequence(Sequence.PPQ, 96);
        Track tr = seq.createTrack();
        tr.add(new MidiEvent(new MetaMessage(1, "@KMIDI KARAOKE FILE".getBytes(), 19), 0));
        tr.add(new MidiEvent(new MetaMessage(1, ("@T" + name).getBytes("windows-1252"), name.length() + 2), 0));
        long tick = 0;
        String mark = "\\";
        for (String l : t.split("\n")) {
            if (l.trim().length() == 0) {
                mark = "\\";
                continue;
            }
            for (String w : l.trim().split(" ")) {
                byte[] b = (mark + w + " ").getBytes("windows-1252");
                mark = "";
                tr.add(new MidiEvent(new MetaMessage(1, b, b.length), tick));
                tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + w.length(), 100), tick));
                tr.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + w.length(), 0), tick + 40));
                tick += 48;
            }
            mark = "/";
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, bo);
        return bo.toByteArray();
    }
}
