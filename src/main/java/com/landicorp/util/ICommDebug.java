package com.landicorp.util;

/**
 * Debug control: the level is a bit mask (see Logger) and the directory receives the log files.
 */
public interface ICommDebug {
    boolean setDebugLevel(int debugLevel);

    int getCurrentDebugLevel();

    boolean setDebugOutputDir(String outputDir);

    String getCurrentDebugOutputDir();
}
