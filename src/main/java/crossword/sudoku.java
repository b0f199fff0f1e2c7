/*
 * Generates and solves 9x9 Sudoku puzzles, with all state kept in static fields. sudoku(int) seeds
 * a multiply-with-carry generator and builds an exact-cover table of 729 cell-digit options
 * against 324 constraints. It then adds random clues until solve() reports a unique solution, and
 * removes clues in random order while uniqueness holds. solve() runs a depth-indexed search in
 * which search_recover, select_option and backtrack_continue call each other instead of looping,
 * and it stops once a second solution is counted. sudoku(String) fills board, records the puzzle
 * and the backtracking solver's solution through writeMatrix, and main prints s2 with the clue
 * count.
 */
package crossword;

import java.util.Random;

public class sudoku {
static int[][] Row;
static int[][] Col;
static int option, constraint, cell;
static int[] optionIndex, coveredOption;
static int[] Rows, Cols, usedConstraint, freeOptions;
static int[] chosen;
static int i, i1, j, k, min, mrv, depth, solutions;
static int forcedCons, dead, optionTotal=729, constraintTotal=324;

static int given, seed, mwcZ, mwcW;
static int[] perm, cells;
static int i2, clues;
static int[][] board;
static void pr(Object o) { System.out.println(o); }
// multiply-with-carry pseudo random generator
static int nextRandom() {
  // The arithmetic shift keeps the sign, so adding 65536 turns a negative upper half into its
  // unsigned 16-bit value before it is carried into the next state.
  int ul=mwcZ>>16; if (ul<0) ul+=65536;
  int uh=mwcW>>16; if (uh<0) uh+=65536;
  mwcZ=36969*(mwcZ&0xffff)+ul;
  mwcW=18000*(mwcW&0xffff)+uh;
  return (mwcZ)^(mwcW);
}

static void search_recover() {
  // Each new level restarts its option cursor at 0, and min starts above any possible count so
  // that the first unused constraint wins the scan.
  optionIndex[++depth]=0;
  min=optionTotal+1;
  if (depth>81||dead>0) {
    backtrack_continue();
    return;
  }
  // A constraint left with a single free option by the last placement is taken directly, skipping
  // the scan.
  if (forcedCons>0) {
    chosen[depth]=forcedCons;
    select_option();
    return;
  }
  for (constraint=1;constraint<=constraintTotal;constraint++) {
    if (usedConstraint[constraint]==0) {
      if (freeOptions[constraint]<=min) mrv=constraint;
    if (freeOptions[constraint]<min) {
      min=freeOptions[constraint];
      chosen[depth]=constraint;
      // No count below 2 can be improved on, so the scan ends early; with 0 free options the
      // select loop finds nothing and backtracks at once.
      if (min<2) break;
    }}
  }
  select_option();
}

static void select_option() {
  try {
  int o;
  // Advances this level's cursor through the options of the chosen constraint and skips covered
  // ones; running past the end means the level is exhausted, and control returns to the level
  // below.
  while (true) {
    constraint=chosen[depth];
    optionIndex[depth]++;
    if (optionIndex[depth]>Rows[constraint]) {
      backtrack_continue();
      return;
    }
    o=Row[constraint][optionIndex[depth]];
    if (coveredOption[o]==0) break;
  }
  forcedCons=0;
  dead=0;

  // The option's four constraints are marked used first, so the dead and forced checks below treat
  // them as satisfied.
  for (int j=1;j<=Cols[o];j++) {
    int c=Col[o][j];
    usedConstraint[c]++;
  }
  for (int j=1;j<=Cols[o];j++) {
    int c=Col[o][j];
    for (int i=1;i<=Rows[c];i++) {
      int o2=Row[c][i];
      coveredOption[o2]++;
      // Only the first covering of an option removes it from the free counts; later coverings just
      // raise the counter, which backtrack_continue lowers again.
      if (coveredOption[o2]==1)
      for (int k=1;k<=Cols[o2];k++) {
        int c2=Col[o2][k];
        freeOptions[c2]--;
        if (usedConstraint[c2]+freeOptions[c2]<1) dead=c2;
        if (usedConstraint[c2]==0&&freeOptions[c2]<2) forcedCons=c2;
      }
    }
  }
  // At depth 81 every cell holds an option, so one complete grid has been found.
  if (depth==81) {
    solutions++;
  }
  // The search stops after a second solution and leaves its state as it is, because solve()
  // rebuilds all counters on every call.
  if (solutions<=1) search_recover();
  } catch (Exception e) {
    pr(seed+" "+depth+" "+e);
    System.exit(0);
  }
}

/**
 * Undoes the option placed at the level below by mirroring select_option's counters, then resumes
 * that level's select loop; reaching the clue depth ends the search.
 */
static int backtrack_continue() {
  depth--;
  constraint=chosen[depth];
  option=Row[constraint][optionIndex[depth]];

  if (depth==clues) return solutions;
  for (int j=1;j<=Cols[option];j++) {
    int c=Col[option][j];
    usedConstraint[c]--;
  }
  for (int j=1;j<=Cols[option];j++) {
    int c=Col[option][j];
    for (int i=1;i<=Rows[c];i++) {
      int o2=Row[c][i];
      coveredOption[o2]--;
      if (coveredOption[o2]==0)
      for (int k=1;k<=Cols[o2];k++) {
        int c2=Col[o2][k];
        freeOptions[c2]++;
      }
    }
  }
  if (depth>clues) {
    select_option();
    return 0;
  }
  return solutions;
}

/**
 * Places each clue's option (cell 1 with digit 5 gives option 5) and returns 0 when two clues hit
 * the same constraint; otherwise it counts free options per constraint and searches upward from
 * depth clues, so the result is 0, 1 or 2.
 */
static int solve() {
  int option, constraint;
  for (depth=0;depth<=optionTotal;depth++) coveredOption[depth]=0;
  for (depth=0;depth<=constraintTotal;depth++) usedConstraint[depth]=0;
  clues=0;
  for (depth=1;depth<=81;depth++)
  if (cells[depth]>0) {
    clues++;
    option=9*(depth-1)+cells[depth];
    for (int j=1;j<=Cols[option];j++) {
      constraint=Col[option][j];
      if (usedConstraint[constraint]>0) return 0;
      usedConstraint[constraint]++;
      for (int k=1;k<=Rows[constraint];k++) {
        coveredOption[Row[constraint][k]]++;
      }
    }
  }

  for (constraint=1;constraint<=constraintTotal;constraint++) {
    freeOptions[constraint]=0;
    for (option=1;option<=Rows[constraint];option++) {
      if (coveredOption[Row[constraint][option]]==0) freeOptions[constraint]++;
    }
  }
  depth=clues;
  solutions=0;
  forcedCons=0;
  dead=0;
  search_recover();
  return solutions;
}

/**
 * Puts the first digit that passes isValid into the first empty cell and recurses; it returns true
 * with board solved once no zero remains, or false after clearing the cell.
 */
static boolean solver(int[][] board) {
  for (int i=0;i<board.length;i++) {
      for (int j=0;j<board[0].length;j++) {
          if (board[i][j]==0) {//search for vacant cell
              for (int k=1;k<=9;k++) {
                  board[i][j]=k;//value assignments, 1 to 9
                  if (isValid(board,i,j)) {//check for board validity
                      if (solver(board)) return true;//recurrence
                  }
                  board[i][j]=0;//else clear the value at position i,j
                  //and continue..
              }
              return false;
          }
      }
  }
  return true;
}

/**
 * Checks only the row, column and box through (x,y); for example, x=4, y=7 checks box rows 3..5
 * and columns 6..8.
 */
static boolean isValid(int[][] board,int x,int y) {
  //row
  boolean[] a=new boolean[9];
  for (int i=0;i<9;i++) {
      if(board[x][i]>=1&&board[x][i]<=9) {//disregard zero values
          if (a[board[x][i]-1])
              return false;//return false if a duplicate value is found
          a[board[x][i]-1]=true;//set value true
      }
  }
  //column
  a=new boolean[9];
  for(int j=0;j<9;j++) {
      if (board[j][y]>=1&&board[j][y]<=9) {//disregard zero values
          if (a[board[j][y]-1])
              return false;//return false if a duplicate value is found
          a[board[j][y]-1]=true;//set value true
      }
  }
  //box
  a=new boolean[9];
  //check which 3x3 cell belongs to, with integer division
  for (int i=(x/3)*3;i<(x/3)*3+3;i++) {
      for (int j=(y/3)*3;j<(y/3)*3+3;j++) {
          if(board[i][j]>=1&&board[i][j]<=9) {
              if(a[board[i][j]-1])
                  return false;
              a[board[i][j]-1]=true;
          }
      }
  }
  return true;
} //END isValid

static String digitChars=".123456789";

/**
 * Call with sol 0 for the puzzle first, which resets ptt and appends input cells to htm1, then
 * with sol 1 for the solution, which resets htm2; each call adds 81 characters and a newline to
 * s2, with blanks turned into dots.
 */
static void writeMatrix(int[][] solution,int sol) {
  if (sol==1) htm2="";
  if (sol==0) ptt=".z\n.tit=Sudoku\n";
  ptt+=".foar,p,14\n.jc\n.tb9,.5,16\n";
  for (int i=0;i<9;i++) {
    if (sol==0) htm1+="<tr>"; else htm2+="<tr>";
    ptt+=".row\n";
    for (int j=0;j<9;j++) {
      String s=(solution[i][j]==0)?" ":(solution[i][j]+"");
      ptt+=s+"\n";
      if (sol==0) htm1 += "<td><input value='_N_' /></td>".replace("_N_",s);
      if (sol==1) {
        htm2+="<td>_N_</td>".replace("_N_",s);
      }
      s2 += s;
    }
    if (sol==0) htm1+="</tr>\r\n"; else htm2+="</tr>\r\n";
  }
  s2=s2.replace(" ",".")+"\n";
  ptt+=".et\n";
  if (sol==0) ptt+=".sp250\n";
}

public static String htm="";
public static String htm1="";
public static String htm2="";
public static String s2="";
public static String ptt="";
public static void sudoku(int num) {
  board=new int[9][9];
  Rows=new int[constraintTotal+1];
  Cols=new int[optionTotal+1];
  coveredOption=new int[optionTotal+1];
  usedConstraint=new int[constraintTotal+1];
  freeOptions=new int[constraintTotal+1];
  Row=new int[constraintTotal+1][10];
  Col=new int[optionTotal+1][5];
  perm=new int[88];
  cells=new int[88];
  chosen=new int[88];
  optionIndex=new int[88];
  seed=num;
  // get random seed
  if (seed==0) {
    Random random=new Random();
    seed=Math.abs(random.nextInt());
  }
  mwcZ = 362436069; mwcW = 521288629;
  mwcZ ^= seed;
  mwcW += seed;
  option=0;
  // Option 81(i-1)+9(j-1)+k covers four constraints: cell (1..81), box-digit (82..162), row-digit
  // (163..243) and column-digit (244..324).
  for (i=1;i<=9;i++) for (j=1;j<=9;j++) for (k=1;k<=9;k++) {
    Cols[++option]=4;
    Col[option][1]=9*(i-1)+j;
    Col[option][2]=81+9*(3*((i-1)/3)+((j-1)/3))+k;
    Col[option][3]=162+9*(i-1)+k;
    Col[option][4]=243+9*(j-1)+k;
  }
  for (constraint=1;constraint<=constraintTotal;constraint++) Rows[constraint]=0;
  // Inverts Col so that Row lists the nine options of each constraint.
  for (option=1;option<=optionTotal;option++) {
    for (i=1;i<=Cols[option];i++) {
      cell=Col[option][i];
      Rows[cell]++;
      Row[cell][Rows[cell]]=option;
    }
  }
  for (depth=1;depth<=81;depth++) cells[depth]=0;
  // Select a random place for each random digit,
  // until 1 solution is still achieved.
  while (true) {
    int cellPick, digit;
    // Bits 8..14 give 0..127, and values above 80 or cells already filled are redrawn; digits use
    // bits 9..12 and are redrawn above 8.
    cellPick=(nextRandom()>>8)&127;
    if (cellPick>80||cells[cellPick+1]>0) continue;
    do { digit=(nextRandom()>>9)&15;
       } while (digit>8);
    cells[cellPick+1]=digit+1;
    int sol=solve();
    // A clue that causes a conflict or leaves no solution is undone; one that leaves several
    // solutions is kept, and more are added.
    if (sol<1) cells[cellPick+1]=0;
    if (sol==1) break;
  }
  // Randomize order of filled cells.
  for (depth=1;depth<=81;depth++) {
    // i2 is redrawn until it is below depth, so slot i2+1 is uniform in 1..depth; its old entry
    // moves to depth, and depth takes its place.
    do i2=(nextRandom()>>8)&127;
    while (i2>=depth);
    perm[depth]=perm[i2+1]; perm[i2+1]=depth;
  }
  // Remove excess positions, maintaining proper number of solutions.
  for (i1=1;i1<=81;i1++) {
    int p=perm[i1];
    int saved=cells[p];
    cells[p]=0;
    // A clue stays removed only if the puzzle still has exactly one solution.
    if (solve()>1) cells[p]=saved;
  }
  String z="";
  // Index 0 maps to '.', and 1..9 map to their digits.
  for (depth=1;depth<=81;depth++) z+=digitChars.charAt(cells[depth]);
  sudoku(z);
}

public static void sudoku(String z) {
  // Subtracting 48 below converts each ASCII digit, and given counts the nonzero characters.
  z=z.replace(".","0");
  given=z.replace("0","").length();
  int k=0;
  for (int i=0;i<9;i++) {
    for (int j=0;j<9;j++) {
      board[i][j]=z.charAt(k++)-48;
    }
  }
  s2="";
  htm1="&nbsp;numero generatore: "+seed+"<br>";
  writeMatrix(board,0);
  if (solver(board)) writeMatrix(board,1);
}

static void sudoku() { sudoku(0); }
public static void main(String[] args) throws Exception {
if (args.length>0) {
  // An 81-character argument is a puzzle string; board is allocated here because sudoku(int) is
  // skipped.
  if (args[0].length()==81) {
    board=new int[9][9];
    sudoku(args[0]);
  } else sudoku(Integer.parseInt(args[0]));
} else sudoku(0);
pr(s2+given);
}
}
