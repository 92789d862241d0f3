/*
 * Describes a GET of the friend requests addressed to the given user's email, parsed as a list.
 */
package com.norrevia.safemessenger.app.bc.request;

import android.net.Uri;

import com.norrevia.safemessenger.app.bo.FriendRequest;
import com.norrevia.safemessenger.app.bo.User;

public class GetFriendRequestsRequest extends RESTRequest {

    public GetFriendRequestsRequest(User myUser) {
        super();

        this.httpMethod = HTTP_METHOD.GET;
        this.responseObjectClass = FriendRequest.class;
        this.multipleItemsForResult = true;
        // Uri.encode escapes characters such as @ and + so the email stays one query value.
        this.apiUrl = "friendrequests?toEmail=" + Uri.encode(myUser.email);
    }
}
