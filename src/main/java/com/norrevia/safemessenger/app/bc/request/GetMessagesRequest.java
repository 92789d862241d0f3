/*
 * Describes a GET of the list of messages addressed to the given user, filtered on the server by
 * the toUserID query parameter.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;

public class GetMessagesRequest extends RESTRequest {

    public GetMessagesRequest(User myUser) {
        super();

        this.httpMethod = HTTP_METHOD.GET;
        this.responseObjectClass = Message.class;
        this.multipleItemsForResult = true;
        this.apiUrl = "messages?toUserID=" + myUser.id;
    }
}
