/*
 * Static settings read and changed across the app; none are checked when assigned.
 */
package base.car.audio.config;

public class DeviceConfig {

  public static int deviceId = 4048;
  /**
   * Channel indexes reach into the eight-entry DspAddress tables, so this must stay at 8 or below.
   */
  public static int channelCount = 6;
  public static final int[] indexOrder = {0, 1, 2, 3};
  public static int inputGroupSize = 6;

  public static int bandCount = 15; // 0x0F
  public static int inputCount = 3;
  /**
   * Not final, and it ends with 1, unlike inputsFour.
   */
  public static int[] inputs = {2, 3, 5, 7, 1};

  public static final int[] inputsThree = {2, 3, 7};
  public static final int[] inputsFour = {2, 3, 5, 7};

  public static float defaultQ = 1.2F;
  public static float gainHigh = 8.01F;
}
