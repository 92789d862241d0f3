/*
 * Callback that receives one pushed message as a string.
 */
package com.norrevia.safemessenger.app.listener;

public interface OnPushReceivedListener {
    void pushReceived(String message);
}
