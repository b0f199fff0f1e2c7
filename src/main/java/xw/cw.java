/*
 * Generates a random crossword. It loads a tab-separated word/definition dictionary, draws a
 * random grid of black squares, fills the words by constraint-guided backtracking, and renders the
 * result as an HTML page or a PDF layout script. cw drives the loop: it shuffles the per-length
 * word lists, counts letter frequencies, calls randomboard, then calls addwords. addwords
 * repeatedly picks the most constrained unfilled slot with findblank and fills it through addword,
 * tryword and the recursive trynext. The methods share state through static fields, so cw must set
 * these up before any board method runs: the grid size, the per-length dictionary lists, the
 * candidate list at each word start, the order queue and the used-word stack.
 */
package xw;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import crossword.CrosswordPlugin;

public class cw {

	/**
	 * Side of the square grid; when still 0 on entering cw, a size from 10 to 18 is drawn from the
	 * seeded generator.
	 */
	public static int sz = 0;
	/**
	 * Longest word allowed in the grid; longer dictionary entries are never loaded and randomboard
	 * rejects grids with longer runs.
	 */
	public static int ml = 9;
	public static String dict;
	/**
	 * Number of live entries in order, which holds copies of word starts queued for backtracking;
	 * trynext starts from index norder-1.
	 */
	public static int norder;
	public static coord[] order;
	/**
	 * Dictionary words indexed by word length; each entry's array is also borrowed by views from
	 * sharewlist, which match recognises by array identity.
	 */
	public static wlist[] words;
	/**
	 * defs[i] is the definition of entries[i]; several alternative definitions are separated by
	 * '|'.
	 */
	public static String[] defs;
	public static String[] entries;
	/**
	 * Stack of words placed or being tried, of size nbad; isbad consults it so a word is not used
	 * twice while solving.
	 */
	public static String[] badwords;
	public static int nbad;
	public static String lang = "it";
	/**
	 * Total tries over all boards, shown on the page.
	 */
	public static int nt;
	/**
	 * Largest candidate list seen in the last trynext pass; addword widens cutoff toward it.
	 */
	public static int maxcutoff;
	/**
	 * How many top-scoring candidates trynext tries per slot below the top level.
	 */
	public static int cutoff;
	/**
	 * Tries on the current board; once it exceeds mr every search step gives up.
	 */
	public static int nr;
	public static int mr;
	/**
	 * When true, logging is silenced and files are read as class resources through the plugin.
	 */
	public static boolean isapp = false;
	/**
	 * Scratch letter counts, one row per position of the word being placed; makelc fills them and
	 * tscomp reads them.
	 */
	public static int[][] lc;
	public static int[][][] word_lcs;
	/**
	 * Seeded generator behind every random choice, so equal seed and size reproduce the same grid
	 * and clues.
	 */
	public static Random random;
	/**
	 * Theme words, taken from the text before the tab on each theme dictionary line.
	 */
	static String[] vini;
	/**
	 * Count of boards abandoned because addwords ran out of tries.
	 */
	public static int r;
	/**
	 * Theme dictionary name; when non-empty, its words are weighted, shown in bold, and boards
	 * with fewer than six of them are discarded.
	 */
	static String tema = "";
	/**
	 * Letters drawn for cells left open after all words of three or more letters are filled.
	 */
	public static String abc;

	static void log(Object o) {
		// Prints only outside the app, so every diagnostic vanishes when isapp is set.
		if (!isapp)
			System.out.println(o);
	}	

	static void exit(int rc) {
		System.exit(rc);
	}
	
	static int ABS(int x) {
		return Math.abs(x);
	}	
	
	static String substringBefore(String s1, String s2) {
		// Returns the text before the first s2, or an empty string when s2 is absent; cw and
		// readfile use it to take the word from a word<TAB>definition line.
		int pos = s1.indexOf(s2);
		return pos < 0 ? "" : s1.substring(0, pos);
	}
	
	static int ArrayGetIndex(String[] array, String s) {
		// Linear search returning the first index or -1, so a word listed twice resolves to its
		// first definition.
		return Arrays.asList(array).indexOf(s);
	}
	
	static boolean INBOARD(board b, coord c) {
	  // Bounds test against sz only; the board argument is not read.
	  return (c.x >= 0 && c.y >= 0 && c.x < sz && c.y < sz);
	}

	static int OTHERDIR(int d) {
	  // Direction 1 is across (x grows) and 0 is down (y grows); any value but 1 maps to 1.
	  return (d == 1) ? 0 : 1;
	}
	
	static boolean isalpha(char c) { 
		// Only lowercase ASCII letters count, so '?' and '#' cells fail.
		return c >= 'a' && c <= 'z';
	}

	static coord prevcoord(coord c) {
		  // Moves c back one cell along its direction, changing c in place and returning the same
		  // object; callers that must keep the original pass a copy from new_order.
		  if (c.dir == 1)
		    c.x--;
		  else
		    c.y--;
		  return c;
	}

	static coord nextcoord(coord c) {
		  // Moves c forward in place with no bounds check.
		  if (c.dir == 1)
		    c.x++;
		  else
		    c.y++;
		  return c;
	}

	/**
	 * Candidate list: len counts used slots of words, while shared and refs form the reference
	 * bookkeeping that free_wlist unwinds.
	 */
	private static class wlist {
		int len;
		String[] words;
		wlist shared;
		/**
		 * Number of holders; sharewlist raises it on the source and free_wlist lowers it.
		 */
		int refs;
		/**
		 * 1 marks a slot fixed when the board was built; tryaword never replaces such a list and
		 * order1word never queues it.
		 */
		int preserve;
	}

	private static class board {
		/**
		 * Cells indexed [x][y]: '#' for black, '?' for open, otherwise a lowercase letter.
		 */
		char[][] data;
		/**
		 * hints[dir][x][y] is the candidate list for the word starting at (x,y) in that direction;
		 * only word starts get one.
		 */
		wlist[][][] hints;
		/**
		 * ostarts at a cell is starts of the other direction, i.e. the start of the crossing word,
		 * which tryaword, trynext and order1word follow.
		 */
		coord[][][] ostarts, starts; /* starts of words that this cell belongs to */
	}

	private static class coord {
		/**
		 * A cell plus a direction; dir 1 walks along x, dir 0 along y.
		 */
		int dir, x, y;
	}

	static void putword(board b, coord cx, String word) {
		// Writes on a copy so cx stays put; there is no bounds or '#' check, so the word must fit
		// the slot.
		coord c = new_order(cx);
		for (int i = 0; i < word.length(); i++) {
			b.data[c.x][c.y] = word.charAt(i);
			c = nextcoord(c);
		}
	}

	/* word_lcs[len][position][letter] is number of words of length "len" with
	 * letter "letter" (0=a, 25=z) in given position (0-based) */

	static void analyze_letter_goodness(wlist wl) {
		// The length comes from the first word, so every word in wl must share it and use only a
		// to z; an empty list adds nothing.
		int len = 0;
		if (wl.len > 0)
			len = wl.words[0].length();
		for (int i = 0; i < wl.len; i++) {
			for (int j = 0; j < len; j++) {
				word_lcs[len][j][wl.words[i].charAt(j) - 'a']++;
			}
		}
	}

	static coord findstart(board b, coord cx) /* find the beginning of the word */
	{
		// Walks back on a copy until '#' or the edge and returns the cell after it; a '#' start is
		// returned as is. Example: row '#ab?' from x=3 across steps to x=0 and returns x=1.
		coord c = new_order(cx);
		if (b.data[c.x][c.y] == '#')
			return c;
		while (INBOARD(b, c)) {
			if (b.data[c.x][c.y] == '#')
				return nextcoord(c);
			c = prevcoord(c);
		}
		return nextcoord(c);
	}

	static String getword(board b, coord c) {
		// Reads forward until '#' or the edge, keeping '?' cells, so the result doubles as a match
		// pattern; starting on '#' gives an empty string.
		String word = "";
		int x = c.x, y = c.y;
		int dir = c.dir;
		while (x < sz && y < sz) {
			int l = b.data[x][y];
			if (l == '#')
				break;
			word += ((char) l);
			if (dir == 0)
				y++;
			else
				x++;
		}
		return word;
	}

	static wlist sharewlist(wlist wl) {
		// A view over wl's word array without copying; it holds one reference to wl, released when
		// the view's own count reaches zero in free_wlist.
		wlist nwl = new wlist();
		nwl.len = wl.len;
		nwl.words = wl.words;
		nwl.preserve = wl.preserve;
		nwl.shared = wl;
		wl.refs++;
		nwl.refs = 1;
		return nwl;
	}

	static wlist new_wlist() {
		wlist wl;
		wl = new wlist();
		wl.preserve = 0;
		wl.len = 0;
		// Capacity is fixed at 30000; add_to_wlist and the direct appends in cw and randomboard do
		// not grow it.
		wl.words = new String[30000];
		wl.shared = null;
		wl.refs = 1;
		return wl;
	}

	static void free_wlist(wlist wl) {
		// Only counts change; when a view's count reaches zero, the list it borrows from loses one
		// reference in turn.
		if (wl != null && --wl.refs == 0 && wl.shared != null)
			free_wlist(wl.shared);
	}

	static void add_to_wlist(wlist wl, String w) {
		wl.words[wl.len++] = w;
	}

	/* match a pattern with '?' wildcards against a list of words */
	static wlist realmatch(String w, wlist wl) {
		// A candidate passes when each non-'?' pattern letter equals the candidate's letter at
		// that position; candidates must be at least as long as the pattern. Example: '?a?' keeps
		// 'cat' and drops 'cot'.
		wlist res = new_wlist();
		for (int i = 0; i < wl.len; i++) {
			String pattern = w;
			String candidate = wl.words[i];
			int f = 0;
			for (int j = 0; j < pattern.length(); j++)
				if (pattern.charAt(j) != '?' && pattern.charAt(j) != candidate.charAt(j)) {
					f = 1;
					break;
				}
			if (f == 0) {
				add_to_wlist(res, candidate);
			}
		}
		return res;
	}

	/* match a single word, possibly with wildcards, against a list of words */
	static wlist match(String w, wlist wl) {
		int wlen = w.length();
		// Returns null rather than an empty list; a null wl stands for the whole dictionary list
		// of the pattern's length.
		wlist res = null;
		/* if there is an all-? string and the match list is all words of that
		 * length, we can fill in from our static palette */
		int f = 0;
		if (wl == null)
			wl = words[wlen];
		// Array identity spots the full dictionary list, views included; an all-'?' pattern
		// matches every word, so a shared view is returned without scanning.
		if (wl.words == words[wlen].words) {
			int i;
			for (i = 0; i < wlen; i++)
				if (w.charAt(i) != '?')
					break;
			if (i == wlen) {
				f = 1;
				res = sharewlist(wl);
			}
		}
		if (f == 0)
			res = realmatch(w, wl);
		if (res.len == 0) {
			free_wlist(res);
			res = null;
		}
		return res;
	}

	static board randomboard() {
		int mb;
		board b = new board();
		// Arrays are fixed at 30 by 30; only the top-left sz by sz part is used.
		b.data = new char[30][30];
		b.hints = new wlist[2][30][30];
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 30; j++)
				for (int k = 0; k < 30; k++)
					b.hints[i][j][k] = null;
		b.starts = new coord[2][30][30];
		b.ostarts = new coord[2][30][30];
		/*
		 * generate a random grid that meets the requirements (not too many
		 * black squares in a line, no word greater than the maximum length)
		 */
		mb = 3;
		// mb caps runs of consecutive black cells in scan order: 2 for grids under 19, else 3.
		if (sz < 19)
			mb = 2;
		// Redraws the whole grid until every check passes; each failed check sets f and restarts
		// via continue.
		while (true) {
			int nb = 0;
			int f = 0;
			int x;
			int y;
			for (x = 0; x < sz; x++)
				for (y = 0; y < sz; y++) {
					int rx = random.nextInt(100);
					// Each cell turns black with probability (sz+1)/100, e.g. 13 in 100 on a 12 by
					// 12 grid.
					if (rx < (sz + 1)) {
						// nb counts blacks down the column scan and is not reset between columns;
						// only grids under 19 reject here, and the row scan below checks every
						// size.
						if (++nb > mb) { 
							if (sz < 19) {
								f = 1;
								break;
							}
						}
						b.data[x][y] = '#';
					} else {
						b.data[x][y] = '?';
						nb = 0;
					}
				}
			if (f == 1)
				continue;

			// this loop is to prevent isolated words
			coord c = new coord();
			nb = 0;
			int x1 = 0, y1 = 0;
			int f1 = 0;
			f = 0;
			for (y = 0; y < sz; y++)
				for (x = 0; x < sz; x++) {
					// f1 stays 0 only for an open cell with no open neighbour on any side, a
					// one-cell word both ways, which rejects the grid.
					f1 = 1;
					if (b.data[x][y] != '#') {
						f1 = 0;
						for (int j = 1; j <= 4; j++) {
							if (j == 1) {
								x1 = x - 1;
								y1 = y;
							}
							if (j == 2) {
								x1 = x + 1;
								y1 = y;
							}
							if (j == 3) {
								x1 = x;
								y1 = y - 1;
							}
							if (j == 4) {
								x1 = x;
								y1 = y + 1;
							}
							if (x1 >= 0 && y1 >= 0 && x1 < sz && y1 < sz && b.data[x1][y1] != '#') {
								f1 = 1;
								break;
							}
						}
						if (f1 == 0) {
							f = 1;
							break;
						}
						nb = 0;
						c.dir = 1;
						char c1 = ' ';
						if (x > 0)
							c1 = b.data[x - 1][y];
						// A cell starts an across word when its left cell is black or off the
						// grid; a run longer than ml rejects the grid.
						if (c1 == ' ' || c1 == '#') {
							c.x = x;
							c.y = y;
							String word = getword(b, c);
							if (word.length() > ml) {
								f = 1;
								break;
							}

						}
						c.dir = 0;
						c1 = ' ';
						if (y > 0)
							c1 = b.data[x][y - 1];
						if (c1 == ' ' || c1 == '#') {
							c.x = x;
							c.y = y;
							String word = getword(b, c);
							if (word.length() > ml) {
								f = 1;
								break;
							}
						}
						if (f == 1)
							break;
					} else {
						// In this row-major pass nb counts consecutive blacks again, with limit mb
						// for every size.
						if (++nb > mb) {
							f = 1;
							break;
						}
					}
				}
			if (f == 1 || f1 == 0)
				continue;
			// no two black ones near
			int cnt ;
			// A black cell with two or more blacks among up, left and up-left is rejected; with
			// the next pass, any 2 by 2 window holding three or four blacks is caught, since its
			// top-left or bottom-right corner is then black and sees two more.
			if (f == 0 && f1 == 1)
				for (y = 1; y < sz; y++)
					for (x = 1; x < sz; x++) {
						if (b.data[x][y] == '#') {
							cnt = 0;
							if (b.data[x - 1][y - 1] == '#')
								cnt++;
							if (b.data[x][y - 1] == '#')
								cnt++;
							if (b.data[x - 1][y] == '#')
								cnt++;
							if (cnt > 1) {
								f = 1;
								break;
							}
						}
						if (f == 1)
							break;
					}
			if (f == 1)
				continue;
			if (f == 0 && f1 == 1)
				for (y = 0; y < sz - 1; y++)
					for (x = 0; x < sz - 1; x++) {
						if (b.data[x][y] == '#') {
							cnt = 0;
							if (b.data[x + 1][y + 1] == '#')
								cnt++;
							if (b.data[x][y + 1] == '#')
								cnt++;
							if (b.data[x + 1][y] == '#')
								cnt++;
							if (cnt > 1) {
								f = 1;
								break;
							}
						}
						if (f == 1)
							break;
					}
			if (f == 1)
				continue;

			if (f != 0 || f1 != 1)
				continue;
			// Records for each open cell the start of its across and down word, creates one
			// candidate list per start from its pattern, and cross-links ostarts.
			c = new coord();
			for (x = 0; x < sz; x++)
				for (y = 0; y < sz; y++)
					if (b.data[x][y] != '#') {
						c.dir = 1;
						c.x = x;
						c.y = y;
						coord s = new coord();
						b.starts[c.dir == 1 ? 1 : 0][c.x][c.y] = s = findstart(b, c);
						if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] == null) {
							String word = getword(b, s);
							b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = match(word, null);
							// preserve words that are completely fixed
							if (word.length() > 0 && word.indexOf("?") < 0) {
								// A fixed word missing from the dictionary is appended to its
								// length list so match can return it.
								if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] == null) {
									words[word.length()].words[words[word.length()].len++] = word;
									b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = match(word, null);
								}
								b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve = 1;
							}
						}
						c.dir = 0;
						b.starts[c.dir == 1 ? 1 : 0][c.x][c.y] = s = findstart(b, c);
						if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] == null) {
							String word = getword(b, s);
							b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = match(word, null);
							if (word.length() > 0 && word.indexOf("?") < 0) {
								if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] == null) {
									words[word.length()].words[words[word.length()].len++] = word;
									b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = match(word, null);
								}
								b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve = 1;
							}
						}

						// c.dir is 0 here, so c1 is across and the two lines store each
						// direction's start under the other direction.
						coord c1 = new coord();
						c1.dir = (c.dir == 1 ? 0 : 1);
						c1.x = c.x;
						c1.y = c.y;
						b.ostarts[c.dir == 1 ? 1 : 0][c.x][c.y] = b.starts[c1.dir == 1 ? 1 : 0][c1.x][c1.y];
						b.ostarts[c1.dir == 1 ? 1 : 0][c1.x][c1.y] = b.starts[c.dir == 1 ? 1 : 0][c.x][c.y];
					}
			return b;
		}
	}

	static int checkfind(board b, coord c) {

		// Returns the candidate count, or 0 when the word has no '?' or has at most two letters,
		// which findblank treats as nothing to fill; a pattern with no candidate ends the process.
		String word = getword(b, c);

		// if the word so far fully specifies a word, just trust it
		int i;
		for (i = 0; i < word.length(); i++) {
			if (word.charAt(i) == '?') {
				break;
			}
		}
		wlist wl;
		int len;
		if (i < word.length() && word.length() > 2) {
			wl = match(word, null);
			if (wl == null) {
				log("nothing matches " + word);
				exit(1);
			}
			len = wl.len;
			free_wlist(wl);
		} else
			len = 0;
		return len;

	}

	static coord findblank(board b) {
		// Considers both directions at each cell whose previous cell is black or off the grid, and
		// keeps the slot with the fewest candidates; ties keep the earliest found, across before
		// down. Returns x=-1 when nothing needs filling.
		coord best = new coord();
		coord c = new coord();
		int bestlen = 1000000;
		best.x = best.y = -1;
		int firsty = -1;
		for (int y = 0; y < sz; y++)
			for (int x = 0; x < sz; x++) {
				int l;
				c.dir = 1;
				do {
					int f=0;
					if (c.dir == 0) {
						if (y > 0 && b.data[x][y - 1] != '#')
							f = 1;
					} else {
						if (x > 0 && b.data[x - 1][y] != '#')
							f = 1;
					}
	
					if (f == 0) {
						c.x = x;
						c.y = y;
						l = checkfind(b, c);
						if (l > 0 && l < bestlen) {
							bestlen = l;
							best.dir = c.dir;
							best.x = c.x;
							best.y = c.y;
							if (firsty == -1)
								firsty = c.y;
						}
					}
					if (c.dir == 1)
						c.dir = 0;
					else
						break;
				} while (true);
			}
		return best;
	}

	static void sortorder(board b, int first, int n) {
		// Selection sort of order[first..first+n) by descending candidate count, moving field
		// values so the coord objects keep their indexes. Example: counts 5, 9, 2 become 9, 5, 2.
		int i, j;
		coord s, s1, tmp = new coord();
		int ilen;

		for (i = first; i < first + n; i++) {
			s = order[i];
			ilen = b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].len;
			for (j = i + 1; j < first + n; j++) {
				s1 = new coord();
				s1.dir = order[j].dir;
				s1.x = order[j].x;
				s1.y = order[j].y;
				if (b.hints[s1.dir == 1 ? 1 : 0][s1.x][s1.y].len > ilen) {
					tmp.dir = order[i].dir;
					tmp.x = order[i].x;
					tmp.y = order[i].y;
					order[i].dir = order[j].dir;
					order[i].x = order[j].x;
					order[i].y = order[j].y;
					order[j].dir = tmp.dir;
					order[j].x = tmp.x;
					order[j].y = tmp.y;
					ilen = b.hints[s1.dir == 1 ? 1 : 0][s1.x][s1.y].len;
				}
			}
		}
	}

	static coord new_order(coord cx) {
		// Needed because prevcoord and nextcoord move their argument in place.
		coord c = new coord();
		c.dir = cx.dir;
		c.x = cx.x;
		c.y = cx.y;
		return c;

	}

	static void order1word(board b, coord cx) {
		// Queues, without duplicates, the starts of complete, non-preserved words crossing this
		// one, then sorts only the new segment. With no such crossing, it checks every second cell
		// and queues complete, non-preserved words running parallel beside it.
		coord s;

		// we are waiting for this word, let's pre-parse cross words
		// to see which ones will be good candidates to crack next
		int i;
		coord c = new_order(cx);
		int hascross;
		hascross = 0;
		coord csave = new_order(c);
		int on = norder;
		while (INBOARD(b, c) && b.data[c.x][c.y] != '#') {
			// s is the start of the word crossing the current cell.
			s = b.ostarts[c.dir == 1 ? 1 : 0][c.x][c.y];

			if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve != 1 && !getword(b, s).contains("?")) {
				hascross = 1;
				for (i = 0; i < norder; i++)
					if (order[i].x == s.x && order[i].y == s.y && order[i].dir == s.dir)
						break;
				if (i >= norder)
					order[norder++] = new_order(s);
			}
			c = nextcoord(c);
		}
		if (hascross > 0)
			sortorder(b, on, norder - on);
		else {
			// Steps two cells at a time, looking at the neighbour on each side of the word.
			for (c = csave; INBOARD(b, c) && b.data[c.x][c.y] != '#'; c = nextcoord(nextcoord(c))) {

				coord c1 = new_order(c);

				/* check both sides of the word to see if we can find matches */
				c1.dir = OTHERDIR(c1.dir);

				c1 = prevcoord(c1);
				if (INBOARD(b, c1) && isalpha(b.data[c1.x][c1.y])) {

					s = b.ostarts[c1.dir == 1 ? 1 : 0][c1.x][c1.y];

					for (i = 0; i < norder; i++)
						if (order[i].x == s.x && order[i].y == s.y && order[i].dir == s.dir) {
							break;
						}
					String word = getword(b, s);
					if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve == 0 && i >= norder && word.indexOf("?") < 0)
						order[norder++] = new_order(s);
				}

				c1 = new_order(c);
				/* check both sides of the word to see if we can find matches */
				c1.dir = OTHERDIR(c1.dir);

				c1 = nextcoord(c1);
				if (INBOARD(b, c1) && isalpha(b.data[c1.x][c1.y])) {

					s = b.ostarts[c1.dir == 1 ? 1 : 0][c1.x][c1.y];
					for (i = 0; i < norder; i++)
						if (order[i].x == s.x && order[i].y == s.y && order[i].dir == s.dir)
							break;
					String word = getword(b, s);
					if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve == 0 && i >= norder && word.indexOf("?") < 0)
						order[norder++] = new_order(s);
				}
			}
		}

	}

	static void orderwords(board b, coord cx)
	{
		// Breadth-first expansion: order[0] is cx and each queued start is expanded by order1word
		// until nothing new appears.
		int on = 0;
		norder = 0;
		coord c = new_order(cx);
		order[norder++] = new_order(c);
		while (norder > on) {
			order1word(b, order[on]);
			on++;
		}
	}
	

	static boolean isbad(String w) {
		// Linear scan of the used-word stack.
		int i;
		for (i = 0; i < nbad; i++)
			if (w.equals(badwords[i]))
				return true;
		return false;
	}

	/* try a specific word on a specific spot */
	static boolean tryaword(board b, coord c, String word, int bf, int[] bad) {
		// Returns true with the word placed and crossing lists narrowed; on false the slot's old
		// letters come back and no hint list changes.
		int j;
		wlist[] hints = new wlist[30];
		coord c1;

		/*
		 * first step, make sure the word isn't in the rejects and that it will
		 * allow all pairs
		 */
		if (bf > 0) {
			// bad[j] is a bitmask of letters refused at position j, bit 0 being 'a'; with bf 0 it
			// is neither read nor written.
			for (j = 0; j < word.length(); j++)
				if ((bad[j] & (1 << (word.charAt(j) - 'a'))) > 0)
					return false;
		}

		if (isbad(word))
			return false;

		String oword = getword(b, c);
		putword(b, c, word);
		c1 = new coord();
		c1.dir = c.dir;
		c1.x = c.x;
		c1.y = c.y;
		// Each letter narrows its crossing word's current list; the first crossing left empty
		// marks that letter bad at that position and stops, so later words with that letter there
		// are refused before placing.
		for (j = 0; j < word.length(); j++) {
			coord s = b.ostarts[c1.dir == 1 ? 1 : 0][c1.x][c1.y];
			String word1 = getword(b, s);
			hints[j] = match(word1, b.hints[s.dir == 1 ? 1 : 0][s.x][s.y]);

			if (hints[j] == null) {
				if (bf > 0)
					bad[j] |= 1 << (word.charAt(j) - 'a');
				break;
			}
			c1 = nextcoord(c1);
		}
		// Preserved crossing lists stay; others are replaced, the old list losing one reference.
		if (j == word.length()) {
			/* success */
			c1 = new coord();
			c1.dir = c.dir;
			c1.x = c.x;
			c1.y = c.y;
			for (j = 0; j < word.length(); j++) {
				coord s = b.ostarts[c1.dir == 1 ? 1 : 0][c1.x][c1.y];
				if (b.hints[s.dir == 1 ? 1 : 0][s.x][s.y].preserve == 1) {
					free_wlist(hints[j]);
				} else {
					free_wlist(b.hints[s.dir == 1 ? 1 : 0][s.x][s.y]);
					b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = hints[j];
				}
				c1 = nextcoord(c1);
			}
			return true;
		}

		while (--j >= 0)
			free_wlist(hints[j]);
		
		putword(b, c, oword);

		return false;
	}

	static boolean tryword(board b, coord c) {
		// Tries candidates in list order without letter masks; the first that fits is pushed as
		// used.
		int[] bv = new int[30];
		wlist wl = b.hints[c.dir == 1 ? 1 : 0][c.x][c.y];
		for (int i = 0; i < wl.len; i++)
			if (tryaword(b, c, wl.words[i], 0, bv)) {
				badwords[nbad++] = wl.words[i];
				return true;
			}
		return false;
	}

	/* get a good-estimate of the complexity (number of choices) in a word */
	static int tscomp(String w) {
		// Multiplies, over positions, how many candidates of the crossing word have this letter
		// there, so words keeping more crossings open score higher. Example: counts 4 and 5 give
		// 20; any 0 gives 0 at once. The product saturates at Integer.MAX_VALUE instead of
		// wrapping.
		int prod = 1;
		for (int i = 0; i < w.length(); i++) {
			int x = lc[i][w.charAt(i) - 'a'];
			if (x == 0) {
				prod = 0;
				break;
			}
			long nprod = (long) prod * x;
			if (nprod > Integer.MAX_VALUE)
				prod = Integer.MAX_VALUE;
			else
				prod = (int) nprod;
		}
		return prod;
	}

	static void xqsort(String[] arr, int first, int last) {
		// Quicksort of arr[first..last) into descending score, pivoting on the first element;
		// recursing into the smaller side and looping on the larger keeps stack depth logarithmic.
		while (last - first > 1) {
			int i = first;
			int j = last;
			int firstv = tscomp(arr[first]);
			while (true) {
				while (++i < last && tscomp(arr[i]) > firstv)
					;
				while (--j > first && tscomp(arr[j]) < firstv)
					;
				if (i >= j)
					break;
				String tmp = arr[i];
				arr[i] = arr[j];
				arr[j] = tmp;
			}
			// j equal to first means the pivot scores at least as high as every other element, so
			// only the range after it remains.
			if (j == first) {
				first++;
				continue;
			}
			String tmp = arr[first];
			arr[first] = arr[j];
			arr[j] = tmp;
			if (j - first < last - (j + 1)) {
				xqsort(arr, first, j);
				first = j + 1;
			} else {
				xqsort(arr, j + 1, last);
				last = j;
			}
		}
	}

	static int makelc(int lcx, wlist wl, int ind) {
		int bv;

		int i;
		// Fills lc[lcx] with how many words have each letter at position ind and returns a mask of
		// letters none has. A list as long as the dictionary list of its length reuses word_lcs.
		// Example: 'cat' and 'cot' at ind 1 count a and o once each and mask every other letter.
		int len = wl.words[0].length();

		if (wl.len != words[len].len) {
			for (i = 0; i < 26; i++)
				lc[lcx][i] = 0;
			bv = ~0;
			for (i = 0; i < wl.len; i++) {
				if (wl.words[i].length() == 0)
					return bv;

				int c = wl.words[i].charAt(ind) - 'a';

				lc[lcx][c]++;
				bv &= ~(1 << c);
			}
			return bv;
		}
		bv = 0;
		for (i = 0; i < 26; i++) {
			lc[lcx][i] = word_lcs[len][ind][i];
			if (lc[lcx][i] == 0)
				bv |= 1 << i;
		}
		return bv;
	}

	// move the spot with the fewest candidates to position sp
	static void reorder(board b, int sp) {
		// Swaps into sp the entry among order[0..sp] with the smallest list, earliest winning
		// ties; past the budget it does nothing.
		int best, j;

		nt++;
		if (++nr > mr) {
			return;
		}
		best = -1;
		int bestlen = 100000;
		for (j = 0; j <= sp; j++) {
			coord c = order[j];
			wlist wl = b.hints[c.dir == 1 ? 1 : 0][c.x][c.y];
			if (wl.len < bestlen) {
				bestlen = wl.len;
				best = j;
			}
		}
		if (best >= 0) {
			coord c = new coord();
			c.dir = order[sp].dir;
			c.x = order[sp].x;
			c.y = order[sp].y;
			order[sp].dir = order[best].dir;
			order[sp].x = order[best].x;
			order[sp].y = order[best].y;
			order[best].dir = c.dir;
			order[best].x = c.x;
			order[best].y = c.y;
		}
	}

	static wlist trysort(wlist wl) {
		// The caller releases the result once with free_wlist. A view or a list held elsewhere is
		// copied first so the shared array keeps its order; otherwise it is sorted in place and
		// gains a reference to balance that release.
		if (wl.len < 2)
			wl.refs++;
		else {
			/*
			 * try to do minimum allocation for all the copies we need to make
			 * here
			 */
			if (wl.shared != null || wl.refs > 1) {
				wlist wl2 = new wlist();
				wl2.len = wl.len;
				wl2.words = new String[wl.len];
				wl2.shared = null;
				wl2.refs = 1;
				wl2.preserve = 0;
				for (int i = 0; i < wl.len; i++)
					wl2.words[i] = wl.words[i];
				wl = wl2;
			} else
				wl.refs++;
			xqsort(wl.words, 0, wl.len);
		}
		return wl;
	}

	static boolean trynext(board b, int sp, int firsttime) {
		// Backtracks over order[0..sp]: fills order[sp], recurses on sp-1, and succeeds once
		// order[0] does. Candidates come from trysort and are tested by tryaword with masks from
		// makelc; saved crossing lists let each failure restore the hints exactly.
		wlist[] hints = new wlist[30];
		coord[] starts = new coord[30];
		int[] bv = new int[30];
		int i;
		coord cx, cx1;
		coord c, s;

		cx = new coord();
		cx.dir = order[sp].dir;
		cx.x = order[sp].x;
		cx.y = order[sp].y;

		if (firsttime > 0) {
			// On a first visit the slot's first candidate is pushed as used while the lower slots
			// are solved as they stand; on failure it is popped and the slot is emptied and
			// retried.
			badwords[nbad++] = b.hints[cx.dir == 1 ? 1 : 0][cx.x][cx.y].words[0];

			if (sp > 0 && trynext(b, sp - 1, 1))
				return true;
			--nbad;
			/* unplug the word we're working on */
			for (c = order[sp]; INBOARD(b, c) && b.data[c.x][c.y] != '#'; c = nextcoord(c)) {
				// c is order[sp] itself, so stepping it moves that entry, hence the reset from cx
				// below. Only cells whose crossing word is incomplete return to '?', and each such
				// crossing gets a fresh dictionary list for its new pattern.
				s = b.ostarts[c.dir == 1 ? 1 : 0][c.x][c.y];
				String word = getword(b, s);
				if (word.contains("?")) {
					b.data[c.x][c.y] = '?';
					word = getword(b, s);
					free_wlist(b.hints[s.dir == 1 ? 1 : 0][s.x][s.y]);
					b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = match(word, null);
				}
			}

			/*
			 * return the ordering to the original except to hint at the
			 * current word better
			 */
			order[sp].dir = cx.dir;
			order[sp].x = cx.x;
			order[sp].y = cx.y;
			// The slot's own list is rebuilt for its now partly blank pattern.
			free_wlist(b.hints[cx.dir == 1 ? 1 : 0][cx.x][cx.y]);
			String word = getword(b, cx);
			b.hints[cx.dir == 1 ? 1 : 0][cx.x][cx.y] = match(word, null);

		}

		// reorder may bring another slot into sp, so cx is reloaded afterwards.
		reorder(b, sp);

		nt++;
		if (++nr > mr) {
			return false;
		}

		cx.dir = order[sp].dir;
		cx.x = order[sp].x;
		cx.y = order[sp].y;
		// try the word
		String word = getword(b, order[sp]);
		wlist wl = b.hints[cx.dir == 1 ? 1 : 0][cx.x][cx.y];
		i = 0;
		cx1 = new coord();
		cx1.dir = order[sp].dir;
		cx1.x = order[sp].x;
		cx1.y = order[sp].y;

		/* plug this word into the grid */
		for (c = order[sp]; INBOARD(b, c) && b.data[c.x][c.y] != '#'; c = nextcoord(c)) {
			// Each crossing list is saved in hints[i] and replaced on the board by a view, so
			// tryaword narrows the view; stepping c moves order[sp] again, restored from cx1.
			s = b.ostarts[c.dir == 1 ? 1 : 0][c.x][c.y];
			starts[i] = s;

			hints[i] = b.hints[s.dir == 1 ? 1 : 0][s.x][s.y];

			b.hints[s.dir == 1 ? 1 : 0][s.x][s.y] = sharewlist(hints[i]);
			if (wl.len > 1) {
				// The cell's offset inside its crossing word is the letter position counted; a
				// lone candidate needs no mask.
				bv[i] = makelc(i, hints[i], ABS(s.x - c.x) + ABS(s.y - c.y));
			} else
				bv[i] = 0;
			++i;
		}
		int len = i;

		order[sp].dir = cx1.dir;
		order[sp].x = cx1.x;
		order[sp].y = cx1.y;

		if (wl.len > maxcutoff)
			maxcutoff = wl.len;

		wl = trysort(wl);

		// Tries only the first cutoff candidates by score, except at slot norder-1, which tries
		// them all.
		for (int wn = 0; wn < wl.len && (wn < cutoff || sp == norder - 1); wn++) {

			if (tryaword(b, order[sp], wl.words[wn], 1, bv)) {
				// A fitting word is pushed and the lower slots are solved; if they fail, the old
				// letters and fresh views of every saved list go back before the next candidate.
				badwords[nbad++] = wl.words[wn];
				if (sp > 0 && trynext(b, sp - 1, 0) == false) {
					/*
					 * no good Needs to restore ALL this, otherwise bad stuff
					 * happens
					 */
					--nbad;
					putword(b, order[sp], word);
					for (i = 0; i < len; i++) {
						coord sx = starts[i];
						free_wlist(b.hints[sx.dir == 1 ? 1 : 0][sx.x][sx.y]);
						b.hints[sx.dir == 1 ? 1 : 0][sx.x][sx.y] = sharewlist(hints[i]);
					}
					continue;
				}
				// On success the saved lists and the sorted list lose their references and the
				// pushed word is popped.
				for (i = 0; i < len; i++)
					free_wlist(hints[i]);
				--nbad;
				free_wlist(wl);

				return true;
			}
		}
		// Every candidate failed: the saved lists go back on the board in place of the views.
		for (i = 0; i < len; i++) {
			coord sx = starts[i];
			free_wlist(b.hints[sx.dir == 1 ? 1 : 0][sx.x][sx.y]);
			b.hints[sx.dir == 1 ? 1 : 0][sx.x][sx.y] = hints[i];
		}
		free_wlist(wl);

		return false;
	}

	static void addword(board b, coord cx) {

		// Tries a direct fit first, else runs trynext from the last queued slot, widening cutoff
		// by 5 per pass up to maxcutoff. Example: with maxcutoff 32 each pass, cutoff runs 20, 25,
		// 30, 32 and then stops. The result is not returned; addwords keeps calling findblank.
		orderwords(b, cx);

		if (!tryword(b, cx)) {
			cutoff = 20;

			while (true) {
				nbad = 0;
				maxcutoff = 0;
				
				nt++;
				if (++nr > mr) {
					break;
				}
				if (trynext(b, norder - 1, 1) || cutoff >= maxcutoff)
					break;
				// widen the cutoff and try again
				cutoff = cutoff + 5;
				if(cutoff > maxcutoff)
					cutoff = maxcutoff;

			}
		}
	}

	public static boolean addwords(board b) {
		// Fills slots until findblank finds none, then draws letters from abc for any '?' left.
		// Such cells lie only in words of one or two letters both ways, since findblank reports
		// every longer open word and every such string is in the dictionary. Returns false when
		// the budget runs out.
		coord c;

		while (true) {
			if ((c = findblank(b)).x < 0)
				break;
			nt++;
			if (++nr > mr) { 
				log("too many tries AWs");
				return false;
			}
			addword(b, c);
		}
		for (int y = 0; y < sz; y++) {
			String s = "";
			for (int x = 0; x < sz; x++) {
				if (b.data[x][y] == '?') {
					b.data[x][y] = abc.charAt(random.nextInt(abc.length()));
				}
				s += b.data[x][y];
			}
			log(s);
		}

		return true;
	}

	
	public static String readfile(String fn) {
		// Reads from class resources in the app, otherwise from the xw directory as UTF-8. The
		// theme file records its words in wmap, and any other file drops lines whose leading word
		// is in wmap, so cw must create wmap first. A read failure is logged and whatever was read
		// is returned.
		String r;
		
		if (isapp) {
			r = CrosswordPlugin.readfile(cw.class.getResourceAsStream(fn));
		} else {
			StringBuilder r2 = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("xw/" + fn), "UTF-8"));
				String l;
				while ((l = br.readLine()) != null) {
					String s1 = substringBefore(l, "\t");
					if (fn.equals(tema + ".d")) {
						wmap.put(s1, "");
					} else {
						if (wmap.containsKey(s1)) {
							continue;
						}
					}
					r2.append(l + "\n");
				}
				br.close();
			} catch (Exception e) {
				log("Exception " + fn);
			}
			r = "" + r2;
		}
		return r;
	}
	
	/**
	 * Words from the theme file, filled by readfile and recreated at each cw call.
	 */
	static Map<String, String> wmap;
	
	public static String cw(String lang, int size0, int nn, boolean makePDF) {
		// Returns the HTML page, or a message once a PDF is written; positive size0 and nn
		// override size and seed. It keeps drawing boards until one is filled and its clues check
		// out.
		if(size0 > 0) sz = size0;
		
		int seed = 0;
		if(nn > 0) seed = nn;
		
		int nw;
		mr = 1500;
		nt = 0;
		nr = 0;

		// Without a seed, one is drawn and then used to reseed, so the seed shown on the page
		// reproduces the puzzle.
		if (seed <= 0) {
			random = new Random();
			seed = ABS(random.nextInt());
		}
		random = new Random(seed);
		if (sz == 0)
			sz = random.nextInt(9) + 10;
		// Longest length worth shuffling: ml, or sz on smaller grids.
		int mx = ml;
		if (sz < ml)
			mx = sz;
		long tm = System.currentTimeMillis();

		dict = lang + ".d";
		abc = "abcdefghijklmnopqrstuvwxyz";
		if (lang.equals("it") || lang.equals("sc")) abc = "abcdefghilmnopqrstuvz";
		if (lang.equals("lt")) abc = "abcdefghilmnopqrstuvx";

		
	    wmap = new TreeMap<String, String> ();
		String s = "";
		// Theme lines are read 100 times, so each theme word occurs 100 times in its length list
		// and tends to come first after shuffling.
		if(tema.length() > 0) {
			s = readfile(tema + ".d");
			vini = s.split("\n");
			s = ""; for (int i = 0; i < vini.length; i++) s += (substringBefore(vini[i], "\t") + ",");
			vini = s.split(",");
			log("NV " + vini.length);
			
			s = "";
			for(int i=0; i < 100; i++)
				s += readfile(tema + ".d");
		}

		s += readfile(dict);

		// Each line must be word<TAB>definition; the split below needs the tab.
		String[] ww = s.replace("\r", "").split("\n");
		
		log("ww " + ww.length);
		Arrays.sort(ww);

		
		// 20000 spare slots take the generated one- and two-letter entries.
		entries = new String[ww.length + 20000];
		defs = new String[ww.length + 20000];
		words = new wlist[31];
		lc = new int[30][26];
		for (int i = 0; i < words.length; i++)
			words[i] = new_wlist();
		badwords = new String[500];
		order = new coord[400];

		TreeMap<String, String> hm = new TreeMap<String, String>();
		nw = 0;
		int ndf = 0;
		int i;
		for (i = 0; i < ww.length; i++) {
			String[] sx = ww[i].split("\t");
			String w1 = sx[0];
			int l = w1.length();
			
			if (l > sz || l > ml) continue;
			entries[nw] = sx[0];
			defs[nw] = sx[1];
			nw++;
			String[] dfs = defs[nw - 1].split("\\|");
			ndf += dfs.length;
			words[l].words[words[l].len++] = w1;

			// Dictionary words under three letters are noted so the generated fillers below skip
			// them.
			if (l < 3) {

				hm.put(w1, "");
			}
		}


		// Adds every lowercase pair missing from the dictionary, defined by the pair in capitals,
		// so any two-letter pattern has a candidate.
		for (i = 'A'; i < 'Z' + 1; i++) {
			for (int j = 'A'; j < 'Z' + 1; j++) {
				s = ("" + (char) i + (char) j).toLowerCase();
				if (hm.containsKey(s)) continue;
				entries[nw] = s;
				defs[nw++] = s.toUpperCase();
				words[2].words[words[2].len++] = s;
				ndf++;
			}
		}


		// Likewise for single letters, defined as themselves.
		for (i = 'A'; i < 'Z' + 1; i++) {
			s = ("" + (char) i).toLowerCase();
			if (hm.containsKey(s)) continue;
			entries[nw] = s;
			defs[nw++] = s;
			words[1].words[words[1].len++] = s;
			ndf++;
		}
		log(nw + " " + ndf);

		int ind = 0;

		/* generate valid random boards */
		while (true) {

			// Reshuffles each length list with the seeded generator before every board; list order
			// decides which candidate is met first.
			for (i = 1; i <= mx; i++)
				for (int j = 0; j < words[i].len; j++) {
					int x = random.nextInt(words[i].len);
					String tmp = words[i].words[x];
					words[i].words[x] = words[i].words[j];
					words[i].words[j] = tmp;
				}

			// Rebuilt per board because randomboard may append fixed words to the lists.
			word_lcs = new int[31][30][26];
			for (i = 1; i <= ml; i++)
				analyze_letter_goodness(words[i]);

			board b = randomboard();

			if (addwords(b)) {

				coord cx = new coord();
				String tbl = "";
				String tbl2 = "";
				String oriz = "", vert = "";
				String defx = "", defy = "";
				int[] px = new int[1000];
				int[] py = new int[1000];
				int np = 0;
				String TAG = "";
				int nv = 0;
				List<String> hv = new ArrayList<String> ();
				
				
				// Numbers cells row by row; a cell starting an across word, a down word or both
				// gets one number, shared by both clues.
				for (int y = 0; y < sz; y++) {
					for (int x = 0; x < sz; x++) {
						if (x == 0) {
							s = "<tr>\n";
							tbl += s;
							tbl2 += s;
						}
						boolean f1 = false;
						if (b.data[x][y] != '#') {
							f1 = false;
							cx.dir = 1;
							char c = ' ';
							if (x > 0)
								c = b.data[x - 1][y];
							if (c == ' ' || c == '#') {
								f1 = false;
								
								cx.x = x;
								cx.y = y;
								String word = getword(b, cx);
								if (word.length() > 1) {
									if (!f1) {
										f1 = true;
										np++;
									}
									
									// A word missing from entries, or already used in the grid,
									// leaves ind at -1 and ends the scan, dropping the board.
									ind = ArrayGetIndex(entries, word);
									if (ind != -1) {
									} else {
										break;
									}
									
									// When the definition holds several alternatives, one is
									// picked at random.
									s = defs[ind];
									if (s.contains("|")) {
										String[] dfs = s.split("\\|");
										s = dfs[random.nextInt(dfs.length)];
									}
									
									// Theme words keep the bold tags and are counted in nv; others
									// lose them.
									int v = -1;
									if(tema.length() > 0)
										v = Arrays.asList(vini).indexOf(word);
									TAG = "<dd>" + np + ". <b>" + s + "</b></dd>";
									if(v < 0) 
										TAG = TAG.replace("<b>", "").replace("</b>", "");
									else {
										nv++;
										log(word + " " + s);
									}
									oriz += TAG + "\r\n";
									// defx and defy hold the plain clue lists for the PDF, entries
									// separated by a backslash and an r.
									defx += np + ". " + s + "\\r";
									// px and py keep each number's cell for placing numbers in the
									// PDF.
									px[np] = x;
									py[np] = y;
									if(hv.contains(word)) { ind = -1; break; }
									hv.add(word);
								}
							}
							cx.dir = 0;

							c = ' ';
							if (y > 0)
								c = b.data[x][y - 1];
							if (c == ' ' || c == '#') {
								cx.x = x;
								cx.y = y;
								String word = getword(b, cx);
								if (word.length() > 1) {
									if (!f1) {
										f1 = true;
										np++;
									}
									
									ind = ArrayGetIndex(entries, word);
									if (ind != -1) {

									} else {
										break;
									}
									
									s = defs[ind];
									if (s.contains("|")) {
										String[] dfs = s.split("\\|");
										s = dfs[random.nextInt(dfs.length)];
									}
									
									int v = -1;
									if(tema.length() > 0)
										v = Arrays.asList(vini).indexOf(word);
									TAG = "<dd>" + np + ". <b>" + s + "</b></dd>";
									if(v < 0) 
										TAG = TAG.replace("<b>", "").replace("</b>", "");
									else {
										nv++;
										log(word + " " + s);
									}
									
									vert += TAG + "\r\n";
									defy += np + ". " + s + "\\r";
									px[np] = x;
									py[np] = y;
									if(hv.contains(word)) { ind = -1; break; }
									hv.add(word);
								}
							}
						}

						char c = b.data[x][y];

						// tbl is the blank puzzle with inputs; tbl2 the solution with letters
						// filled in and disabled.
						if (f1) {
							tbl += "<td><div><span>" + np + "</span><input type=text maxlength=1/></div></td>\r\n";
						} else if (c == '#') {
							tbl += "<td class='empty'><div></div></td>\r\n";
						} else {
							tbl += "<td><div><input type=text maxlength=1/></div></td>\r\n";
						}
						
						if (f1) {
							tbl2 += "<td><div><span>" + np + "</span><input type=text maxlength=1 value=\"" + c + "\" disabled /></div></td>\r\n";
						} else if (c == '#') {
							tbl2 += "<td class='empty'><div></div></td>\r\n";
						} else {
							tbl2 += "<td><div><input type=text maxlength=1 value=\"" + c + "\" disabled /></div></td>\r\n";
						}
						
						
						if (x == sz - 1) {
							tbl += "</tr>\r\n";
							tbl2 += "</tr>\r\n";
						}
					}
					if (ind == -1)
						break;
				}
				hv.clear();
				if (ind == -1)
					continue;
				
				
				if(tema.length() > 0) {
					log("vin " + nv);
					// Theme puzzles need at least six theme words.
					if(nv < 6) continue;
				}
				
				// Builds a dot-command layout script for CrosswordPlugin.pdf with the grid, cell
				// numbers, both clue lists and a smaller solution grid. Example: a number at cell
				// (2,3) goes to (52,768) in the puzzle, 16 units per cell, and to (50,266) in the
				// solution, 10 per cell.
				if(makePDF) {
					int y;
					String ptt = ".z\n" + ".tit=CrossWord\n" + ".xy20,820\n" + ".foar,p,14\n" + ".jc\n" + ".tb" + sz + ",.5,16\n";

					for (y = 0; y < sz; y++) {
						int x;
						ptt += ".row\n";
						s = "";
						for (x = 0; x < sz; x++) {
							char c = b.data[x][y];
							if (c >= 'a' & c <= 'z') {
								ptt += ".tx,1\n";
							} else
							{
								ptt += ".fozd\nn\n" + ".foar\n";
							}
							s += c + "";
						}
					}
					ptt += ".et\n";
					ptt += ".jl\n" + ".xy20,820\n" + ".foar,p,4\n";
					for (i = 1; i <= np; i++) {
						ptt += ".xy" + (px[i] * 16 + 20) + "," + (816 - py[i] * 16) + "\n" + i + "\n";
					}

					ptt += ".xy320,820\n";

					ptt += ".jl\n";
					ptt += ".tb2,0,130\n.foar,p,8\n.row\nOrizzontali\nVerticali\n";
					ptt += ".foar,p,6\n.row\n.ph\n" + CrosswordPlugin.decode(defx) + "\n.ep\n" + ".ph\n" + CrosswordPlugin.decode(defy) + "\n.ep\n.et\n";

					ptt += ".xy30,310\n.foar,p,10\nSOLUZIONE\n";
					ptt += ".xy30,300\n.foar,p,8\n.jc\n.tb" + sz + ",.5,10\n";

					for (y = 0; y < sz; y++) {
						int x;
						ptt += ".row\n";
						s = "";
						for (x = 0; x < sz; x++) {
							char c = b.data[x][y];
							if (c >= 'a' & c <= 'z') {
								ptt += Character.toUpperCase(c) + "\n";
							} else
							{
								ptt += ".fozd\nn\n" + ".foar\n";
							}
							s += c + "";
						}
					}
					ptt += ".et\n";
					ptt += ".jl\n" + ".xy30,300\n" + ".foar,p,4\n";
					for (i = 1; i <= np; i++) {
						ptt += ".xy" + (px[i] * 10 + 30) + "," + (296 - py[i] * 10) + "\n" + i + "\n";
					}
					CrosswordPlugin.pdf(ptt, "1.pdf");
					return "PDF created!";
				}
				
				
			    // Fills placeholders in the xw.htm template with language name, statistics, both
			    // grids and both clue lists.
			    s = readfile("xw.htm");
				
			    
				String l = "Italiano";
				if(lang.equals("es")) l = "Español";
				if(lang.equals("en")) l = "English";
				if(lang.equals("de")) l = "Deutsch";
				if(lang.equals("fr")) l = "Français";
				if(lang.equals("pt")) l = "Português";
				if(lang.equals("tr")) l = "Türkçe";
				if(lang.equals("lt")) l = "Latinum";
				if(lang.equals("sc")) l = "Siculo";
				s = s.replace("_LANG_", l);				
				s = s.replace("_DEF_", " definizioni: " + ndf + 
						", time: " + (System.currentTimeMillis() - tm) + 
						" ms, tentativi: " + nt + 
						", numero generatore: " + seed);
				s = s.replace("_TABLE_", tbl);
				s = s.replace("_ORIZ_", oriz);
				s = s.replace("_VERT_", vert);				
				s = s.replace("_TABLE2_", tbl2);

				return s;
				
			}

			// Reached only when addwords fails: the try count restarts and the failure is counted
			// in r.
			nr = 0;
			r++;
			log("r " + r);
		}
	}
	
	/**
	 * Arguments: a capitalised language code, then size, then seed; any fourth argument selects
	 * PDF output. An unrecognised first argument keeps every default and ignores the rest.
	 */
	public static void main(String[] args) throws Exception { 
		
		String s;
		int size =0, seed = 0;
		boolean makePDF = false;
		
		if (args.length != 0 && (args[0].equals("IT") || args[0].equals("ES") || args[0].equals("EN") 
				 || args[0].equals("PT") || args[0].equals("DE") || args[0].equals("FR") || args[0].equals("TR")|| args[0].equals("LT") || args[0].equals("SC")
				)) {
			
				lang = args[0].toLowerCase();
		
				if (args.length > 1)
					size = Integer.parseInt(args[1]);
				if (args.length > 2)
					seed = Integer.parseInt(args[2]);
				
				if (args.length > 3)
					makePDF = true;
			}
        s = cw(lang, size, seed, makePDF);
	
        String htm = "a.htm";
		
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(htm), "UTF-8"));
		pw.print(s);
		pw.close();
		
	
		// Opens the page through the Windows command shell; the path assumes a.htm was written in
		// C:/java.
		Process process = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start chrome file:///C:/java/" + htm});
		process.waitFor();
		
		
	}
	
	}
