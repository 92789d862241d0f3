package com.norrevia.safemessenger.app.exception;

/**
 * Exception to indicate that a given email address is already registered on the server.
 */
public class EmailAddressTakenException extends Exception {
}
