/*
 * Describes a GET of a single User at users/{uid}; the uid is appended without URL encoding.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.User;

public class GetMyUserRequest extends RESTRequest {

    public GetMyUserRequest(String uid) {
        super();

        this.httpMethod = HTTP_METHOD.GET;
        this.responseObjectClass = User.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "users/" + uid;
    }
}
