package com.quamelia.android.energytank;

import java.util.Arrays;

/**
 * Small helpers for logging.
 */
public class Utilities {
  /**
   * Turns an id array into text for the log, for example {3, 7} gives "[3, 7]".
   */
  public static String valueOf(int[] values) {
    return Arrays.toString(values);
  }
}
