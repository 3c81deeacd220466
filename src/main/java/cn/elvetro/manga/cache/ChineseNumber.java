/*
 * Converts a number written in Chinese numerals, in everyday or financial characters, into an int.
 * It returns -1 when a character is neither a digit nor a unit, and supports units up to one
 * thousand.
 */
package cn.elvetro.manga.cache;

class ChineseNumber {
    /**
     * Maps both everyday and financial digit characters to 0-9, and returns -1 for anything else
     * so that parse can try the character as a unit.
     */
    private static int digitValue ( char ch ) {
        int value = -1;

        if  ( ch == '一' ) {
            value = 1;
        } else if ( ch == '二' ) {
            value = 2;
        } else if ( ch == '三' ) {
            value = 3;
        } else if ( ch == '四' ) {
            value = 4;
        } else if ( ch == '五' ) {
            value = 5;
        } else if ( ch == '六' ) {
            value = 6;
        } else if ( ch == '七' ) {
            value = 7;
        } else if ( ch == '八' ) {
            value = 8;
        } else if ( ch == '九' ) {
            value = 9;
        } else if ( ch == '零' || ch == '〇' ) {
            value = 0;
        } else if ( ch == '壹' ) {
            value = 1;
        } else if ( ch == '贰' ) {
            value = 2;
        } else if ( ch == '叁' ) {
            value = 3;
        } else if ( ch == '肆' ) {
            value = 4;
        } else if ( ch == '伍' ) {
            value = 5;
        } else if ( ch == '陆' ) {
            value = 6;
        } else if ( ch == '柒' ) {
            value = 7;
        } else if ( ch == '捌' ) {
            value = 8;
        } else if ( ch == '玖' ) {
            value = 9;
        }

        return value;
    }

    /**
     * Returns 10, 100 or 1000 for the everyday and financial unit characters, and -1 otherwise.
     */
    private static int unitValue(char ch) {
        int value = -1;

        if  ( ch == '十' ) {
            value = 10;
        } else if ( ch == '百' ) {
            value = 100;
        } else if ( ch == '千' ) {
            value = 1000;
        } else if ( ch == '拾' ) {
            value = 10;
        } else if ( ch == '佰' ) {
            value = 100;
        } else if ( ch == '仟' ) {
            value = 1000;
        }

        return value;
    }

    /**
     * Each digit adds digit times the nearest unit to its right, and a new unit replaces the
     * previous one rather than multiplying it. Example "一百零五": 五 adds 5, 零 adds 0, 百 sets the unit
     * to 100 and 一 adds 100, giving 105. An empty string gives 0; null is not accepted.
     */
    public static int parse (String chsnumber) {
        int result = 0;
        int value = 0;
        int unit = 1;

        // read from the lowest digit; the last unit seen multiplies the digits to its left
        for (int i = chsnumber.length() - 1; i >= 0; --i) {
            char ch = chsnumber.charAt(i);
            value = digitValue(ch);
            if (value != -1) {
                result += value * unit;
            } else {
                unit = unitValue(ch);
                if (unit == -1) {
                    return -1;
                }
                // Keeping the unit in value lets the check after the loop tell whether the string
                // began with a unit.
                value = unit;
            }
        }

        // a leading unit without digit, e.g. "十三"
        if (value >= 10) {
            result += value;
        }
        return result;
    }
}
