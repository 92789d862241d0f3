/*
 * Describes a PUT to users/{id} sending the whole modified User as body and reading back the
 * updated User; user.id must already be set.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.User;

public class UpdateUserRequest extends RESTRequest {

    public UpdateUserRequest(User user) {
        super();

        this.httpMethod = HTTP_METHOD.PUT;
        this.objectToPost = user;
        this.objectToPostClass = User.class;
        this.responseObjectClass = User.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "users/" + user.id;
    }
}
