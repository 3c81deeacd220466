package cn.elvetro.manga.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class AccountValidator {

    public static String hashCredential(String cleartext, String salt) {
        String pwdHashWithSalt = Md5Util.md5(salt).toLowerCase() + cleartext.trim().toLowerCase();
        return Md5Util.md5(pwdHashWithSalt).toLowerCase();
    }

    public static boolean validate(int type, String value) {
        if (type == 1) {
            return isValidEmail(value);
        } else if (type == 2) {
            return isValidPhone(value);
        }
        return false;
    }

    /**
     * Checks if the passed value is a valid email address of at most 32 characters.
     *
     * @param email Email value to validate.
     *
     * @return True if the passed value is valid email address.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && email.length() <= 32 &&
                Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE)
                        .matcher(email).matches();
    }

    /**
     * Checks if the passed value is a phone number of exactly 11 digits.
     *
     * @param phone Phone value to validate.
     *
     * @return True if the passed value is valid phone number.
     */
    public static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && phone.length() == 11 && phone.matches("^[0-9]{11}$");
    }

}
