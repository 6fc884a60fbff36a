package com.mellador.common.bean;

/**
 * The real-name record kept in a shared file, so that apps on the device can share it.
 */
public class RealNameAuth {
    public String countTimeDaily = "";
    public long countTimeTotal = 0L;
    public String authUserName = "";
    public boolean realNameAuth = false;
    public String userIdentified = "";
    public boolean firstEntryTips = true;
    public String monthRecharge = "";
}
