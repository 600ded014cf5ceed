package app.audio.tables;

public class AudioConstants {

  public static int seedValue = 4048;
  public static int shiftB = 6;
  public static final int[] indexOrder = {0, 1, 2, 3};
  public static int shiftD = 6;

  public static int maskE = 15; // 0x0F
  public static int countF = 3;
  /**
   * Not final, and it ends with 1, unlike stepTableMin.
   */
  public static int[] stepTable = {2, 3, 5, 7, 1};

  public static final int[] stepTableShort = {2, 3, 7};
  public static final int[] stepTableMin = {2, 3, 5, 7};

  /**
   * All 15 entries also appear in the 31-entry ascending offsetTableFull.
   */
  public static final int[] offsetTable = {20, 43, 92, 128, 153, 176, 189, 212, 236, 260, 284, 296, 308, 331,
      344};

  public static final int[] offsetTableFull = {0, 5, 12, 20, 30, 43, 60, 80, 92, 105, 117, 128, 140, 153, 164,
      176, 189, 200, 212, 224, 236, 248, 260, 272, 284, 296, 308, 320, 331, 344,
      357};

  public static float gainLow = 1.2F;
  public static float gainHigh = 8.01F;
}
