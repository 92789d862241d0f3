package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ContactsFragment);
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        TestApp.waitUntil("two conversations", () -> drawer.getAdapter().getCount() == 2);
        assertEquals(carol.id, ((Conversation) drawer.getAdapter().getItem(0)).fromUser.id);
        assertEquals(bob.id, ((Conversation) drawer.getAdapter().getItem(1)).fromUser.id);

        drawer.performItemClick(null, 1, 1);
        assertEquals(bob.id, conversationWith(main).id);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationIntentOpensSendersConversation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        Intent fromNotification = new Intent(main, MainActivity.class).setAction(carol.id);
        main = Robolectric.buildActivity(MainActivity.class, fromNotification).setup().get();
        assertEquals(carol.id, conversationWith(main).id);
    }

    private static User conversationWith(MainActivity main) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        return (User) started.getSerializableExtra(User.KEY);
    }

    private static User contact(String name) throws Exception {
        User user = new User();
        user.id = TestApp.unique("id");
        user.username = TestApp.unique(name);
        UserManager.getInstance().saveUser(user);
        return user;
    }

    private static void receive(User from, long createdAt) throws Exception {
        Message message = new Message();
        message.id = TestApp.unique("m");
        message.fromUserID = from.id;
        message.toUserID = UserManager.getInstance().getMyUserID();
        message.createdAt = createdAt;
        MessageManager.getInstance().saveMessage(message);
    }
}
