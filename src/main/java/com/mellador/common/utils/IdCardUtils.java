package com.mellador.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 18-digit resident ID numbers: 6-digit area, birthday yyyyMMdd, 3-digit sequence and a check
 * character (ISO 7064 MOD 11-2, X for 10).
 */
public class IdCardUtils {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValid(String idCard) {
        if (idCard == null || !idCard.matches("^\\d{17}[\\dXx]$")) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            format.setLenient(false);
            format.parse(getBirthday(idCard));
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODES.charAt(sum % 11);
    }

    /**
     * The birthday as yyyyMMdd, e.g. "20100815".
     */
    public static String getBirthday(String idCard) {
        return idCard.substring(6, 14);
    }
}
