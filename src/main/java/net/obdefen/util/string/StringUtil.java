/*
 * Tells whether a string is a non-empty run of ASCII digits: "0123" passes, while null, "", "-1",
 * " 1" and a full-width "１" fail.
 */
package net.obdefen.util.string;

public class StringUtil {

    // 半角数字のみからなる文字列か
    public static boolean isNumber(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
