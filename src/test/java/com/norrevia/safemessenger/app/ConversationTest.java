/*
 * Tests the message path end to end between two accounts. setUp signs up bob and then alice, makes
 * them friends and has alice send one message from her conversation screen, which leaves alice's
 * session active. Each test switches to bob and checks decoding, local storage, deletion or push
 * handling. Asynchronous results are awaited by polling with TestApp.waitUntil, and friend stores
 * the server's copy of a user locally before a conversation with that user is opened.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.norrevia.safemessenger.app.bc.DatabaseHelper;
import com.norrevia.safemessenger.app.bc.request.FriendRequestRequest;
import com.norrevia.safemessenger.app.bc.request.GetMessagesRequest;
import com.norrevia.safemessenger.app.bc.request.GetUsersRequest;
import com.norrevia.safemessenger.app.bc.request.LoginRequest;
import com.norrevia.safemessenger.app.bc.request.SendMessageRequest;
import com.norrevia.safemessenger.app.bc.request.UpdateFriendRequestRequest;
import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;
import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.ui.activity.ConversationActivity;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Conversations and push between two friends: alice writes, bob reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Both accounts use this password for sign-up, login and switching.
     */
    private static final String PASSWORD = "secret1";

    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        bob = TestApp.unique("bob");
        TestApp.signUpOnNewPhone(bob, PASSWORD);
        alice = TestApp.unique("alice");
        // alice signs up last, so hers is the session the rest of setUp works in.
        TestApp.signUpOnNewPhone(alice, PASSWORD);
        befriend();

        ActivityController<ConversationActivity> conversation = open(friend(bob));
        ConversationActivity activity = conversation.get();
        // With the input empty, the send button starts disabled.
        assertFalse(activity.findViewById(R.id.conversation_send_button).isEnabled());
        TestApp.type(activity, R.id.conversation_input, "Hello Bob");
        TestApp.click(activity, R.id.conversation_send_button);
        // The sender sees her own message as plain text.
        assertEquals("Hello Bob", shownTexts(activity, 1).get(0));
        // Tears down alice's screen so that only the screens a test opens are live.
        conversation.pause().stop().destroy();
    }

    @Test
    public void recipientFetchesDecodesAndMarksMessageRead() throws Exception {
        TestApp.switchTo(bob, PASSWORD);
        ConversationActivity conversation = open(friend(alice)).get();
        // Opening the conversation as bob fetches the message and decodes it to alice's text.
        assertEquals("Hello Bob", shownTexts(conversation, 1).get(0));

        List<Message> stored = DatabaseHelper.getInstance().getMessageDao().queryForAll();
        assertEquals(1, stored.size());
        // Exactly one copy is stored, and it is flagged read once shown.
        assertTrue(stored.get(0).read);
        User me = UserManager.getInstance().getMyUser();
        // Nothing is left for bob on the server after the fetch.
        assertTrue(((List<?>) ServerManager.getInstance().doRequest(new GetMessagesRequest(me))).isEmpty());
    }

    @Test
    public void messageWithWrongSignatureShowsFakeText() throws Exception {
        TestApp.switchTo(bob, PASSWORD);
        // Waits for the background fetch to store the message before changing it.
        TestApp.waitUntil("the message", () -> count() == 1);
        Message message = DatabaseHelper.getInstance().getMessageDao().queryForAll().get(0);
        // Flipping the lowest bit of byte 10 breaks the stored signature.
        message.signature[10] ^= 1;
        // Saved back so that the conversation reads the altered signature from the database.
        MessageManager.getInstance().updateMessage(message);
        // A message from someone who is no contact on this phone leaves the conversation alone.
        Message fromStranger = new Message();
        fromStranger.id = TestApp.unique("m");
        fromStranger.fromUserID = TestApp.unique("stranger");
        fromStranger.toUserID = UserManager.getInstance().getMyUserID();
        // Unique ids keep this message apart from the real one.
        MessageManager.getInstance().saveMessage(fromStranger);

        // Only one row is shown, so the stranger's message is not listed, and the tampered message
        // shows the fake-signature text.
        assertEquals("Message's signature is fake!", shownTexts(open(friend(alice)).get(), 1).get(0));
    }

    @Test
    public void deleteRemovesThisContactsMessagesAndCloses() throws Exception {
        TestApp.switchTo(bob, PASSWORD);
        ConversationActivity conversation = open(friend(alice)).get();
        // Waits until the message is shown before deleting.
        shownTexts(conversation, 1);
        shadowOf(conversation).clickMenuItem(R.id.action_delete_messages);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The menu action asks first, and only the positive button deletes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted delete work before counting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count());
        assertTrue(conversation.isFinishing());
    }

    @Test
    public void pushRefreshesOpenConversationOrPostsNotificationThatOpensIt() throws Exception {
        TestApp.switchTo(bob, PASSWORD);
        User aliceUser = friend(alice);
        TestApp.waitUntil("the message", () -> count() == 1);
        Message message = DatabaseHelper.getInstance().getMessageDao().queryForAll().get(0);
        // Removing the stored copy lets the conversation open empty, so its later row must come
        // from the push.
        MessageManager.getInstance().deleteMessagesFromUserID(aliceUser.id);
        ActivityController<ConversationActivity> conversation = open(aliceUser);
        shownTexts(conversation.get(), 0);
        int listeners = AppObj.pushReceivedListeners.size();
        conversation.pause().resume();
        // Pausing and resuming must not register a second push listener.
        assertEquals(listeners, AppObj.pushReceivedListeners.size());

        // The message reaches the server again, and its push arrives while the conversation is open.
        ServerManager.getInstance().doRequest(new SendMessageRequest(message));
        push(aliceUser.id);
        // With the conversation open, the push makes it fetch and show the message.
        assertEquals("Hello Bob", shownTexts(conversation.get(), 1).get(0));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // An open conversation takes the push instead of a notification being posted.
        assertEquals(0, shadowOf(notifications).size());

        conversation.pause().stop().destroy();
        push(aliceUser.id);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification text comes from the push's message extra.
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // Starting the main screen with the tapped intent must forward to alice's conversation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        // The forwarded User is alice, read from the extra as a Serializable.
        assertEquals(aliceUser.id, ((User) opened.getSerializableExtra(User.KEY)).id);
    }

    /** Delivers a push as the push service does. */
    private static void push(String senderID) {
        // The extras carry a title, the text and the sender's id.
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .putExtra("title", "SafeMessenger").putExtra("message", "Hello").putExtra("senderID", senderID);
        // Creates the intent service and runs handleIntent on this thread, so its effects exist
        // when push returns.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static ActivityController<ConversationActivity> open(User with) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class).putExtra(User.KEY, with);
        // setup runs create, start and resume, which leaves the screen visible.
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    /** The texts the conversation shows, once it holds the expected number of decoded messages. */
    private static List<String> shownTexts(ConversationActivity conversation, int expected) throws Exception {
        ListView list = (ListView) conversation.findViewById(R.id.messages_list);
        List<String> texts = new java.util.ArrayList<>();
        TestApp.waitUntil(expected + " decoded messages", () -> {
            texts.clear();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Binds each row through the adapter as the list would, so the texts reflect what
                // a row shows.
                texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_text)).getText().toString());
            }
            // Done only when the row count matches and no row still shows the decoding
            // placeholder.
            return texts.size() == expected && !texts.contains(conversation.getString(R.string.decoding_message));
        });
        return texts;
    }

    private static long count() {
        try {
            // Wraps checked database errors in AssertionError so that count fits inside
            // waitUntil's lambdas.
            return DatabaseHelper.getInstance().getMessageDao().countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Alice asks, bob accepts; then alice's session is back. */
    private void befriend() throws Exception {
        FriendRequest request = new FriendRequest();
        request.fromUserID = UserManager.getInstance().getMyUserID();
        request.fromEmail = TestApp.emailOf(alice);
        request.toEmail = TestApp.emailOf(bob);
        // Sent with alice's session; the returned copy is kept for the update that follows.
        request = (FriendRequest) ServerManager.getInstance().doRequest(new FriendRequestRequest(request));
        // A new HTTP client before each login keeps the two sessions apart.
        ServerManager.getInstance().createNewHttpClient();
        ServerManager.getInstance().doRequest(new LoginRequest(bob, PASSWORD));
        request.accepted = true;
        // bob accepts, which makes the two friends.
        ServerManager.getInstance().doRequest(new UpdateFriendRequestRequest(request));
        ServerManager.getInstance().createNewHttpClient();
        // Back to alice, as whom setUp continues.
        ServerManager.getInstance().doRequest(new LoginRequest(alice, PASSWORD));
    }

    /** The friend as the server lists it, kept on this phone as the contacts sync does. */
    private static User friend(String username) throws Exception {
        // Stops at the first user with that username and stores that copy on this phone.
        for (User user : (List<User>) ServerManager.getInstance().doRequest(new GetUsersRequest())) {
            if (user.username.equals(username)) {
                UserManager.getInstance().saveUser(user);
                return user;
            }
        }
        // A missing user fails the test.
        throw new AssertionError(username + " is no friend");
    }
}
