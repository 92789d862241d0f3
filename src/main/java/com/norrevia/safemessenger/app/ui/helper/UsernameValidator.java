package com.norrevia.safemessenger.app.ui.helper;

import java.util.regex.Pattern;

/**
 * A username holds only letters, digits, "-" and "_".
 */
public class UsernameValidator {

    private static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");

    public boolean validate(String username) {
        return USERNAME_PATTERN.matcher(username).matches();
    }
}
