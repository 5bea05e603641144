package com.valrador.common;

import java.util.regex.Pattern;

/**
 * Checks on what the user types: user names (e-mail addresses), computer names (host names) and
 * receive codes go through isNameValid, e-mail addresses through isEmailValid.
 */
public class Validators {
    // No white space, so the hint texts "Enter email" and "Enter Code" fail; no ':', which
    // separates user and computer in "user:computer".
    private static final Pattern NAME = Pattern.compile("[^\\s:]+");
    private static final Pattern EMAIL = Pattern.compile("[^\\s:@]+@[^\\s:@.]+(\\.[^\\s:@.]+)+");

    public static boolean isNameValid(String name) {
        // Null is refused here instead of reaching the matcher.
        return name != null && NAME.matcher(name).matches();
    }

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
