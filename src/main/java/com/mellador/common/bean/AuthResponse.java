package com.mellador.common.bean;

/**
 * The ID-check service's answer: code 0 and result.res 1 when name and ID match.
 */
public class AuthResponse {
    public int code;
    public AuthResult result;

    public static class AuthResult {
        public int res;
    }
}
