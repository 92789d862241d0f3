/*
 * Describes a POST to messages with the outgoing Message as body, expecting the stored Message
 * back as a single object, not a list.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.Message;

public class SendMessageRequest extends RESTRequest {

    public SendMessageRequest(Message messageToSend) {
        super();

        this.httpMethod = HTTP_METHOD.POST;
        this.objectToPost = messageToSend;
        this.objectToPostClass = Message.class;
        this.responseObjectClass = Message.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "messages";
    }
}
