/*
 * Describes a POST to users that sends a new User as the body and expects the stored User back as
 * a single object.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.User;

public class RegisterRequest extends RESTRequest {

    public RegisterRequest(User user) {
        super();

        this.httpMethod = HTTP_METHOD.POST;
        this.objectToPost = user;
        this.objectToPostClass = User.class;
        this.responseObjectClass = User.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "users";
    }
}
