package com.dordavex.gameintro;

/**
 * 应用配置：APP_ID、DEVICE 为固定值，VER、VERSION 由 WelcomeActivity 从 assets/dordavex.properties 读取
 */
public class CONFIG {
    public static final String APP_ID = "1";
    public static final String DEVICE = "android";
    public static String VER;
    public static String VERSION;
}
