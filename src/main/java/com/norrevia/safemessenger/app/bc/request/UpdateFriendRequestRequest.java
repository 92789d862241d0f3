/*
 * Describes a PUT to friendrequests/{id} sending the modified FriendRequest, such as one with
 * accepted or rejected set, and reads back the updated FriendRequest.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.FriendRequest;

public class UpdateFriendRequestRequest extends RESTRequest {

    public UpdateFriendRequestRequest(FriendRequest updatedFriendRequest) {
        super();

        this.httpMethod = HTTP_METHOD.PUT;
        this.objectToPost = updatedFriendRequest;
        this.objectToPostClass = FriendRequest.class;
        this.responseObjectClass = FriendRequest.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "friendrequests/" + updatedFriendRequest.id;
    }
}
