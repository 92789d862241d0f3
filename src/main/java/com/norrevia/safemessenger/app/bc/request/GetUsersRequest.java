/*
 * Describes a GET of every user from the users endpoint, with no body or filter, parsed as a list.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.User;

public class GetUsersRequest extends RESTRequest {

    public GetUsersRequest() {
        super();

        this.httpMethod = HTTP_METHOD.GET;
        this.responseObjectClass = User.class;
        this.multipleItemsForResult = true;
        this.apiUrl = "users";
    }

}
