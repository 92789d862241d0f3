package com.norrevia.safemessenger.app.exception;

/**
 * Exception to indicate that a user is not stored on this phone.
 */
public class UserNotFoundException extends RuntimeException {
}
