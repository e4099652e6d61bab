/*
 * Holds 38 public constant int arrays, attrIdsGroup01 to attrIdsGroup38, and no methods or other
 * state. Every array lists its values in strictly ascending order, so no value repeats within an
 * array. Each array puts any values below 17 million first, then values from 2130903073 upward.
 * Callers reach the arrays by name and read them by index, and many values recur across several
 * arrays. The final modifier fixes each array reference, but the elements themselves can still be
 * written.
 */
package app.res.styleable;

/**
 * Arrays of attribute resource ids for styleables.
 */
public final class StyleableIds {

  /**
   * Eight values at indexes 0 to 7; 2130903291 at index 3 also appears in groups 04, 05, 12, 14,
   * 18, 28 and 32.
   */
  public static final int[] attrIdsGroup01 = new int[]{
    16842964,
    16843919,
    16844096,
    2130903291,
    2130903313,
    2130903478,
    2130903479,
    2130903619
  };

  public static final int[] attrIdsGroup02 = new int[]{
    2130903473,
    2130903474
  };

  public static final int[] attrIdsGroup03 = new int[]{
    2130903095,
    2130903105,
    2130903107,
    2130903521,
    2130903534
  };

  /**
   * Shares its first two values, 2130903103 and 2130903291, with group05; the consecutive values
   * 2130903323 to 2130903327 sit at indexes 2 to 6.
   */
  public static final int[] attrIdsGroup04 = new int[]{
    2130903103,
    2130903291,
    2130903323,
    2130903324,
    2130903325,
    2130903326,
    2130903327,
    2130903362
  };

  /**
   * Twelve values; the last, 2130903524 at index 11, also ends group28.
   */
  public static final int[] attrIdsGroup05 = new int[]{
    2130903103,
    2130903291,
    2130903385,
    2130903388,
    2130903390,
    2130903391,
    2130903394,
    2130903406,
    2130903407,
    2130903408,
    2130903410,
    2130903524
  };

  /**
   * Its only value below 17 million, 16843840, comes first at index 0, ahead of ten larger values.
   */
  public static final int[] attrIdsGroup06 = new int[]{
    16843840,
    2130903103,
    2130903113,
    2130903114,
    2130903115,
    2130903116,
    2130903118,
    2130903119,
    2130903120,
    2130903581,
    2130903584
  };

  public static final int[] attrIdsGroup07 = new int[]{
    16843071,
    16843072,
    2130903150,
    2130903151,
    2130903152,
    2130903154,
    2130903155,
    2130903156,
    2130903232,
    2130903233,
    2130903234,
    2130903235,
    2130903236
  };

  /**
   * Forty values at indexes 0 to 39: six below 17 million at 0 to 5, then thirty-four from
   * 2130903162 up to 2130903689 at index 39.
   */
  public static final int[] attrIdsGroup08 = new int[]{
    16842804,
    16842904,
    16842923,
    16843039,
    16843087,
    16843237,
    2130903162,
    2130903163,
    2130903165,
    2130903167,
    2130903168,
    2130903169,
    2130903171,
    2130903172,
    2130903173,
    2130903174,
    2130903175,
    2130903176,
    2130903177,
    2130903182,
    2130903183,
    2130903184,
    2130903186,
    2130903187,
    2130903188,
    2130903189,
    2130903190,
    2130903191,
    2130903192,
    2130903193,
    2130903303,
    2130903360,
    2130903371,
    2130903375,
    2130903571,
    2130903581,
    2130903584,
    2130903588,
    2130903686,
    2130903689
  };

  /**
   * Six values; 2130903594 at index 5 also ends group19.
   */
  public static final int[] attrIdsGroup09 = new int[]{
    2130903161,
    2130903178,
    2130903179,
    2130903180,
    2130903593,
    2130903594
  };

  /**
   * Sixteen values, none below 17 million; the run 2130903314 to 2130903320 fills indexes 3 to 9.
   */
  public static final int[] attrIdsGroup10 = new int[]{
    2130903197,
    2130903198,
    2130903237,
    2130903314,
    2130903315,
    2130903316,
    2130903317,
    2130903318,
    2130903319,
    2130903320,
    2130903572,
    2130903574,
    2130903620,
    2130903701,
    2130903702,
    2130903712
  };

  public static final int[] attrIdsGroup11 = new int[]{
    2130903418,
    2130903419
  };

  /**
   * Five values; index 0 holds 2130903291, the same value that group01 holds at index 3.
   */
  public static final int[] attrIdsGroup12 = new int[]{
    2130903291,
    2130903321,
    2130903360,
    2130903588,
    2130903591
  };

  public static final int[] attrIdsGroup13 = new int[]{
    2130903111,
    2130903112
  };

  /**
   * Sixteen values at indexes 0 to 15; the last, 2130903723, appears in no other array here.
   */
  public static final int[] attrIdsGroup14 = new int[]{
    2130903103,
    2130903104,
    2130903121,
    2130903291,
    2130903303,
    2130903328,
    2130903329,
    2130903360,
    2130903369,
    2130903522,
    2130903559,
    2130903571,
    2130903581,
    2130903584,
    2130903588,
    2130903723
  };

  /**
   * One value, equal to index 0 of group13, yet a separate array object.
   */
  public static final int[] attrIdsGroup15 = new int[]{
    2130903111
  };

  public static final int[] attrIdsGroup16 = new int[]{
    2130903402,
    2130903481
  };

  public static final int[] attrIdsGroup17 = new int[]{
    16843017,
    16843264,
    2130903348
  };

  /**
   * Twenty values; its first four, 16843191 to 16843194, are also the first four of group21.
   */
  public static final int[] attrIdsGroup18 = new int[]{
    16843191,
    16843192,
    16843193,
    16843194,
    16843237,
    2130903103,
    2130903104,
    2130903245,
    2130903291,
    2130903370,
    2130903372,
    2130903373,
    2130903374,
    2130903376,
    2130903377,
    2130903571,
    2130903581,
    2130903584,
    2130903621,
    2130903622
  };

  public static final int[] attrIdsGroup19 = new int[]{
    2130903160,
    2130903594
  };

  public static final int[] attrIdsGroup20 = new int[]{
    16843277,
    2130903260,
    2130903261,
    2130903262,
    2130903263,
    2130903565,
    2130903737,
    2130903738,
    2130903739
  };

  public static final int[] attrIdsGroup21 = new int[]{
    16843191,
    16843192,
    16843193,
    16843194,
    2130903386,
    2130903395,
    2130903396,
    2130903403,
    2130903404,
    2130903408
  };

  /**
   * Ten values; the last two, 2130903621 and 2130903622, also end group18.
   */
  public static final int[] attrIdsGroup22 = new int[]{
    16843237,
    2130903153,
    2130903162,
    2130903164,
    2130903571,
    2130903581,
    2130903584,
    2130903615,
    2130903621,
    2130903622
  };

  public static final int[] attrIdsGroup23 = new int[]{
    2130903148,
    2130903724
  };

  /**
   * Same single value as group33 and as index 1 of group23, each held in a distinct array.
   */
  public static final int[] attrIdsGroup24 = new int[]{
    2130903724
  };

  /**
   * This pair, 2130903581 and 2130903584, recurs in groups 06, 08, 14, 18, 22 and 37.
   */
  public static final int[] attrIdsGroup25 = new int[]{
    2130903581,
    2130903584
  };

  public static final int[] attrIdsGroup26 = new int[]{
    16844159,
    2130903480
  };

  /**
   * Adds one leading value, 16842804, to group26's contents, so the shared values move up one
   * index: 16844159 is at index 0 there and at index 1 here.
   */
  public static final int[] attrIdsGroup27 = new int[]{
    16842804,
    16844159,
    2130903480
  };

  /**
   * Twenty-one values at indexes 0 to 20; the run 2130903395 to 2130903401 fills indexes 11 to 17.
   */
  public static final int[] attrIdsGroup28 = new int[]{
    16842964,
    16842973,
    16843039,
    2130903291,
    2130903354,
    2130903385,
    2130903387,
    2130903389,
    2130903390,
    2130903391,
    2130903392,
    2130903395,
    2130903396,
    2130903397,
    2130903398,
    2130903399,
    2130903400,
    2130903401,
    2130903405,
    2130903408,
    2130903524
  };

  public static final int[] attrIdsGroup29 = new int[]{
    2130903382
  };

  public static final int[] attrIdsGroup30 = new int[]{
    2130903117
  };

  /**
   * Ten values from 2130903240 to 2130903250 without 2130903245, which appears in group18, so
   * 2130903244 is at index 4 and 2130903246 at index 5.
   */
  public static final int[] attrIdsGroup31 = new int[]{
    2130903240,
    2130903241,
    2130903242,
    2130903243,
    2130903244,
    2130903246,
    2130903247,
    2130903248,
    2130903249,
    2130903250
  };

  /**
   * Six values; 2130903073 at index 1 is the smallest value above 17 million in the class.
   */
  public static final int[] attrIdsGroup32 = new int[]{
    16843039,
    2130903073,
    2130903083,
    2130903100,
    2130903291,
    2130903519
  };

  public static final int[] attrIdsGroup33 = new int[]{
    2130903724
  };

  public static final int[] attrIdsGroup34 = new int[]{
    16842754,
    16842994,
    16843087
  };

  /**
   * Twenty-five values: 2130903634 to 2130903655 fill indexes 0 to 21, then 2130903656 is absent
   * and 2130903657 to 2130903659 take indexes 22 to 24.
   */
  public static final int[] attrIdsGroup35 = new int[]{
    2130903634,
    2130903635,
    2130903636,
    2130903637,
    2130903638,
    2130903639,
    2130903640,
    2130903641,
    2130903642,
    2130903643,
    2130903644,
    2130903645,
    2130903646,
    2130903647,
    2130903648,
    2130903649,
    2130903650,
    2130903651,
    2130903652,
    2130903653,
    2130903654,
    2130903655,
    2130903657,
    2130903658,
    2130903659
  };

  /**
   * Sixteen values: twelve below 17 million at indexes 0 to 11, then four larger ones at 12 to 15.
   */
  public static final int[] attrIdsGroup36 = new int[]{
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    16844165,
    2130903338,
    2130903346,
    2130903661,
    2130903688
  };

  /**
   * The largest array, with fifty values at indexes 0 to 49: two below 17 million, then runs of
   * consecutive values such as 2130903127 to 2130903136 at indexes 2 to 11.
   */
  public static final int[] attrIdsGroup37 = new int[]{
    16842906,
    16843088,
    2130903127,
    2130903128,
    2130903129,
    2130903130,
    2130903131,
    2130903132,
    2130903133,
    2130903134,
    2130903135,
    2130903136,
    2130903251,
    2130903252,
    2130903253,
    2130903254,
    2130903255,
    2130903256,
    2130903295,
    2130903296,
    2130903297,
    2130903298,
    2130903299,
    2130903300,
    2130903305,
    2130903306,
    2130903307,
    2130903308,
    2130903309,
    2130903310,
    2130903356,
    2130903357,
    2130903358,
    2130903359,
    2130903363,
    2130903364,
    2130903365,
    2130903366,
    2130903544,
    2130903545,
    2130903546,
    2130903547,
    2130903548,
    2130903581,
    2130903584,
    2130903607,
    2130903608,
    2130903609,
    2130903610,
    2130903611
  };

  /**
   * Three values; 16842804 at index 0 is also the first value of groups 08 and 27.
   */
  public static final int[] attrIdsGroup38 = new int[]{
    16842804,
    2130903301,
    2130903302
  };
}
