package base.car.audio.config;

/**
 * Index tables. Each group holds a mutable table, its default order and the
 * order with the last two pairs of entries swapped.
 */
public class DspAddress {

  /**
   * Each group has three arrays: a non-final Raw table, a final default table and a final Swapped
   * table. A final array still allows its elements to change, so only the reference is fixed.
   */
  public static int[] masterVolume = {13, 14, 15, 16, 17, 18, 19, 20};
  public static final int[] masterVolumeSix = {13, 14, 15, 16, 17, 18, 19, 20};
  /**
   * Entries at positions 4-5 and 6-7 trade places: {13..20} becomes 13,14,15,16,19,20,17,18. The
   * first four entries never move.
   */
  public static final int[] masterVolumeEight = {13, 14, 15, 16, 19, 20, 17, 18};

  public static int[] channelGain = {27, 28, 29, 30, 31, 32, 33, 34};
  public static final int[] channelGainSix = {27, 28, 29, 30, 31, 32, 33, 34};
  public static final int[] channelGainEight = {27, 28, 29, 30, 33, 34, 31, 32};

  public static int[] addressSet3 = {3, 4, 5, 6, 7, 8, 9, 10};
  public static final int[] addressSet3Six = {3, 4, 5, 6, 7, 8, 9, 10};
  public static final int[] addressSet3Eight = {3, 4, 5, 6, 9, 10, 7, 8};

  public static int[] addressSet4 = {74, 75, 76, 77, 78, 79, 80, 81};
  public static final int[] addressSet4Six = {74, 75, 76, 77, 78, 79, 80, 81};
  public static final int[] addressSet4Eight = {74, 75, 76, 77, 80, 81, 78, 79};

  /**
   * Entries here rise by 136 each (147, 283, 419...), so the swap moves values, not a consecutive
   * run.
   */
  public static int[] addressSet5 = {147, 283, 419, 555, 691, 827, 963, 1099};
  public static final int[] addressSet5Six = {147, 283, 419, 555, 691, 827, 963, 1099};
  public static final int[] addressSet5Eight = {147, 283, 419, 555, 963, 1099, 691, 827};

  public static int[] efxFreq = {148, 284, 420, 556, 692, 828, 964, 1100};
  public static final int[] efxFreqSix = {148, 284, 420, 556, 692, 828, 964, 1100};
  public static final int[] efxFreqEight = {148, 284, 420, 556, 964, 1100, 692, 828};

  public static int[] efxGain = {149, 285, 421, 557, 693, 829, 965, 1101};
  public static final int[] efxGainSix = {149, 285, 421, 557, 693, 829, 965, 1101};
  public static final int[] efxGainEight = {149, 285, 421, 557, 965, 1101, 693, 829};

  public static int[] efxQ = {150, 286, 422, 558, 694, 830, 966, 1102};
  public static final int[] efxQSix = {150, 286, 422, 558, 694, 830, 966, 1102};
  public static final int[] efxQEight = {150, 286, 422, 558, 966, 1102, 694, 830};

  public static int[] addressSet9 = {144, 280, 416, 552, 688, 824, 960, 1096};
  public static final int[] addressSet9Six = {144, 280, 416, 552, 688, 824, 960, 1096};
  public static final int[] addressSet9Eight = {144, 280, 416, 552, 960, 1096, 688, 824};

  public static int[] addressSet10 = {143, 279, 415, 551, 687, 823, 959, 1095};
  public static final int[] addressSet10Six = {143, 279, 415, 551, 687, 823, 959, 1095};
  public static final int[] addressSet10Eight = {143, 279, 415, 551, 959, 1095, 687, 823};

  public static int[] addressSet11 = {140, 276, 412, 548, 684, 820, 956, 1092};
  public static final int[] addressSet11Six = {140, 276, 412, 548, 684, 820, 956, 1092};
  public static final int[] addressSet11Eight = {140, 276, 412, 548, 956, 1092, 684, 820};

  public static int[] addressSet12 = {139, 275, 411, 547, 683, 819, 955, 1091};
  public static final int[] addressSet12Six = {139, 275, 411, 547, 683, 819, 955, 1091};
  public static final int[] addressSet12Eight = {139, 275, 411, 547, 955, 1091, 683, 819};

  /**
   * Entries rise by 7 each; groups 85, 86 and 87 interleave with one another.
   */
  public static int[] addressSet13 = {87, 94, 101, 108, 115, 122, 129, 136};
  public static final int[] addressSet13Six = {87, 94, 101, 108, 115, 122, 129, 136};
  public static final int[] addressSet13Eight = {87, 94, 101, 108, 129, 136, 115, 122};

  public static int[] addressSet14 = {85, 92, 99, 106, 113, 120, 127, 134};
  public static final int[] addressSet14Six = {85, 92, 99, 106, 113, 120, 127, 134};
  public static final int[] addressSet14Eight = {85, 92, 99, 106, 127, 134, 113, 120};

  public static int[] addressSet15 = {86, 93, 100, 107, 114, 121, 128, 135};
  public static final int[] addressSet15Six = {86, 93, 100, 107, 114, 121, 128, 135};
  public static final int[] addressSet15Eight = {86, 93, 100, 107, 128, 135, 114, 121};

  /**
   * Eight rows of eight entries. Each row starts 8 above the one before it: 1227, 1235, 1243 and
   * so on.
   */
  public static int[] addressSet16 = {
      1227, 1228, 1229, 1230, 1361, 1362, 1425, 1426,
      1235, 1236, 1237, 1238, 1369, 1370, 1433, 1434,
      1243, 1244, 1245, 1246, 1377, 1378, 1441, 1442,
      1251, 1252, 1253, 1254, 1385, 1386, 1449, 1450,
      1259, 1260, 1261, 1262, 1393, 1394, 1457, 1458,
      1267, 1268, 1269, 1270, 1401, 1402, 1465, 1466,
      1275, 1276, 1277, 1278, 1409, 1410, 1473, 1474,
      1283, 1284, 1285, 1286, 1417, 1418, 1481, 1482
  };

  public static final int[] addressSet16Six = {
      1227, 1228, 1229, 1230, 1361, 1362, 1425, 1426,
      1235, 1236, 1237, 1238, 1369, 1370, 1433, 1434,
      1243, 1244, 1245, 1246, 1377, 1378, 1441, 1442,
      1251, 1252, 1253, 1254, 1385, 1386, 1449, 1450,
      1259, 1260, 1261, 1262, 1393, 1394, 1457, 1458,
      1267, 1268, 1269, 1270, 1401, 1402, 1465, 1466,
      1275, 1276, 1277, 1278, 1409, 1410, 1473, 1474,
      1283, 1284, 1285, 1286, 1417, 1418, 1481, 1482
  };

  /**
   * The same row swap applied to whole rows: rows 4-5 and 6-7 trade places, and rows 0-3 keep
   * their order.
   */
  public static final int[] addressSet16Eight = {
      1227, 1228, 1229, 1230, 1361, 1362, 1425, 1426,
      1235, 1236, 1237, 1238, 1369, 1370, 1433, 1434,
      1243, 1244, 1245, 1246, 1377, 1378, 1441, 1442,
      1251, 1252, 1253, 1254, 1385, 1386, 1449, 1450,
      1275, 1276, 1277, 1278, 1409, 1410, 1473, 1474, // Swapped section
      1283, 1284, 1285, 1286, 1417, 1418, 1481, 1482,
      1259, 1260, 1261, 1262, 1393, 1394, 1457, 1458, // Swapped section
      1267, 1268, 1269, 1270, 1401, 1402, 1465, 1466
  };

  public static int[] addressSet17 = {66, 67, 68, 69, 70, 71, 72, 73};
  public static final int[] addressSet17Six = {66, 67, 68, 69, 70, 71, 72, 73};
  public static final int[] addressSet17Eight = {66, 67, 68, 69, 72, 73, 70, 71};

  public static int[] outputConfig = {51, 52, 53, 54, 55, 56, 57, 58};
  public static final int[] outputConfigSix = {51, 52, 53, 54, 55, 56, 57, 58};
  public static final int[] outputConfigEight = {51, 52, 53, 54, 57, 58, 55, 56};

  /**
   * Each table steps by 40. Tables 1-3 start 4 apart (1575, 1579, 1583), and tables 4-6 start one
   * below them.
   */
  public static final int[] toneLevelHigh = {1575, 1615, 1655, 1695};
  public static final int[] toneLevelMid = {1579, 1619, 1659, 1699};
  public static final int[] toneLevelLow = {1583, 1623, 1663, 1703};
  public static final int[] toneFreqHigh = {1574, 1614, 1654, 1694};
  public static final int[] toneFreqMid = {1578, 1618, 1658, 1698};
  public static final int[] toneFreqLow = {1582, 1622, 1662, 1702};
  /**
   * Three runs of four, starting at 1576, 1580 and 1584, each run stepping by 40.
   */
  public static final int[] toneQ = {
      1576, 1616, 1656, 1696,
      1580, 1620, 1660, 1700,
      1584, 1624, 1664, 1704
  };
}
