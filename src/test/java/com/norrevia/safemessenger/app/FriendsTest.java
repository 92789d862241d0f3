/*
 * Tests friend requests through the contacts view that MainActivity holds in its container, with
 * TestApp switching the app between two users on the same backend. setUp leaves one request from
 * alice to bob pending, so each test begins on bob's side. The helpers ask the server directly
 * through ServerManager for pending requests, to confirm what the screens sent. contactNames polls
 * because the list loads in the background and its first row is not a contact.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrevia.safemessenger.app.bc.request.GetFriendRequestsRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.ui.activity.ConversationActivity;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Contacts, adding a friend and answering friend requests, on the contacts screen that the main
 * screen hosts: one user sends, the other answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private static final String PASSWORD = "secret1";

    private String alice;
    private String bob;

    /** Bob signs up, then alice signs up on her phone and asks bob to be her friend. */
    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        bob = TestApp.unique("bob");
        TestApp.signUpOnNewPhone(bob, PASSWORD);
        alice = TestApp.unique("alice");
        // signUpOnNewPhone returns the MainActivity whose contacts view sends the request, and
        // sendFriendRequest asserts that the request reached the server before any test runs.
        sendFriendRequest(contactsOf(TestApp.signUpOnNewPhone(alice, PASSWORD)), TestApp.emailOf(bob));
    }

    @Test
    public void acceptedRequestMakesBothUsersContacts() throws Exception {
        View contacts = contactsOf(TestApp.switchTo(bob, PASSWORD));
        LinearLayout requests = contacts.findViewById(R.id.requests_layout);
        // Incoming requests appear asynchronously, so the test polls rather than asserting at
        // once.
        TestApp.waitUntil("the request row", () -> requests.getChildCount() == 1);
        assertEquals(TestApp.emailOf(alice), ((TextView) requests.findViewById(R.id.request_text)).getText().toString());
        // Stores 1 under UserManager's cache-age key before accepting, since the contact check
        // that follows needs the list loaded again after the click.
        AppObj.getSharedPrefrences().edit().putLong(UserManager.CACHE_AGE_LIMIT_KEY, 1).commit();
        requests.findViewById(R.id.request_add).performClick();
        TestApp.waitUntil("the row to go", () -> requests.getChildCount() == 0);
        // On bob's side the accepted sender is now the single contact.
        assertEquals(alice, contactNames(contacts, 1).get(0));

        MainActivity main = TestApp.switchTo(alice, PASSWORD);
        contacts = contactsOf(main);
        assertEquals(bob, contactNames(contacts, 1).get(0));
        ListView list = contacts.findViewById(R.id.main_listview);
        // Index 1 is the first contact, because position 0 holds no User. The click must start
        // ConversationActivity with bob as the serialized User extra.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent conversation = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(bob, ((User) conversation.getSerializableExtra(User.KEY)).username);

        // A contact's email is not requested again.
        ((EditText) contacts.findViewById(R.id.main_add_contact_text)).setText(TestApp.emailOf(bob));
        // The client refuses the email of an existing contact with a dialog, and the server still
        // has no pending request to bob, so nothing was sent.
        contacts.findViewById(R.id.main_add_contact_button).performClick();
        assertEquals(main.getString(R.string.validation_friend_with_email_exists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, pendingRequestsTo(TestApp.emailOf(bob)).size());
    }

    @Test
    public void rejectedRequestIsRemovedAndNoLongerPending() throws Exception {
        View contacts = contactsOf(TestApp.switchTo(bob, PASSWORD));
        LinearLayout requests = contacts.findViewById(R.id.requests_layout);
        TestApp.waitUntil("the request row", () -> requests.getChildCount() == 1);
        // The row goes away before the server answers, so the rejection is confirmed separately by
        // polling the server.
        requests.findViewById(R.id.request_delete).performClick();
        assertEquals(0, requests.getChildCount());
        TestApp.waitUntil("the server to mark it rejected", () -> pendingRequestsTo(TestApp.emailOf(bob)).isEmpty());
        // Logging bob in again reloads his contacts, and the list must still be empty.
        assertTrue(contactNames(contactsOf(TestApp.switchTo(bob, PASSWORD)), 0).isEmpty());
    }

    @Test
    public void answersArrivingAfterTheContactsScreenIsGoneAreDropped() throws Exception {
        MainActivity main = TestApp.switchTo(bob, PASSWORD);
        View contacts = contactsOf(main);
        String carol = TestApp.emailOf(TestApp.unique("carol"));
        ((EditText) contacts.findViewById(R.id.main_add_contact_text)).setText(carol);
        contacts.findViewById(R.id.main_add_contact_button).performClick();
        // Removing the contacts fragment right after the click means the server's replies reach a
        // callback whose screen is already gone.
        main.getSupportFragmentManager().beginTransaction()
                .remove(main.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();

        TestApp.waitUntil("the request on the server", () -> pendingRequestsTo(carol).size() == 1);
        // No event marks when the replies arrive, so the test waits a fixed half second and then
        // checks that no error dialog is showing.
        long repliesDelivered = System.currentTimeMillis() + 500;
        TestApp.waitUntil("the replies", () -> System.currentTimeMillis() > repliesDelivered);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error == null || !error.isShowing());
    }

    /** Types the email (the button turns on at 6 characters) and sends the request. */
    private static void sendFriendRequest(View contacts, String email) throws Exception {
        EditText emailText = contacts.findViewById(R.id.main_add_contact_text);
        View add = contacts.findViewById(R.id.main_add_contact_button);
        // The substring needs an address of at least five characters. With five typed, the button
        // must still be disabled.
        emailText.setText(email.substring(0, 5));
        assertFalse(add.isEnabled());
        emailText.setText(email);
        add.performClick();
        // The toast appears only after the server answers, hence the wait. The count of exactly
        // one would also catch a duplicate request.
        TestApp.waitUntil("the sent toast", () -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, pendingRequestsTo(email).size());
    }

    static View contactsOf(MainActivity main) {
        // Throws NullPointerException if the container holds no fragment, since findFragmentById
        // then returns null.
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The names the contacts list shows, once it holds the expected number. */
    static List<String> contactNames(View contacts, int expected) throws Exception {
        ListView list = contacts.findViewById(R.id.main_listview);
        // The count is expected plus one because position 0 is not a contact, and a hidden
        // progress bar means loading has finished. For example, one contact gives an adapter count
        // of 2, and the loop reads only item 1.
        TestApp.waitUntil(expected + " contacts", () -> list.getAdapter().getCount() == expected + 1
                && contacts.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.add(((User) list.getAdapter().getItem(i)).username);
        }
        return names;
    }

    private static List<?> pendingRequestsTo(String email) {
        User to = new User();
        to.email = email;
        try {
            // GetFriendRequestsRequest takes a User, so one is built with only the email set.
            // Checked exceptions are rethrown as AssertionError so the method can run inside
            // waitUntil lambdas.
            return (List<?>) ServerManager.getInstance().doRequest(new GetFriendRequestsRequest(to));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
