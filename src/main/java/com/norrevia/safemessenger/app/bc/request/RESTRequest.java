/*
 * Holds one REST call's description, filled in by subclass constructors: method, relative URL,
 * optional body or form parameters, and the class to parse replies into.
 */
package com.norrevia.safemessenger.app.bc.request;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class RESTRequest {

    public enum HTTP_METHOD {
        GET,
        POST,
        PUT
    }

    public RESTRequest() {
        this.multipleItemsForResult = false;
    }

    public HTTP_METHOD httpMethod;
    public ArrayList<NameValuePair> parameters;
    public Object objectToPost;
    public Class objectToPostClass;
    public Class responseObjectClass;
    public String apiUrl;
    public boolean multipleItemsForResult;

}
