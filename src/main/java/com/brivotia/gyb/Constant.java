package com.brivotia.gyb;

/**
 * Addresses of the web app that MainActivity shows: its base and its three tab pages.
 */
public class Constant {

    public static final String COMMON_URL = "https://app.example/";
    public static final String TAB_HOME = COMMON_URL + "#/home";
    public static final String TAB_SALARY = COMMON_URL + "#/salary";
    public static final String TAB_USER = COMMON_URL + "#/user";
}
