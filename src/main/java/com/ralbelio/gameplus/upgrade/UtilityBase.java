package com.ralbelio.gameplus.upgrade;

/**
 * 插件基类：the base of the upgrade plug-in's entry classes.
 */
public class UtilityBase {
}
