package com.norrevia.safemessenger.app.exception;

/**
 * Exception to indicate that a given username is already registered on the server.
 */
public class UsernameTakenException extends Exception {
}
