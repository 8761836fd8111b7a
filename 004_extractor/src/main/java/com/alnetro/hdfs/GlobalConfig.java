package com.alnetro.hdfs;

/** Process-wide settings of an extractor program. */
public class GlobalConfig {
  private static volatile boolean debugLogging = false;

  public static boolean getDebugLogging() {
    return debugLogging;
  }

  public static void setDebugLogging(boolean value) {
    debugLogging = value;
  }
}
