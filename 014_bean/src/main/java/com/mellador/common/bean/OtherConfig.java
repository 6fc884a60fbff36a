package com.mellador.common.bean;

/**
 * Public mutable fields; both switches and statInterval start at 0.
 */
public class OtherConfig {
    //隐私政策链接
    public String privacyLink = "http://policy.example/private_policy_cn.html";
    //用户协议链接
    public String termsLink = "http://terms.example/#/terms_nt";
    //隐私政策开关
    public int privacyOpen = 0;
    //实名认证开关
    public int realNameAuthOpen = 0;
    //统计间隔
    public int statInterval;
}
