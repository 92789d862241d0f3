/*
 * Describes a POST to friendrequests whose body is the given FriendRequest, expecting the created
 * FriendRequest back as a single object rather than a list.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.FriendRequest;

public class FriendRequestRequest extends RESTRequest {

    public FriendRequestRequest(FriendRequest friendRequest) {
        super();

        this.httpMethod = HTTP_METHOD.POST;
        this.objectToPost = friendRequest;
        this.objectToPostClass = FriendRequest.class;
        this.responseObjectClass = FriendRequest.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "friendrequests";
    }
}
