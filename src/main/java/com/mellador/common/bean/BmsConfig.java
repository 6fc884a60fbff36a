package com.mellador.common.bean;

/**
 * The "data" of the BMS switch config. Each rn* flag is 0 for on and 1 for off.
 */
public class BmsConfig {
    public int rnAuth;
    public int rnAuthApi;
    public int rnNoAuthBtn;
    public int is_enable;
    public Raw raw;

    public static class Raw {
        public int rnAuth;
        public int rnAuthApi;
        public int rnNoAuthBtn;
        public int rnAuthBl;
        public int rnAuthApiBl;
        public int rnNoAuthBtnBl;
    }
}
