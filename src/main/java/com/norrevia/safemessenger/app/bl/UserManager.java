/*
 * Manages the signed-in user's identity and a local copy of all users. Credentials and flags are
 * kept in the private "prefs" shared preferences, while users go to an ORMLite table and to a
 * static in-memory map keyed by id. Register, login, logout and user refresh run as async tasks
 * whose handleResult callbacks save results and report to an OnFinishedCallback. Registration
 * chains straight into login, and login stores the user id that later lookups and own-user
 * filtering read. updateUsers chooses between the database and the network from a timestamp kept
 * in preferences.
 */
package com.norrevia.safemessenger.app.bl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.async.GetUsersTask;
import com.norrevia.safemessenger.app.async.LoginUserTask;
import com.norrevia.safemessenger.app.async.LogoutUserTask;
import com.norrevia.safemessenger.app.async.RegisterUserTask;
import com.norrevia.safemessenger.app.bc.DatabaseHelper;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.exception.EmailAddressTakenException;
import com.norrevia.safemessenger.app.exception.UsernameTakenException;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UserManager {

    /**
     * Preference key holding the millisecond time of the last successful network user fetch;
     * updateUsers reads it as a timestamp, not as an age or a limit.
     */
    public static final String CACHE_AGE_LIMIT_KEY = "cache_age_users";

    private static String userInConversationID = null;

    public static String getUserInConversationID() {
        return userInConversationID;
    }

    public static void setUserInConversationID(String userInConversationID) {
        UserManager.userInConversationID = userInConversationID;
    }

    private static UserManager mInstance;

    /**
     * Static cache of users by id, filled by saveUser and by database hits in getUserByID; nothing
     * in this class removes entries, so it lasts as long as the process.
     */
    private static HashMap<String, User> mUsersHashMapByID = new HashMap<String, User>();

    /**
     * Each preference setter below writes one key of the private "prefs" file with commit, which
     * writes synchronously before returning; the matching getter returns null (or false for
     * isRemember) when the key was never written.
     */
    public void setMyUserID(String myUserID) {
        SharedPreferences prefs = AppObj.applicationContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("userID", myUserID).commit();
    }

    public String getMyUserID() {
        return AppObj.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("userID", null);
    }

    public void setPrivateKeyPassword(String password) {
        SharedPreferences prefs = AppObj.applicationContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("privateKeyPassword", password).commit();
    }

    public String getPrivateKeyPassword() {
        return AppObj.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("privateKeyPassword", null);
    }

    public void setDefaultUserName(String userName) {
        SharedPreferences prefs = AppObj.applicationContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("username", userName).commit();
    }

    public String getDefaultUserName() {
        return AppObj.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("username", null);
    }

    public void setUserPassword(String password) {
        SharedPreferences prefs = AppObj.applicationContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("password", password).commit();
    }

    public String getUserPassword() {
        return AppObj.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getString("password", null);
    }

    public void setIsRemember(boolean isRemember) {
        SharedPreferences prefs = AppObj.applicationContext.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isRemember", isRemember).commit();
    }

    public boolean getIsRemember() {
        return AppObj.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getBoolean("isRemember", false);
    }

    /**
     * Returns the single instance, creating it on the first call.
     */
    public static UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    /**
     * Builds the new user from the arguments and the encoded public key that KeyManager returns
     * for this username, then sends it with RegisterUserTask; the private key password is stored
     * only after registration succeeds.
     */
    public void registerAndLogin(final Activity activity, final String username,
            final String password, final String privateKeyPassword, final String email,
            final OnFinishedCallback listener)
            throws NoSuchAlgorithmException, IOException, InvalidKeySpecException,
            NoSuchProviderException {
        Log.d("RSA", "registerAndLogin");

        User user = new User();
        user.username = username;
        Log.d("RSA", "username: " + username);
        user.password = password;
        user.publicKey = KeyManager.getInstance().getMyPublickKey(username).getEncoded();
        Log.d("RSA", "publicKey: " + user.publicKey.toString());
        user.email = email;

        RegisterUserTask registerUserTask = new RegisterUserTask(activity, user) {
            @Override
            public void handleResult(User user) {
                try {
                    // Called first so a failed request skips saving and login and goes to the
                    // catch below.
                    throwExceptions();
                    UserManager.this.saveUser(user);
                    Log.d("RSA", "registered user: " + user);

                    // Log the user in
                    UserManager.getInstance().setPrivateKeyPassword(privateKeyPassword);
                    // The password passed in is written back onto the returned user before login,
                    // so login uses it whatever the response held.
                    user.password = password;
                    UserManager.this.login(activity, user, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("RSA", "registered user failed: " + e);
                    // Failures are mapped by message text: one containing "400" becomes
                    // UsernameTakenException, one containing "410" becomes
                    // EmailAddressTakenException, and anything else, including a null message, is
                    // passed on unchanged; "400" is checked first, so a message holding both maps
                    // to username taken.
                    if (e.getMessage() != null && e.getMessage().contains("400")) {
                        listener.onError(activity, new UsernameTakenException());
                    } else if (e.getMessage() != null && e.getMessage().contains("410")) {
                        listener.onError(activity, new EmailAddressTakenException());
                    } else {
                        listener.onError(activity, e);
                    }
                }
            }
        };
        registerUserTask.execute();
    }

    /**
     * On success the returned user's id is stored before the user is saved, so getMyUserID and
     * getMyUser work for every later call, and the listener then receives the user.
     */
    public void login(final Activity activity, User userToLogin, final OnFinishedCallback listener) {
        LoginUserTask loginUserTask = new LoginUserTask(activity, userToLogin) {
            @Override
            public void handleResult(User user) {
                Log.d("RSA", "user login handleResult");
                try {
                    throwExceptions();
                    Log.d("RSA", "my user id saved: " + user.id);
                    UserManager.this.setMyUserID(user.id);
                    UserManager.this.saveUser(user);

                    listener.onSuccess(user);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("RSA", "user login failed: " + e);
                    listener.onError(activity, e);
                }
            }
        };
        loginUserTask.execute();
    }

    public void logout(final Activity activity, final OnFinishedCallback listener) {
        LogoutUserTask logoutUserTask = new LogoutUserTask(activity) {
            @Override
            public void handleResult(Boolean aBoolean) {
                try {
                    throwExceptions();
                    // The task's Boolean result is handed to the listener as is.
                    listener.onSuccess(aBoolean);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(activity, e);
                }
            }
        };
        logoutUserTask.execute();
    }

    /**
     * Writes to the database first, then to the cache; if createOrUpdate throws, the cache keeps
     * its old entry.
     */
    public void saveUser(User user) throws SQLException {
        Dao<User, Integer> userDao = DatabaseHelper.getInstance().getUserDao();
        userDao.createOrUpdate(user);
        mUsersHashMapByID.put(user.id, user);
        Log.d("RSA", "User saved with id: " + user.id);
    }

    /**
     * Checks the cache before the database. A database hit is cached, taking the first row when
     * several match; a miss returns null and is not cached, so each later lookup of that id
     * queries again.
     */
    public User getUserByID(String id) throws SQLException {
        if (mUsersHashMapByID.get(id) == null) {
            Dao<User, Integer> userDao = DatabaseHelper.getInstance().getUserDao();
            Log.d("RSA", "Searching for user: " + id);
            List<User> result = userDao.queryForEq("id", id);

            User user = null;
            if (result == null || result.size() == 0) {
            } else {
                // User is found
                Log.d("RSA", "User found: " + result.get(0).username);
                mUsersHashMapByID.put(result.get(0).id, result.get(0));
                user = result.get(0);
            }

            return user;
        } else {
            return mUsersHashMapByID.get(id);
        }
    }

    /**
     * Always queries the database and never touches the cache. The email is lowercased first, so
     * it matches only rows stored in lower case; a null email throws NullPointerException.
     */
    public User getUserByEmail(String email) throws SQLException {
        Dao<User, Integer> userDao = DatabaseHelper.getInstance().getUserDao();
        Log.d("RSA", "Searching for user: " + email);
        List<User> result = userDao.queryForEq("email", email.toLowerCase());

        User user = null;
        if (result == null || result.size() == 0) {
        } else {
            // User is found
            Log.d("RSA", "User found by email: " + result.get(0).email);
            user = result.get(0);
        }

        return user;
    }

    /**
     * Returns every stored user in database order, unsorted. With includeMyUser false, the loop
     * keeps the index of the last row whose id matches the stored own id ignoring case and removes
     * only that one; with no stored id, equalsIgnoreCase(null) is false and nothing is removed.
     */
    public List<User> getUsersFromDBIncludingMyUser(boolean includeMyUser) throws SQLException {
        Dao<User, Integer> userDao = DatabaseHelper.getInstance().getUserDao();
        List<User> users = userDao.queryForAll();

        if (!includeMyUser) {
            int myUserPosition = -1;
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).id.equalsIgnoreCase(getMyUserID())) {
                    myUserPosition = i;
                }
            }
            if (myUserPosition >= 0) {
                users.remove(myUserPosition);
            }
        }

        return users;
    }

    public void updateUsers(final Activity activity, final OnFinishedCallback listener) {

        long now = new Date().getTime();
        long lastUpdated = AppObj.getSharedPrefrences().getLong(CACHE_AGE_LIMIT_KEY, 0);

        // Serves from the database only when a fetch was recorded less than a minute ago: a stamp
        // 30,000 ms old returns the database list, while 90,000 ms or no stamp (0) goes to the
        // network. Database results are not sorted, unlike network results.
        if (lastUpdated != 0 && now - lastUpdated < DateUtils.MINUTE_IN_MILLIS) {
            Log.d("RSA", "Loading users from DB");
            try {
                listener.onSuccess(getUsersFromDBIncludingMyUser(false));
            } catch (SQLException e) {
                e.printStackTrace();
                listener.onError(activity, e);
            }
        } else {
            Log.d("RSA", "Loading users from Network");
            GetUsersTask getUsersTask = new GetUsersTask(activity) {
                @Override
                public void handleResult(List<User> users) {
                    try {
                        throwExceptions();

                        // Save update time
                        AppObj.getSharedPrefrences().edit()
                                .putLong(CACHE_AGE_LIMIT_KEY, new Date().getTime()).commit();

                        // Remove my user from list
                        String myUserID = UserManager.getInstance().getMyUserID();
                        User myUser = null;
                        // Every fetched user, the own one included, is saved and cached; only the
                        // returned list drops it.
                        for (User user : users) {
                            UserManager.this.saveUser(user);
                            if (user.id.equalsIgnoreCase(myUserID)) {
                                myUser = user;
                            }
                        }

                        if (myUser != null) {
                            // remove(Object) relies on equals, which User does not override, so
                            // this removes the exact instance found in the loop.
                            users.remove(myUser);
                        }

                        // Sorts with User.compareTo: name, or username when name is null, ignoring
                        // case.
                        Collections.sort(users);

                        listener.onSuccess(users);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(activity, e);
                    }
                }
            };

            getUsersTask.execute();
        }
    }

    /**
     * Resolves the stored own id through the cache and then the database, returning null when no
     * such user is stored.
     */
    public User getMyUser() throws SQLException {
        return getUserByID(getMyUserID());
    }

}
