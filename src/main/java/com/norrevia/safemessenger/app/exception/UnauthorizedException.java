package com.norrevia.safemessenger.app.exception;

/**
 * Exception to indicate that the currently logged in user is unauthorized
 * to perform a service request
 */
public class UnauthorizedException extends Exception {
}
