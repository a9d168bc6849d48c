/*
 * Holds the GamePlus version string as one public constant.
 */
package com.galmera.gameplus;

/**
 * GamePlus版本信息
 *
 */
public class Version {
    public static final String VERSION = "8.3.3.0";
}
