/*
 * Builds a PUT to messages/{id} carrying the whole Message as body; the enum offers no DELETE, and
 * the reply is read as a plain Object.
 */
package com.norrevia.safemessenger.app.bc.request;

import com.norrevia.safemessenger.app.bo.Message;

public class DeleteMessageRequest extends RESTRequest {

    public DeleteMessageRequest(Message messageToDelete) {
        super();

        this.httpMethod = HTTP_METHOD.PUT;
        this.objectToPost = messageToDelete;
        this.objectToPostClass = Message.class;
        this.responseObjectClass = Object.class;
        this.multipleItemsForResult = false;
        this.apiUrl = "messages/" + messageToDelete.id;
    }

}
