/*
 * Tests MainActivity against data written straight into the local stores. setUp signs alice up and
 * saves two contacts through UserManager. It also saves one incoming message from each through
 * MessageManager and stores the current time under the message cache key. The drawer test checks
 * conversation order by message time, push-listener registration across pause and resume, and menu
 * navigation. The notification test checks that an intent whose action is a user id opens that
 * user's conversation. The last test swaps the ui-package fragments inside the main screen.
 * conversationWith returns the User carried by the next started activity.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.Conversation;
import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.ui.activity.ConversationActivity;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.norrevia.safemessenger.app.ui.activity.SettingsActivity;
import com.norrevia.safemessenger.app.ui.fragment.ContactsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * The main screen: the contacts screen it hosts, the conversations in its drawer, the
 * conversation a notification opens, its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private User bob;
    private User carol;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        TestApp.signUpOnNewPhone(TestApp.unique("alice"), "secret1");
        bob = contact("bob");
        carol = contact("carol");
        // Messages already fetched: bob wrote first, carol later.
        receive(bob, 1000);
        receive(carol, 2000);
        AppObj.getSharedPrefrences().edit().putLong(MessageManager.CACHE_AGE_LIMIT_KEY, System.currentTimeMillis()).commit();
    }

    @Test
    public void drawerListsConversationsNewestFirstAndOpensOne() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Counting push listeners before and after a pause and resume checks that resuming does
        // not register a second listener; otherwise the list would grow by one each cycle.
        int listeners = AppObj.pushReceivedListeners.size();
        controller.pause().resume();
        assertEquals(listeners, AppObj.pushReceivedListeners.size());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactsFragment);
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Conversations load in the background; two are expected, one for each contact.
        TestApp.waitUntil("two conversations", () -> drawer.getAdapter().getCount() == 2);
        // Newest first: carol's message at 2000 comes before bob's at 1000.
        assertEquals(carol.id, ((Conversation) drawer.getAdapter().getItem(0)).fromUser.id);
        assertEquals(bob.id, ((Conversation) drawer.getAdapter().getItem(1)).fromUser.id);
        // Two conversations with no messages compare as equal, so only message times set the
        // drawer order.
        Conversation empty = new Conversation(new ArrayList<Message>(), bob);
        assertEquals(0, empty.compareTo(new Conversation(new ArrayList<Message>(), carol)));

        // Position 1 is bob's conversation after the ordering above; the view argument is passed
        // as null.
        drawer.performItemClick(null, 1, 1);
        assertEquals(bob.id, conversationWith(main).id);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationIntentOpensSendersConversation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        // The action carries the sender's id as a notification intent would. The plain ACTION_MAIN
        // launch above had to start nothing.
        Intent fromNotification = new Intent(main, MainActivity.class).setAction(carol.id);
        main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertEquals(carol.id, conversationWith(main).id);
    }

    @Test
    public void olderContactsScreenOpensOlderConversationScreenWhichDeletesIt() throws Exception {
        // The current time goes under the user cache key as well. Alice has no friends on the
        // server, yet three rows are expected, so the two contacts saved in setUp must come from
        // local storage.
        AppObj.getSharedPrefrences().edit().putLong(UserManager.CACHE_AGE_LIMIT_KEY, System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new com.norrevia.safemessenger.app.ui.ContactsFragment()).commitNow();
        ListView contacts = (ListView) main.findViewById(R.id.contacts_list_view);
        ListAdapter rows = contacts.getAdapter();
        // Three rows: one at position 0 that is not a contact, plus one for each saved contact.
        TestApp.waitUntil("two contacts below the header", () -> rows.getCount() == 3);
        contacts.performItemClick(rows.getView(0, null, contacts), 0, 0);
        // The adapter's contact order is not fixed, so bob's row is found by id.
        int bobRow = bob.id.equals(((User) rows.getItem(1)).id) ? 1 : 2;
        contacts.performItemClick(rows.getView(bobRow, null, contacts), bobRow, bobRow);
        // Idling the main looper runs the posted fragment transaction before the container is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.norrevia.safemessenger.app.ui.ConversationFragment);
        // The conversation fragment adds a delete item to the toolbar menu.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.conversationDeleteActionItem) != null);

        shadowOf(main).clickMenuItem(R.id.conversationDeleteActionItem);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.yes), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming deletes bob's conversation and returns to the contacts fragment, leaving only
        // carol's conversation in the database.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof com.norrevia.safemessenger.app.ui.ContactsFragment);
        assertEquals(carol.id, MessageManager.getInstance().getConversationsFromDB().get(0).fromUser.id);
        assertEquals(1, MessageManager.getInstance().getConversationsFromDB().size());
    }

    private static User conversationWith(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        return (User) started.getSerializableExtra(User.KEY);
    }

    /**
     * Saved only through UserManager, never on the server. The unique id and username keep
     * separate runs apart.
     */
    private static User contact(String name) throws Exception {
        User user = new User();
        user.id = TestApp.unique("id");
        user.username = TestApp.unique(name);
        user.publicKey = new byte[]{1, 2, 3};
        UserManager.getInstance().saveUser(user);
        return user;
    }

    /**
     * Stored as a message to the logged-in user; createdAt is what orders the drawer.
     */
    private static void receive(User from, long createdAt) throws Exception {
        Message message = new Message();
        message.id = TestApp.unique("m");
        message.fromUserID = from.id;
        message.toUserID = UserManager.getInstance().getMyUserID();
        message.createdAt = createdAt;
        MessageManager.getInstance().saveMessage(message);
    }
}
