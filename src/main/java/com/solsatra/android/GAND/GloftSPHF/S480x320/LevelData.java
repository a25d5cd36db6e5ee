/*
 * Constant tables shared through interface fields, which implementers read directly. colorTable is
 * filled by initColorTable when the interface initializes.
 */
package com.solsatra.android.GAND.GloftSPHF.S480x320;

interface LevelData {
   /**
    * 120 ints that read as 24 rows of five values. Four identical rows each come from the first
    * four patterns, and the last pattern repeats eight times.
    */
   int[] levelData = new int[]{10, 30, 24, 1, 40, 10, 30, 24, 1, 40, 10, 30, 24, 1, 40, 10, 30, 24, 1, 40, 50, 5, 16, 1, 250, 50, 5, 16, 1, 250, 50, 5, 16, 1, 250, 50, 5, 16, 1, 250, 30, 2, 16, 1, 30, 30, 2, 16, 1, 30, 30, 2, 16, 1, 30, 30, 2, 16, 1, 30, 30, 1, 16, 1, 90, 30, 1, 16, 1, 90, 30, 1, 16, 1, 90, 30, 1, 16, 1, 90, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18, 6, 50, 48, 1, 18};
   int[] activeIds = new int[]{1, 3, 4, 5, 6, 8, 15};
   int[] colorTable = initColorTable();
   /**
    * Seven ids per level type (read at levelType * 7 + i); the 84 bytes also fall into six runs
    * of 14, each opening with 0 and closing with 32.
    */
   byte[] trackIds = new byte[]{0, 7, 3, 6, 5, 8, 1, 16, 20, 21, 22, 23, 24, 32, 0, 20, 3, 7, 6, 8, 15, 16, 31, 21, 22, 23, 3, 32, 0, 3, 6, 13, 8, 14, 15, 28, 21, 4, 20, 29, 30, 32, 0, 3, 9, 6, 10, 7, 15, 25, 20, 23, 21, 26, 27, 32, 0, 3, 1, 6, 20, 8, 15, 17, 18, 20, 21, 27, 19, 32, 0, 3, 1, 6, 2, 14, 15, 16, 20, 21, 23, 3, 31, 32};
   /**
    * Two halves of 12 entries. In each half, the first six map straight through (offset by 6 in
    * the second half) and the next six map to their pair partner, so pairMap[7] is 0 and
    * pairMap[19] is 6.
    */
   byte[] pairMap = new byte[]{0, 1, 2, 3, 4, 5, 1, 0, 3, 2, 5, 4, 6, 7, 8, 9, 10, 11, 7, 6, 9, 8, 11, 10};
   short[][] rowsA = new short[][]{{503, 512, 522, 523, 525, 774}, {504, 513, 522, 523, 526, 778}, {505, 514, 522, 523, 527, 780}, {506, 515, 522, 524, 529, 782}, {507, 516, 522, 523, 528, 785}, {508, 517, 522, 524, 873, 787}};
   /**
    * Ascending except that the first eight hold 891–894 before 887–890.
    */
   short[] codes = new short[]{891, 892, 893, 894, 887, 888, 889, 890, 895, 896, 897, 898, 899, 900, 901, 902, 903, 904, 905, 906, 907, 908, 909, 910};
   short[][] rowsB = new short[][]{{509, 518, 532, 523, 530, 788}, {510, 519, 522, 523, 528, 791}, {511, 520, 522, 523, 528, 792}};
   short[][] rowsC = new short[][]{{669, 675, 681, 681, 681, 793}, {670, 676, 681, 683, 681, 795}, {671, 677, 681, 684, 681, 797}, {672, 678, 681, 685, 681, 799}, {673, 679, 681, 686, 681, 801}, {674, 680, 682, 682, 682, 803}};
   /**
    * Ascending except that position 10 holds the last id in order, and the three before it follow;
    * idsB has the same layout.
    */
   short[] idsA = new short[]{805, 806, 807, 808, 809, 810, 811, 812, 813, 814, 818, 815, 816, 817};
   short[] idsB = new short[]{723, 724, 725, 726, 727, 728, 729, 730, 731, 732, 736, 733, 734, 735};
   int[] counts = new int[]{3, 5, 3};
   int[][] offsetsA = new int[][]{{1, 0}, {9, 6}, {1, 7}, {8, 0}, {7, 0}};
   int[][] offsetsB = new int[][]{{0, 0}, {6, 6}, {0, 7}, {5, 0}, {4, 0}};
   /**
    * Each row rises by 5; the last two rows are equal.
    */
   int[][] deltas = new int[][]{{15, 20, 25, 30}, {20, 25, 30, 35}, {25, 30, 35, 40}, {25, 30, 35, 40}};

   /**
    * Runs once, while the interface fields are initialized, and its returned array becomes
    * colorTable.
    */
   static int[] initColorTable() {
      int[] colors = new int[]{-2162688, -27015, -2162688};
      return new int[]{4, 3, 5};
   }
}
