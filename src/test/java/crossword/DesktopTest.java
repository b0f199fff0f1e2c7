/*
 * Runs the desktop entry point CrosswordPlugin.main and its static helpers with StandIn serving
 * web requests, then checks what they write to the working directory: the a.htm page, read as
 * UTF-8, and 1.pdf, turned back into text with PDFBox. The first argument of main chooses the
 * feature. The tests assert properties rather than whole pages: crossword words having
 * definitions, sudoku rules, league totals, Easter dates and Ptt layout.
 */
package crossword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import web.StandIn;

// the desktop starts (run in target/classes, as the README's commands), with the web stand-in
public class DesktopTest {
    @BeforeClass
    public static void standIn() throws Exception {
        // Started once before all tests, on port 8089 as in CordovaHost.
        StandIn.start(8089);
    }

    static String htm() throws Exception {
        // Files.readString decodes as UTF-8 whatever the default charset.
        return Files.readString(Path.of("a.htm"));
    }

    static String pdfText(String fn) throws Exception {
        try (PDDocument d = Loader.loadPDF(new File(fn))) {
            // The page count leads the text so a test can check it with startsWith.
            return d.getNumberOfPages() + " pages\n" + new PDFTextStripper().getText(d);
        }
    }

    @Test
    public void crosswordWordsAreInTheDictionaryWithTheirDefinitions() throws Exception {
        CrosswordPlugin.main(new String[]{"IT", "12", "7"});
        String s = htm();
        Map<String, String> dict = new HashMap<>();
        for (String l : Files.readAllLines(Path.of("xw/it.d"))) dict.put(l.split("\t")[0], l.split("\t")[1]);
        List<String> rows = new ArrayList<>();
        // Reads only the solution grid after "Soluzione": each <tr> chunk is cut at </td>, a cell
        // with a value attribute gives its letter and any other cell gives '#' for a black square.
        for (String tr : s.substring(s.indexOf("Soluzione")).split("<tr>")) {
            String r = "";
            for (String td : tr.split("</td>")) {
                Matcher m = Pattern.compile("value=\"(.)\"").matcher(td);
                if (td.contains("<td")) r += m.find() ? m.group(1) : "#";
            }
            if (r.length() > 0) rows.add(r);
        }
        assertEquals(12, rows.size());
        List<String> words = new ArrayList<>();
        // Row i and column i are both split at black squares, so the grid must be as wide as it is
        // tall.
        for (int i = 0; i < 12; i++) {
            String col = "";
            for (String r : rows) col += r.charAt(i);
            words.addAll(Arrays.asList(rows.get(i).split("#")));
            words.addAll(Arrays.asList(col.split("#")));
        }
        int n = 0;
        for (String w : words) {
            // A single letter between black squares is not a word.
            if (w.length() < 2) continue;
            n++;
            // Words of three letters or more need a dictionary entry, whose definitions are split
            // on '|'; two-letter words are defined as themselves in capitals. One definition must
            // appear as ". definition</dd>".
            String defs = w.length() > 2 ? dict.get(w) : w.toUpperCase();
            assertTrue(w + " not in the dictionary", defs != null);
            assertTrue(w + " without its definition", Arrays.stream(defs.split("\\|")).anyMatch(d -> s.contains(". " + d + "</dd>")));
        }
        // Each counted word has exactly one <dd> entry.
        assertEquals(n, s.split("<dd>").length - 1);
    }

    @Test
    public void crosswordPdf() throws Exception {
        CrosswordPlugin.main(new String[]{"EN", "10", "3", "pdf"});
        String t = pdfText("1.pdf");
        assertTrue(t, t.contains("Orizzontali") && t.contains("Verticali") && t.contains("SOLUZIONE"));
    }

    @Test
    public void crosswordPageIsUtf8WhateverTheDefaultCharset() throws Exception {
        // A child JVM whose default charset is ISO-8859-1 must still write a.htm so it reads back
        // as UTF-8 with the accented name.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), "xw.cw", "ES", "10", "3").inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(htm().contains("Español"));
    }

    @Test
    public void sudokuSolutionKeepsTheRulesAndTheGivens() throws Exception {
        CrosswordPlugin.main(new String[]{"SUDOKU", "7"});
        assertTrue(htm().contains("<input value='6' />") && !htm().contains("_TABLE"));
        // s2 holds the puzzle line, with '.' for blanks, and the solution line.
        String[] g = sudoku.s2.split("\n");
        for (int i = 0; i < 81; i++) assertTrue(g[0].charAt(i) == '.' || g[0].charAt(i) == g[1].charAt(i));
        for (int u = 0; u < 9; u++) {
            String row = "", col = "", box = "";
            for (int k = 0; k < 9; k++) {
                row += g[1].charAt(u * 9 + k);
                col += g[1].charAt(k * 9 + u);
                // Box u, cell k; e.g. u = 4, k = 5 gives (3 + 1) * 9 + 3 + 2 = 41, row 4 column 5
                // of the centre box.
                box += g[1].charAt((u / 3 * 3 + k / 3) * 9 + u % 3 * 3 + k % 3);
            }
            // Sorted digits equal to 123456789 mean no digit repeats or goes missing.
            for (String x : new String[]{row, col, box}) assertEquals("123456789", x.chars().sorted().collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        }
    }

    @Test
    public void sunriseBeforeSunset() {
        String[] rs = sun.sun(new String[]{"45.46", "9.19", "172"}).split("/");
        // Times are HH:MM strings, so comparing them as text orders them in time.
        assertEquals("04:3", rs[0].substring(0, 4));
        assertTrue(rs[0].compareTo(rs[1]) < 0 && rs[1].startsWith("20:1"));
    }

    @Test
    public void dict() throws Exception {
        CrosswordPlugin.main(new String[]{"DICT", "IT", "casa"});
        String s = htm();
        assertTrue(s, s.contains("<td>Spagnolo</td><td>casa<br>hogar<br></td>") && s.contains("<td>Inglese</td><td>home<br>house<br></td>"));
        assertTrue(s, s.contains("<td>Latino</td><td>domus<br>") && s.contains("<td>Italiano</td><td>abitazione, "));
        assertTrue(CrosswordPlugin.dict("ES", "casa").contains("<br>"));
        assertEquals("NESSUN RISULTATO", CrosswordPlugin.dict("ES", "qqqq"));
    }

    @Test
    public void wordSearch() throws Exception {
        CrosswordPlugin.main(new String[]{"TW", "#print"});
        assertTrue(htm().startsWith("sprint "));
        assertTrue(CrosswordPlugin.wordSearch("c#s#").split("<br>").length > 3);
        assertEquals("NESSUN RISULTATO", CrosswordPlugin.wordSearch("q#q#q"));
    }

    @Test
    public void leagueEveryTeamPlaysAndPointsAddUp() throws Exception {
        for (String a : new String[]{"SERIEB", "LEAGUE"}) {
            CrosswordPlugin.main(new String[]{a});
            // The table sits in the div with id 38; lines starting with a rank are teams, and the
            // numbers after the first 15 chars are points, played, wins, draws and losses.
            String table = htm().split("id=38 style=\"display: block;\">")[1].split("</div>")[0];
            int teams = 0;
            for (String l : table.split("<br>")) {
                if (!l.matches(" ?\\d+ .*")) continue;
                teams++;
                int[] v = Arrays.stream(l.substring(15).trim().split(" +")).mapToInt(Integer::parseInt).toArray();
                assertEquals(l, 38, v[1]);
                assertEquals(l, 38, v[2] + v[3] + v[4]);
                // Three points a win, one a draw; e.g. 20 wins, 10 draws and 8 losses make 38
                // games and 70 points.
                assertEquals(l, 3 * v[2] + v[3], v[0]);
            }
            assertEquals(20, teams);
        }
    }

    @Test
    public void tvFollowsTheSubpages() {
        String s = CrosswordPlugin.tv(101);
        assertTrue(s.contains("sciopero dei treni") && s.contains("Neve sulle Alpi"));
        // Two <pre> blocks: the page and a followed subpage.
        assertEquals(2, s.split("<pre>").length - 1);
        assertTrue(s.contains("onclick=\"tv(260);return false;\""));
    }

    @Test
    public void getpos() throws Exception {
        assertTrue(CrosswordPlugin.getpos("milano", "").contains("45.4642,9.1900<br>Piazza del Duomo"));
        assertEquals("nowhereville not found", CrosswordPlugin.getpos("nowhereville", ""));
        CrosswordPlugin.main(new String[]{"LL", "45.4642", "9.19"});
        String t = pdfText("1.pdf");
        assertTrue(t, t.contains("elevation: 122.00") && t.contains("sunrise/sunset") && t.contains("date-time"));
    }

    @Test
    public void calendar() throws Exception {
        CrosswordPlugin.main(new String[]{"CAL"});
        String t = pdfText("1.pdf");
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Today's saint is line DAY_OF_YEAR - 1 of crossword/santi and must follow the Easter
        // line.
        String saint = Files.readAllLines(Path.of("crossword/santi")).get(c.get(java.util.Calendar.DAY_OF_YEAR) - 1);
        assertTrue(t, t.contains("Easter\n" + saint + "\n") && t.contains(new java.text.DateFormatSymbols(java.util.Locale.ITALIAN).getMonths()[c.get(java.util.Calendar.MONTH)] + " " + c.get(java.util.Calendar.YEAR)));
        // Calendar months are zero-based, so 2024-2-31 is 31 March.
        assertEquals("2024-2-31 2025-3-20 2026-3-5", Arrays.stream(new int[]{2024, 2025, 2026}).mapToObj(y -> {
            java.util.Calendar e = Ptt.easter(y);
            return y + "-" + e.get(java.util.Calendar.MONTH) + "-" + e.get(java.util.Calendar.DAY_OF_MONTH);
        }).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    public void makepdfTablesParagraphsAndPages() throws Exception {
        // Columns of 60 and 80 points; the second row has an empty cell, then a paragraph whose
        // escaped \r forces a break before "fine", and .p adds the second page.
        Ptt.save(Ptt.makepdf(".z\n.tit=T\n.tb2,.5,60,80\n.row\nuno\ndue\n.row\n.tx,1\n.ph\nalpha beta gamma delta epsilon zeta\\rfine\n.ep\n.et\n.p\npagina due\n"), "t.pdf");
        String t = pdfText("t.pdf");
        assertTrue(t, t.startsWith("2 pages\n") && t.contains("uno due") && t.contains("pagina due"));
        // At 10 points the 78-point text width fits two of these words a line.
        assertTrue(t, t.contains("alpha beta\ngamma delta\nepsilon zeta\nfine\n"));
    }

    @Test
    public void midiHeaderRoundTrip() throws Exception {
        // The decoded header must begin with MThd and survive save and reload byte for byte; text
        // that isn't Base64 comes back unchanged.
        String s = Ptt.b64dec("TVRoZAAAAAYAAQABAARNVHJr");
        assertTrue(s.startsWith("MThd"));
        Ptt.save(s, "t.mid");
        assertEquals(s, new String(Files.readAllBytes(Path.of("t.mid")), "ISO-8859-1"));
        assertEquals("plain text", Ptt.b64dec("plain text"));
    }

    @Test
    public void karaokeLyrics() {
        String s = CrosswordPlugin.kara("http://karaoke.example/Artisti/gianni morandi/la fisarmonica gianni morandi.kar");
        // The lyrics come in a <pre> block without the text KMIDI.
        assertTrue(s, s.startsWith("<pre>\nSuona suona la fisarmonica \nnella piazza del paese"));
        assertFalse(s.contains("KMIDI"));
    }
}
