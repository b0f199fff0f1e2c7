/*
 * Turns a line-based page markup into a complete PDF 1.4 string, and also builds markup for a
 * month calendar and an analog clock. makepdf resets the static drawing state, then reads one
 * command or text line at a time. Commands move the cursor, set font, size, colours and alignment,
 * open tables and paragraphs, or draw lines, circles and barcodes straight into the current page's
 * content stream. Table cells collect in row until endRow lays them out, starting a new page when
 * the row would cross the bottom margin. write then numbers the objects, records their offsets in
 * the xref table and returns the text, which save stores as one byte per char.
 */
package crossword;

import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

// Page markup (one command a line) to PDF: A4 in points, origin bottom-left, standard fonts
public class Ptt {
    static boolean isapp = false;

    /**
     * New pages start at H - MARGIN, and a line or row that would reach below MARGIN moves to a
     * new page.
     */
    static final int W = 595, H = 842, MARGIN = 36;
    // Helvetica widths of the characters 32..126, in thousandths of the font size
    static final int[] HELV = {278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
        556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556, 1015, 667, 667, 722, 722,
        667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778, 667, 778, 722, 667, 611, 722, 667, 944, 667, 667,
        611, 278, 278, 278, 469, 556, 333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556,
        556, 556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584};

    /**
     * Uses the MIME decoder and maps each byte to the char of the same value, so save() writes the
     * bytes back unchanged; input that throws IllegalArgumentException comes back as given, which
     * lets plain text pass through.
     */
    static String b64dec(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Each char is written as one ISO-8859-1 byte, matching the byte-per-char strings from b64dec
     * and write; a failure is only reported through CrosswordPlugin.print, not thrown.
     */
    static void save(String s, String fn) {
        try {
            FileOutputStream fo = new FileOutputStream(fn);
            fo.write(s.getBytes(StandardCharsets.ISO_8859_1));
            fo.close();
        } catch (Exception e) {
            CrosswordPlugin.print("" + e);
        }
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale, as PDF operands need;
     * e.g. 1/3 becomes "0.33".
     */
    static String f(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /**
     * Sums the HELV widths and scales by size/1000, counting chars outside 32..126 as 556; e.g.
     * "12" at 10 points gives (556 + 556) * 10 / 1000 = 11.12.
     */
    static double width(String s, double size) {
        double w = 0;
        for (char c : s.toCharArray()) w += (c >= 32 && c < 127) ? HELV[c - 32] : 556;
        return w * size / 1000;
    }

    // a table cell: its lines, font, size, colour and alignment
    static class Cell {
        /**
         * lines holds the cell's text already broken into lines, zd selects ZapfDingbats, centre
         * centres each line in its column and rgb is the fill colour as "r g b".
         */
        List<String> lines = new ArrayList<>();
        boolean zd, centre;
        double size;
        String rgb;
    }

    /**
     * Layout state shared by the methods here and reset by makepdf: pages holds one content stream
     * per page and page is the one being written.
     */
    static String title;
    static List<StringBuilder> pages;
    static StringBuilder page;
    /**
     * x is the left edge for text, tables and codes, y the cursor that moves down as things are
     * placed, size the font size for new text and cells, and border the frame width, where 0 draws
     * no frames.
     */
    static double x, y, size, border;
    static boolean zd, centre;
    /**
     * rgb colours text; draw colours lines, circles, cell frames and barcode modules; both are
     * three components from 0 to 1.
     */
    static String rgb, draw;
    /**
     * cols holds the open table's column widths and row its pending cells; row is null outside a
     * table, which sends plain lines to direct text output.
     */
    static double[] cols;
    static List<Cell> row;

    /**
     * The page joins pages at once, so write() emits it even if nothing is drawn on it.
     */
    static void newPage() {
        page = new StringBuilder();
        pages.add(page);
        y = H - MARGIN;
    }

    /**
     * The string is encoded as windows-1252, matching font F1's WinAnsiEncoding, each byte
     * becoming a char of the same value; parentheses and backslashes are escaped so they don't end
     * the PDF literal string early.
     */
    static void text(String s, double tx, double ty, boolean dingbats, double sz, String colour) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(Charset.forName("windows-1252"))) {
            char ch = (char) (c & 0xff);
            if (ch == '(' || ch == ')' || ch == '\\') b.append('\\');
            b.append(ch);
        }
        page.append("BT " + colour + " rg /F" + (dingbats ? 2 : 1) + " " + f(sz) + " Tf " + f(tx) + " " + f(ty) + " Td (" + b + ") Tj ET\n");
    }


    /**
     * The '#' is optional; e.g. "#FF0000" parses to 16711680 and yields "1.00 0.00 0.00".
     */
    static String rgb(String hex) {
        int c = Integer.parseInt(hex.replace("#", ""), 16);
        return f((c >> 16) / 255.0) + " " + f((c >> 8 & 255) / 255.0) + " " + f((c & 255) / 255.0);
    }

    // draws the cells of the current row, as high as its longest cell
    static void endRow() {
        // A row with no cells draws nothing and leaves y where it is.
        if (row == null || row.isEmpty()) return;
        double h = 0;
        // Each line takes size + 2 points and an empty cell still counts as one line; e.g. cells
        // of 1 and 3 lines at 10 points give h = 36.
        for (Cell c : row) h = Math.max(h, Math.max(1, c.lines.size()) * (c.size + 2));
        // The whole row moves to the new page; rows are not split.
        if (y - h < MARGIN) newPage();
        double cx = x;
        // Cells beyond the number of columns are not drawn.
        for (int i = 0; i < row.size() && i < cols.length; i++) {
            Cell c = row.get(i);
            double ly = y;
            for (String l : c.lines) {
                ly -= c.size + 2;
                // A centred line gets half the free space of its column; e.g. "12" at 10 points in
                // a 36-point column gives (36 - 11.12) / 2 = 12.44. Dingbat cells take a width
                // from the size alone, and left-aligned text sits 1 point in.
                double dx = c.centre ? (cols[i] - (c.zd ? c.size * .762 : width(l, c.size))) / 2 : 1;
                text(l, cx + dx, ly + c.size * .2 + 1, c.zd, c.size, c.rgb);
            }
            // Each frame spans the full row height h, so the cells of one row share one box
            // height.
            if (border > 0) page.append(draw + " RG " + f(border) + " w " + f(cx) + " " + f(y - h) + " " + f(cols[i]) + " " + f(h) + " re S\n");
            cx += cols[i];
        }
        // row is emptied but kept, so later lines keep adding cells to the same table.
        y -= h;
        row.clear();
    }

    /**
     * Needs an open table (.tb), since row is null otherwise; the cell copies the current font,
     * alignment, size and colour.
     */
    static Cell cell() {
        Cell c = new Cell();
        c.zd = zd;
        c.centre = centre;
        c.size = size;
        c.rgb = rgb;
        row.add(c);
        return c;
    }

    // modules of a QR code or Code 128 barcode as filled rectangles, from the current position down
    static void code(String s, BarcodeFormat bf, double m, double h) throws Exception {
        BitMatrix bm = new MultiFormatWriter().encode(s, bf, 0, 0);
        // A matrix one row high is a linear barcode whose bars take the full height h; taller
        // matrices get square m-point modules. Example: .bar= uses m = 1, h = 40, so each bar is 1
        // point wide and 40 tall.
        double mh = bm.getHeight() == 1 ? h : m;
        // Each set module becomes a filled rectangle, rightwards from x and downwards from y; y
        // then moves below the whole code.
        for (int j = 0; j < bm.getHeight(); j++)
            for (int i = 0; i < bm.getWidth(); i++)
                if (bm.get(i, j)) page.append(draw + " rg " + f(x + i * m) + " " + f(y - (j + 1) * mh) + " " + f(m) + " " + f(mh) + " re f\n");
        y -= bm.getHeight() * mh;
    }

    /**
     * Blank fields read as 0; e.g. "40,830" gives {40, 830} and ",5" gives {0, 5}.
     */
    static double[] nums(String s) {
        String[] p = s.split(",");
        double[] d = new double[p.length];
        for (int i = 0; i < p.length; i++) d[i] = p[i].trim().length() == 0 ? 0 : Double.parseDouble(p[i].trim());
        return d;
    }

    /**
     * Each call resets the static state first, so output starts on one blank page at the top-left
     * margin with 10-point black Helvetica.
     */
    static String makepdf(String ptt) {
        title = "";
        pages = new ArrayList<>();
        newPage();
        x = MARGIN;
        size = 10;
        border = 0;
        zd = centre = false;
        rgb = draw = "0 0 0";
        cols = null;
        row = null;
        Cell para = null;
        try {
            for (String l : ptt.replace("\r\n", "\n").split("\n")) {
                // While a paragraph is open, every line up to .ep is its text, even one starting
                // with a dot, which is why this check comes before the commands.
                if (para != null && !l.equals(".ep")) {
                    // A literal backslash followed by r forces a break; each piece is then wrapped
                    // to the column width.
                    for (String pl : l.split("\\\\r")) wrap(para, pl.trim());
                } else if (l.equals(".z")) {
                    // .z drops every page built so far.
                    pages.clear();
                    newPage();
                } else if (l.startsWith(".tit=")) title = l.substring(5);
                else if (l.startsWith(".xy")) {
                    // e.g. .xy40,830 puts the cursor at x = 40, y = 830.
                    double[] d = nums(l.substring(3));
                    x = d[0];
                    y = d[1];
                } else if (l.startsWith(".foar")) {
                    zd = false;
                    // Switches back to Helvetica and takes the size from the third comma field;
                    // e.g. .foar,p,20 sets 20 points, while with fewer fields the size stays.
                    String[] p = l.split(",");
                    if (p.length > 2) size = Double.parseDouble(p[2]);
                } else if (l.equals(".fozd")) zd = true;
                else if (l.equals(".jc")) centre = true;
                else if (l.equals(".jl")) centre = false;
                else if (l.startsWith(".tb")) {
                    // Fields are column count, border width, then column widths, and missing
                    // widths repeat the last one given; e.g. .tb7,.5,36 makes seven 36-point
                    // columns with 0.5-point frames.
                    double[] d = nums(l.substring(3));
                    border = d[1];
                    cols = new double[(int) d[0]];
                    for (int i = 0; i < cols.length; i++) cols[i] = d[Math.min(2 + i, d.length - 1)];
                    row = new ArrayList<>();
                } else if (l.equals(".row")) endRow();
                else if (l.startsWith(".tx")) cell();
                else if (l.equals(".ph")) {
                    // The paragraph is a single cell that collects the wrapped text of the
                    // following lines.
                    para = cell();
                } else if (l.equals(".ep")) para = null;
                else if (l.equals(".et")) {
                    // Draws the last row and closes the table, so later lines print as plain text
                    // again.
                    endRow();
                    row = null;
                } else if (l.startsWith(".sp")) y -= l.length() > 3 ? Double.parseDouble(l.substring(3)) : size + 2;
                else if (l.equals(".p")) newPage();
                else if (l.equals(".blu")) rgb = "0 0 1";
                else if (l.equals(".bla")) rgb = "0 0 0";
                else if (l.startsWith(".cg")) draw = rgb(l.substring(3));
                else if (l.startsWith(".qr=")) code(l.substring(4), BarcodeFormat.QR_CODE, 3, 0);
                else if (l.startsWith(".bar=")) code(l.substring(5), BarcodeFormat.CODE_128, 1, 40);
                else if (l.startsWith(".ln")) {
                    // .ln x0,y0,x1,y1,width strokes a line in the draw colour with round caps.
                    double[] d = nums(l.substring(3));
                    page.append(draw + " RG " + f(d[4]) + " w 1 J " + f(d[0]) + " " + f(d[1]) + " m " + f(d[2]) + " " + f(d[3]) + " l S\n");
                } else if (l.startsWith(".ci")) {
                    double[] d = nums(l.substring(3));
                    // k = 0.5523 r is the usual control distance for a quarter circle drawn as a
                    // cubic Bézier; the four curves run counter-clockwise from the rightmost
                    // point.
                    double k = d[2] * .5523, cx = d[0], cy = d[1], r = d[2];
                    page.append(draw + " RG 2 w " + f(cx + r) + " " + f(cy) + " m "
                            + f(cx + r) + " " + f(cy + k) + " " + f(cx + k) + " " + f(cy + r) + " " + f(cx) + " " + f(cy + r) + " c "
                            + f(cx - k) + " " + f(cy + r) + " " + f(cx - r) + " " + f(cy + k) + " " + f(cx - r) + " " + f(cy) + " c "
                            + f(cx - r) + " " + f(cy - k) + " " + f(cx - k) + " " + f(cy - r) + " " + f(cx) + " " + f(cy - r) + " c "
                            + f(cx + k) + " " + f(cy - r) + " " + f(cx + r) + " " + f(cy - k) + " " + f(cx + r) + " " + f(cy) + " c S\n");
                } else if (row != null) cell().lines.add(l);
                else {
                    // A plain line moves to a new page when its slot would reach below the margin.
                    if (y - size - 2 < MARGIN) newPage();
                    y -= size + 2;
                    // Centres within the width left by a right margin equal to x; e.g. with x = 36
                    // a line is centred in 523 points.
                    double dx = centre ? (W - 2 * x - width(l, size)) / 2 : 0;
                    text(l, x + dx, y + size * .2 + 1, zd, size, rgb);
                }
            }
            // The row still open at the end is drawn, so a missing .et loses no cells.
            endRow();
        } catch (Exception e) {
            // A failure stops reading, but write() still runs, so the PDF keeps everything drawn
            // before the bad line.
            CrosswordPlugin.print("Ptt " + e);
        }
        return write();
    }

    // breaks a paragraph line into the lines that fit its column
    static void wrap(Cell c, String s) {
        // The paragraph cell is the last one added, so its column is cols[row.size() - 1], less 1
        // point a side. Example at 10 points in an 80-point column: "alpha beta" is 46.70 wide,
        // adding " gamma" makes 82.82, over 78, so gamma starts the next line; a single word wider
        // than w still gets its own line.
        double w = cols[row.size() - 1] - 2;
        String line = "";
        for (String word : s.split(" ")) {
            String t = line.length() == 0 ? word : line + " " + word;
            if (width(t, c.size) > w && line.length() > 0) {
                c.lines.add(line);
                t = word;
            }
            line = t;
        }
        c.lines.add(line);
    }

    static String write() {
        List<String> obj = new ArrayList<>();
        int np = pages.size();
        String kids = "";
        // Objects are 1 catalog, 2 page tree, 3 and 4 fonts, 5 info, then page i at 6 + 2i with
        // its content at 7 + 2i; e.g. two pages give Kids [6 0 R 8 0 R] and contents 7 and 9.
        for (int i = 0; i < np; i++) kids += (6 + 2 * i) + " 0 R ";
        obj.add("<< /Type /Catalog /Pages 2 0 R >>");
        obj.add("<< /Type /Pages /Kids [" + kids + "] /Count " + np + " >>");
        obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        obj.add("<< /Type /Font /Subtype /Type1 /BaseFont /ZapfDingbats >>");
        // Backslashes are dropped and parentheses escaped, so the title's literal string stays
        // balanced.
        obj.add("<< /Title (" + title.replace("\\", "").replace("(", "\\(").replace(")", "\\)") + ") /Producer (Ptt) >>");
        for (int i = 0; i < np; i++) {
            obj.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + W + " " + H + "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (7 + 2 * i) + " 0 R >>");
            String c = pages.get(i).toString();
            // /Length counts chars, which equals the saved byte count when every char is below
            // 256, as text() produces.
            obj.add("<< /Length " + c.length() + " >>\nstream\n" + c + "endstream");
        }
        // The chars above 127 on the second line mark the file as binary for readers that check
        // it.
        StringBuilder sb = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] off = new int[obj.size()];
        for (int i = 0; i < obj.size(); i++) {
            // off[i] is where object i + 1 starts; xref lists these offsets in object order.
            off[i] = sb.length();
            sb.append((i + 1) + " 0 obj\n" + obj.get(i) + "\nendobj\n");
        }
        int xref = sb.length();
        // Entry 0 is the free-list head, so the table has one entry more than there are objects;
        // each entry is 20 bytes.
        sb.append("xref\n0 " + (obj.size() + 1) + "\n0000000000 65535 f \n");
        for (int o : off) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size " + (obj.size() + 1) + " /Root 1 0 R /Info 5 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return sb.toString();
    }

    // the date of Easter Sunday (anonymous Gregorian algorithm)
    static Calendar easter(int year) {
        // Worked example for 2024: a = 10, h = 4, l = 5, m = 0, so h + l - 7m + 114 = 123, giving
        // month 123 / 31 - 1 = 2 (March, zero-based) and day 123 % 31 + 1 = 31.
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3,
            h = (19 * a + b - d - g + 15) % 30, i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7,
            m = (a + 11 * h + 22 * l) / 451;
        Calendar ca = Calendar.getInstance();
        // clear() drops the current time and date, so only the fields set below remain.
        ca.clear();
        ca.set(year, (h + l - 7 * m + 114) / 31 - 1, (h + l - 7 * m + 114) % 31 + 1);
        return ca;
    }

    // the current month: title, a table of its weeks (today in blue), then the Easter line and date
    static String cal() {
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH), year = c.get(Calendar.YEAR);
        // Prints the Italian month name and year at 20 points, then opens a centred seven-column
        // table whose first row holds the weekday abbreviations.
        String s = ".tit=Calendario\n.xy40,830\n.foar,p,20\n.bla\n"
                + new DateFormatSymbols(Locale.ITALIAN).getMonths()[c.get(Calendar.MONTH)] + " " + year + "\n"
                + ".xy300,380\n.foar,p,10\n.jc\n.tb7,.5,36\n.row\nlu\nma\nme\ngi\nve\nsa\ndo\n.row\n";
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar numbers Sunday 1 to Saturday 7, so lead counts blanks in a Monday-first week:
        // Monday gives (2 + 5) % 7 = 0, Sunday gives 6.
        int lead = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7, days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Each .tx line adds an empty cell before day 1.
        for (int i = 0; i < lead; i++) s += ".tx,1\n";
        for (int d = 1; d <= days; d++) {
            // A new row starts at each day that falls on Monday, except day 1, whose row the
            // header's .row already opened.
            if ((lead + d - 1) % 7 == 0 && d > 1) s += ".row\n";
            // Today is switched to blue and back to black, so only its cell changes colour.
            s += d == today ? ".blu\n" + d + "\n.bla\n" : d + "\n";
        }
        Calendar e = easter(year);
        // .et closes the table, .jl restores left alignment and .sp leaves one blank line before
        // the Easter label and its dd/mm/yyyy date.
        return s + ".et\n.jl\n.sp\nEaster\n" + String.format("%02d/%02d/%d", e.get(Calendar.DAY_OF_MONTH), e.get(Calendar.MONTH) + 1, year) + "\n";
    }

    // an analog clock face with the current time: centre x,y, radius r
    static String clock(int x, int y, int r, String label) {
        Calendar c = Calendar.getInstance();
        // The hour carries the minutes' fraction so its hand moves between marks; HOUR runs 0..11.
        double mi = c.get(Calendar.MINUTE), h = c.get(Calendar.HOUR) + mi / 60, se = c.get(Calendar.SECOND);
        String s = ".cg#000000\n.ci" + x + "," + y + "," + r + "\n";
        // Twelve ticks from 0.9 r to r; those at 12, 3, 6 and 9 are 4 points wide, the rest 2.
        for (int i = 0; i < 12; i++) s += hand(x, y, r * .9, r, i / 12.0, i % 3 == 0 ? 4 : 2);
        // The seconds hand is red, then hour and minute hands black; black stays set for whatever
        // is drawn next.
        s += ".cg#FF0000\n" + hand(x, y, 0, r * .85, se / 60, 1) + ".cg#000000\n" + hand(x, y, 0, r * .5, h / 12, 8) + hand(x, y, 0, r * .8, mi / 60, 5);
        return s + ".xy" + (x - r / 4) + "," + (y - r / 2) + "\n" + label + "\n";
    }

    static String hand(int x, int y, double r0, double r1, double turn, int w) {
        // Sine feeds x and cosine y, so turn 0 points up and angles grow clockwise; e.g. turn 0.25
        // gives sin 1, cos 0, a hand pointing to 3 o'clock, emitted as .ln from radius r0 to r1.
        double a = 2 * Math.PI * turn, sx = Math.sin(a), cy = Math.cos(a);
        return ".ln" + f(x + r0 * sx) + "," + f(y + r0 * cy) + "," + f(x + r1 * sx) + "," + f(y + r1 * cy) + "," + w + "\n";
    }
}
