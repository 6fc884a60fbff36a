/*
 * Holds public, mutable settings: two preset link strings and several integer fields that start at
 * zero.
 */
package com.mellador.common.bean;

public class OtherConfig {
    public String privacyLink = "http://www.app-host.example/#/privacy_huawei";
    public String termsLink = "http://www.app-host.example/#/terms_huawei";
    public int privacyOpen = 0;
    public int realNameAuthOpen = 0;
    /**
     * With no initializer, this starts at Java's default of zero.
     */
    public int statInterval;
    public int apiAuth = 0;
    public int skipAuth = 0;
    public int fromServer = 0;
}
