package com.mellador.common.bean;

public class OtherConfig {
    public String privacyLink="http://www.legal-pages.example/#/privacy_nt";
    public String termsLink="http://www.legal-pages.example/#/terms_nt";
    public int privacyOpen=0;
    public int realNameAuthOpen=0;
    /**
     * No initializer, so Java leaves this at 0 until assigned.
     */
    public int statInterval;
    public int apiAuth=0;
    public int skipAuth=0;
}
