/*
 * Keeps the local message store in step with the server and builds per-user conversations from it.
 * On a network load, the messages that GetMessagesTask fetches go through saveMessage into the
 * message DAO. getConversationsFromDB then regroups every stored message by the other party, and
 * DeleteMessagesTask removes the fetched messages from the server before the listener receives the
 * conversations. A timestamp under CACHE_AGE_LIMIT_KEY in shared preferences is written after the
 * fetched messages are saved and decides whether the next getConversations call reads only the DB
 * or goes to the network. Sending encrypts the text twice, once for the recipient and once under
 * the sender's own public key, and stores the sender's copy locally only after the server accepts
 * the recipient's copy.
 */
package com.norrevia.safemessenger.app.bl;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.util.Log;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.Config;
import com.norrevia.safemessenger.app.async.DeleteMessagesTask;
import com.norrevia.safemessenger.app.async.GetMessagesTask;
import com.norrevia.safemessenger.app.async.SendMessageTask;
import com.norrevia.safemessenger.app.bc.DatabaseHelper;
import com.norrevia.safemessenger.app.bo.Conversation;
import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageManager {


    /**
     * Shared-preferences key for the epoch-millisecond time of the last network load; a missing
     * value reads as 0, which forces a network load.
     */
    public static final String CACHE_AGE_LIMIT_KEY = "cache_age_messages";


    private static MessageManager mInstance = null;

    /**
     * Lazily creates the single instance on the first call and returns that same instance
     * afterwards.
     */
    public static MessageManager getInstance(){
        if(null == mInstance){
            mInstance = new MessageManager();
        }
        return mInstance;
    }

    /**
     * createOrUpdate inserts the row or updates the one with the same id. The SQLException is
     * logged and rethrown, so one failed save stops the caller's loop in getConversations and
     * reaches listener.onError.
     */
    public void saveMessage(Message message) throws SQLException {
        Log.d("RSA", "Saving message");
        try {
            Dao<Message, Integer> messageDao;
            messageDao = DatabaseHelper.getInstance().getMessageDao();
            messageDao.createOrUpdate(message);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("RSA", "sql exception: " + e.toString());
            throw e;
        }
    }

    /**
     * Unlike saveMessage, failures here are only logged, so callers cannot tell whether the row
     * changed.
     */
    public void updateMessage(Message message) {
        Log.d("RSA", "Updating message");
        try {
            Dao<Message, Integer> messageDao;
            messageDao = DatabaseHelper.getInstance().getMessageDao();
            messageDao.update(message);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("RSA", "sql exception: " + e.toString());
        }
    }

    /**
     * Removes every stored message where the user is either sender or recipient, which is the
     * whole conversation with that user. The quoted strings must match Message's column names, and
     * SQL errors are logged and swallowed.
     */
    public void deleteMessagesFromUserID(final String userID) {
        Log.d("RSA", "Deleting messages");
        try {
            Dao<Message, Integer> messageDao;
            messageDao = DatabaseHelper.getInstance().getMessageDao();
            DeleteBuilder<Message, Integer> deleteBuilder = messageDao.deleteBuilder();
            deleteBuilder.where().eq("fromUserID", userID).or().eq("toUserID", userID);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("RSA", "sql exception: " + e.toString());
        }
    }


    /**
     * Returns before any network result exists. The listener is called synchronously on the DB
     * path, or later from the task's handleResult on the network path.
     */
    public synchronized void getConversations(final Activity activity,final OnFinishedCallback listener) throws SQLException {
        long now = new Date().getTime();
        long lastUpdated = AppObj.getSharedPrefrences().getLong(CACHE_AGE_LIMIT_KEY, 0);

        // cached messages younger than a minute are loaded from the DB
        if (lastUpdated != 0 && (now - lastUpdated < Config.CACHE_AGE_LIMIT)) {
            Log.d("RSA", "Loading messages from DB");
            listener.onSuccess(getConversationsFromDB());
        }
        else{
            Log.d("RSA", "Loading messages from network");
            GetMessagesTask getMessagesTask = new GetMessagesTask(activity){
                @Override
                public void handleResult(List<Message> messages) {
                    try {
                        // Rethrows whatever the background fetch recorded, so a failed fetch goes
                        // to the catch blocks below before anything is saved.
                        throwExceptions();
                        //messages are received, save them to db
                        for(Message message:messages){
                            // If one save throws, the later messages are skipped, the timestamp is
                            // not written and the server delete is never started.
                            saveMessage(message);
                        }

                            //all the messages are saved in db, build the conversations
                            final List<Conversation> conversations = getConversationsFromDB();
                            // The cache time is stored only after every fetched message was saved;
                            // commit writes it synchronously.
                            AppObj.getSharedPrefrences().edit().putLong(CACHE_AGE_LIMIT_KEY, new Date().getTime()).commit();

                        Log.d("RSA", "Message manager: Deleting messages from server");
                            //after the messages are in the db, delete them from server
                            if(null == messages || 0 == messages.size()){
                                listener.onSuccess(conversations);
                            }
                            else{
                                // Deletes exactly the messages that were just fetched and saved.
                                DeleteMessagesTask deleteMessagesTask = new DeleteMessagesTask(activity, messages){
                                    @Override
                                    public void handleResult(Boolean aBoolean) {
                                        Log.d("RSA", "Message manager: Deleting messages from server: handleResult");
                                        try {
                                            throwExceptions();
                                            Log.d("RSA", "Message manager: Deleting messages from server: onSuccess");
                                            listener.onSuccess(conversations);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.d("RSA", "Message manager: Deleting messages from server: onError: " + e.getMessage());
                                            listener.onSuccess(conversations);
                                        }
                                    }
                                };
                                deleteMessagesTask.execute();
                            }

                    } catch (NetworkErrorException e) {
                        e.printStackTrace();
                        Log.d("RSA", "Message manager: NetworkErrorException" + e.getMessage());
                        listener.onError(activity,e);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        Log.d("RSA", "Message manager: SQLException" + e.getMessage());
                        listener.onError(activity,e);
                    }  catch (Exception e) {
                        Log.d("RSA", "Message manager: Exception " + e.getMessage());
                        listener.onError(activity,e);
                        e.printStackTrace();
                    }
                }
            };
            getMessagesTask.execute();

        }
    }


    /**
     * Loads all messages, sorts them by Message's own ordering, and groups them by the id of the
     * user on the other side. Example with my id A: A→B goes under key B and C→A goes under key C,
     * giving two conversations. Each list keeps the sorted order because messages are appended in
     * sequence. An empty table gives an empty list.
     */
    public synchronized List<Conversation> getConversationsFromDB() throws  SQLException{
        Dao<Message, Integer> messageDao;
        messageDao = DatabaseHelper.getInstance().getMessageDao();
        List<Message> messages = messageDao.queryForAll();

        Collections.sort(messages);

        HashMap<String, List<Message>> messagesByUserMap = new HashMap<>();
        HashMap<String, User> userByUserIdMap = new HashMap<>();

        for(Message message: messages){
            List<Message> userMessages;
            if(message.fromUserID.equalsIgnoreCase(UserManager.getInstance().getMyUser().id)){
                //if the message is from me, the conversation is keyed by toUserID
                userMessages = messagesByUserMap.get(message.toUserID);
                if(null == userMessages){
                    userMessages = new ArrayList<>();
                }
                userMessages.add(message);
                messagesByUserMap.put(message.toUserID, userMessages);
                // The user entry is looked up again for every message, and the last lookup wins.
                userByUserIdMap.put(message.toUserID, UserManager.getInstance().getUserByID(message.toUserID));
            }
            else{
                //else the message is from the other user, so the conversation is keyed by fromUserID
                userMessages = messagesByUserMap.get(message.fromUserID);
                if(null == userMessages){
                    userMessages = new ArrayList<>();
                }
                userMessages.add(message);
                messagesByUserMap.put(message.fromUserID, userMessages);
                userByUserIdMap.put(message.fromUserID, UserManager.getInstance().getUserByID(message.fromUserID));
            }
        }
        List<Conversation> conversations = new ArrayList<>();
        // HashMap key order is arbitrary, which is why the conversations are sorted afterwards.
        for(String parseUserObjectId: messagesByUserMap.keySet()){
            Conversation conversation = new Conversation(messagesByUserMap.get(parseUserObjectId), userByUserIdMap.get(parseUserObjectId));
            conversations.add(conversation);
        }
        Collections.sort(conversations);
        return conversations;
    }




    /**
     * Any failure while parsing the key or encrypting is reported through onError synchronously,
     * and in that case no task is started.
     */
    public synchronized void sendMessage(final Activity activity,final String plainMsg, final User toUser, final OnFinishedCallback listener) {
        Log.d("RSA", "sending message to user: " + toUser.username);
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // toUser.publicKey must hold X.509 SubjectPublicKeyInfo-encoded bytes, or
            // generatePublic throws into the catch below.
            PublicKey usersPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(toUser.publicKey));
            Log.d("RSA", "users public key: " + usersPublicKey);
            final Message messageToSendToRecipient = RSAManager.getInstance().getEncryptedMessage(plainMsg, usersPublicKey, KeyManager.getInstance().getMyPrivateKey(UserManager.getInstance().getMyUser().username, UserManager.getInstance().getPrivateKeyPassword()), toUser.id);
            final Message messageToSendToMe;
            // The sender's copy is encrypted under their own public key so they can later decrypt
            // it with their own private key. Both copies are signed with the sender's private key
            // and carry toUser.id as recipient.
            messageToSendToMe = RSAManager.getInstance().getEncryptedMessage(plainMsg, KeyManager.getInstance().getMyPublickKey(UserManager.getInstance().getMyUser().username), KeyManager.getInstance().getMyPrivateKey(UserManager.getInstance().getMyUser().username,UserManager.getInstance().getPrivateKeyPassword()), toUser.id);
            SendMessageTask sendMessageTask = new SendMessageTask(activity, messageToSendToRecipient){
                @Override
                public void handleResult(Message message) {
                    try {
                        throwExceptions();
                        // Copies the server's timestamp so the local copy sorts by the same time
                        // the server assigned.
                        messageToSendToMe.createdAt = message.createdAt;
                        saveMessage(messageToSendToMe);
                        Log.d("RSA", "Message saved to db.");
                        // The listener receives the message returned by the server, not the
                        // locally saved copy.
                        listener.onSuccess(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(activity,e);
                    }
                }
            };
            sendMessageTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("RSA", "Big exception");
            Log.d("RSA", "" + e.toString());
            listener.onError(activity,e);
        }
    }

}
