/*
 * Describes a bodiless POST to users/logout whose reply is read as a plain single Object.
 */
package com.norrevia.safemessenger.app.bc.request;

public class LogoutRequest extends RESTRequest {

    public LogoutRequest() {
        super();

        this.httpMethod = HTTP_METHOD.POST;
        this.responseObjectClass = Object.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "users/logout";
    }

}
