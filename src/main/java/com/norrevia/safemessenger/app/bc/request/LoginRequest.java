/*
 * Describes a POST to users/login that sends the credentials as name/value parameters instead of a
 * serialized object, so objectToPost stays null.
 */
package com.norrevia.safemessenger.app.bc.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends RESTRequest {

    public LoginRequest(String username, String password) {
        super();

        this.httpMethod = HTTP_METHOD.POST;
        // A fresh list is needed because the base constructor leaves parameters null; the reply is
        // left untyped.
        this.parameters = new ArrayList<NameValuePair>();
        NameValuePair u = new BasicNameValuePair("username", username);
        NameValuePair p = new BasicNameValuePair("password", password);
        this.parameters.add(u);
        this.parameters.add(p);
        this.responseObjectClass = Object.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "users/login";
    }

}
