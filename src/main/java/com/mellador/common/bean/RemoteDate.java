package com.mellador.common.bean;

/**
 * The date service's list of holidays and of special (working) dates, as yyyy-MM-dd.
 */
public class RemoteDate {
    public String[] holidays;
    public String[] special_date;
}
