/*
 * Sends every REST call to a fixed server base URL joined with apiUrl, handling GET, POST and PUT.
 * A 200 response is mapped to Gson-parsed objects, a 401 to UnauthorizedException, and any other
 * status to an Exception whose message is the status code. One DefaultHttpClient backed by a
 * thread-safe connection manager is shared across calls. Each non-200 entity is consumed so its
 * pooled connection is freed. List GETs first probe apiUrl plus "/test" to detect a 401 before the
 * real request.
 */
package com.norrevia.safemessenger.app.bl;

import android.util.Log;

import com.norrevia.safemessenger.app.bc.request.RESTRequest;
import com.norrevia.safemessenger.app.exception.UnauthorizedException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerManager {

    private static ServerManager mInstance = null;
    /**
     * Shared client, created on first use by getHttpClient or replaced by createNewHttpClient.
     */
    private DefaultHttpClient mHttpClient =null;

    public static ServerManager getInstance(){
        if(null == mInstance){
            mInstance = new ServerManager();
        }
        return mInstance;
    }

    private DefaultHttpClient getHttpClient(){
        if(null == mHttpClient){
            createNewHttpClient();
        }
        return mHttpClient;
    }

    /**
     * Builds a default client only to borrow its params and scheme registry. It then replaces that
     * client with one on ThreadSafeClientConnManager, so concurrent tasks can share it, with 10000
     * ms connect and read timeouts. Calling this again replaces the shared client for all later
     * requests.
     */
    public void createNewHttpClient() {
        mHttpClient = new DefaultHttpClient();
        ClientConnectionManager mgr = mHttpClient.getConnectionManager();
        HttpParams params = mHttpClient.getParams();
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
        params = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        mHttpClient.setParams(params);
    }


    /**
     * The result type depends on the request: an ArrayList for list GETs, a single parsed object
     * for other GETs, and a parsed object for POST and PUT. Any other method value returns null
     * without a request being made.
     */
    public Object doRequest(RESTRequest restRequest) throws Exception{
        Object result = null;
        URI serverURI = URI.create("http://www.chat-backend.example:5000/" + restRequest.apiUrl );
        Log.d("RSA", "doRequest: " + serverURI.toString());
        DefaultHttpClient httpClient = getInstance().getHttpClient();

        if(RESTRequest.HTTP_METHOD.GET == restRequest.httpMethod){
            Log.d("RSA", "GET");

            // Example: apiUrl "messages" first probes "messages/test", while "messages?x=1" skips
            // the probe. The probe body is consumed so its connection returns to the pool before
            // the real GET.
            if(restRequest.multipleItemsForResult && !restRequest.apiUrl.contains("?")){
                URI serverURIForTest =URI.create("http://www.chat-backend.example:5000/" + restRequest.apiUrl + "/test");
                HttpGet httpGetWorkaround = new HttpGet(serverURIForTest);
                //GET to test authentication
                HttpResponse workAroundResponse = httpClient.execute(httpGetWorkaround);
                if(workAroundResponse.getStatusLine().getStatusCode() == 401) {
                    if (workAroundResponse.getEntity() != null) workAroundResponse.getEntity().consumeContent();
                    throw new UnauthorizedException();
                }
                HttpEntity entity = workAroundResponse.getEntity();
                if (entity != null) {
                    try {
                        entity.consumeContent();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            //User is authenticated, GET is allowed
            Log.d("RSA", "User is authenticated");
            HttpGet httpGet = new HttpGet(serverURI);
            HttpResponse response = httpClient.execute(httpGet);
            Log.d("RSA", "Response code: " + response.getStatusLine().getStatusCode());
            // Releases the connection for error responses before the branches below throw.
            if (response.getStatusLine().getStatusCode() != 200 && response.getEntity() != null) response.getEntity().consumeContent();
            if (response.getStatusLine().getStatusCode() == 200) {
                result = parseResponseInputStream(response.getEntity().getContent(), restRequest.responseObjectClass, restRequest.multipleItemsForResult);
                Log.d("RSA", "Resul: ");

            }
            else if(response.getStatusLine().getStatusCode() == 401){
                throw new UnauthorizedException();
            }
            else{
                throw new Exception(response.getStatusLine().getStatusCode() + "");
            }
        }
        else if(RESTRequest.HTTP_METHOD.POST == restRequest.httpMethod){
            Log.d("RSA", "POST object: " + restRequest.objectToPost);
            HttpPost httppost = new HttpPost(serverURI);
            Gson gson = new Gson();
            // Form parameters take precedence over objectToPost. If both are null, the POST is
            // sent without a body.
            if(null != restRequest.parameters){
                try {
                    httppost.setEntity(new UrlEncodedFormEntity(restRequest.parameters, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else if(null != restRequest.objectToPost){
                StringEntity se = new StringEntity(gson.toJson(restRequest.objectToPost, restRequest.objectToPostClass));
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setEntity(se);
            }

            HttpResponse response =  httpClient.execute(httppost);
            Log.d("RSA", "Response code: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != 200 && response.getEntity() != null) response.getEntity().consumeContent();
            if (response.getStatusLine().getStatusCode() == 200) {
                String resultString = convertStreamToString(response.getEntity().getContent());
            Log.d("RSA", "resultString: " + resultString);
                // An empty body arrives as "" rather than null, because convertStreamToString
                // returns "" for an empty stream.
                if (null != resultString) { //response is expected to be an object, parse it
                    gson = new Gson();
                    result = gson.fromJson(resultString, restRequest.responseObjectClass);
                }

            }
            else if(response.getStatusLine().getStatusCode() == 401){
                throw new UnauthorizedException();
            }
            else{
                throw new Exception(response.getStatusLine().getStatusCode() + "");
            }
        }
        else if(RESTRequest.HTTP_METHOD.PUT == restRequest.httpMethod) {

            Log.d("RSA", "PUT object: " + restRequest.objectToPost);
            HttpPut httpput = new HttpPut(serverURI);
            Gson gson = new Gson();
            // As with POST, form parameters win; otherwise objectToPost is serialized with
            // objectToPostClass as JSON.
            if(null != restRequest.parameters){
                try {
                    httpput.setEntity(new UrlEncodedFormEntity(restRequest.parameters, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else {
                StringEntity se = new StringEntity(gson.toJson(restRequest.objectToPost, restRequest.objectToPostClass));
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpput.setEntity(se);
            }

            HttpResponse response =  httpClient.execute(httpput);
            Log.d("RSA", "Response code: " + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() != 200 && response.getEntity() != null) response.getEntity().consumeContent();
            if (response.getStatusLine().getStatusCode() == 200) {
                String resultString = convertStreamToString(response.getEntity().getContent());
                Log.d("RSA", "resultString: " + resultString);
                if (null != resultString) { //response is expected to be an object, parse it
                    gson = new Gson();
                    result = gson.fromJson(resultString, restRequest.responseObjectClass);
                }
                else{
                    HttpEntity entity = response.getEntity();

                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            else if(response.getStatusLine().getStatusCode() == 401){
                throw new UnauthorizedException();

            }
            else{
                throw new Exception(response.getStatusLine().getStatusCode() + "");
            }
        }
        return result;
    }






    /**
     * In list mode the top-level JSON must be an array, or getAsJsonArray throws
     * IllegalStateException. Each element is mapped to responseObjectClass, and an empty array
     * gives an empty list. In single mode the JSON is mapped directly, and the empty list is
     * discarded.
     */
    private Object parseResponseInputStream(InputStream inputStream, Class responseObjectClass, boolean multipleObjects) {
        ArrayList listToReturn = new ArrayList();
        Object resultToreturn = listToReturn;

        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(convertStreamToString(inputStream));

        if(multipleObjects){
            JsonArray array = json.getAsJsonArray();
            Iterator<JsonElement> iterator = array.iterator();
            while (iterator.hasNext()) {
                JsonElement json2 = iterator.next();
                Gson gson = new Gson();
                Object entity = gson.fromJson(json2, responseObjectClass);
                listToReturn.add(entity);
            }
        }
        else{
            Gson gson = new Gson();
            resultToreturn = gson.fromJson(json, responseObjectClass);
        }
        return resultToreturn;

    }


    private static String convertStreamToString(InputStream is) {
        // "\\A" matches only at the start of input, so next() returns the whole stream as one
        // token. An empty stream yields "", and bytes are decoded with the platform default
        // charset.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }


}
