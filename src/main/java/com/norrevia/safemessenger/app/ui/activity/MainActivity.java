/*
 * Main screen after login. It shows the contacts fragment and a navigation drawer of
 * conversations, and it starts a conversation screen for a chosen user. The drawer's adapter reads
 * mConversations directly, so each refresh on resume clears and refills that same list and then
 * notifies the adapter. A drawer tap and an intent whose action is a user id both end in
 * openConversation, which passes the User as an extra; the intent can arrive through onCreate or
 * onNewIntent. Logging out turns auto-login off, starts the login screen and finishes this one.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.adapter.BOAdapter;
import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.Conversation;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.fragment.ContactsFragment;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the contacts screen. The navigation drawer lists the conversations, newest first. Started
 * from a message notification, whose intent action is the sender's id, it opens that sender's
 * conversation.
 */
public class MainActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private BOAdapter<Conversation> mConversationsAdapter;
    /**
     * The adapter shares this list by reference, so refreshes replace its contents and never the
     * field itself, or the drawer would stop updating.
     */
    private List<Conversation> mConversations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.conversations, R.string.conversations);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        initNavigationDrawer();

        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the fragment manager restores the fragment
            // itself, and adding another would stack a second copy.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new ContactsFragment()).commit();
        }

        // Handles a launch from a notification; an ordinary launch returns early inside
        // openConversationFromIntent.
        openConversationFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity already exists here, so a notification tap arrives through this path
        // instead of onCreate.
        openConversationFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so conversations changed on the conversation screen show when the
        // user comes back.
        refreshNavigationDrawerConversations();
    }

    private void initNavigationDrawer() {
        ListView drawerList = (ListView) findViewById(R.id.navigation_drawer);

        // BOAdapter does not keep its fragment argument, so null is accepted.
        mConversationsAdapter = new BOAdapter<Conversation>(this, null, mConversations, R.layout.contacts_list_item) {
            @Override
            protected void getItemDisplayed(View view, Conversation item, int position) {
                ImageView image = (ImageView) view.findViewById(R.id.contacts_image);
                TextView name = (TextView) view.findViewById(R.id.contacts_name);
                name.setTypeface(FontHelper.getInstance().getRobotoLightFont());

                User user = item.fromUser;
                if (user != null && user.profilePicture != null) {
                    // Profile pictures are stored as encoded image bytes and are decoded on each
                    // bind. A missing user or picture shows the default contact icon.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(user.profilePicture, 0, user.profilePicture.length));
                } else {
                    image.setImageResource(R.drawable.ic_contact_picture);
                }
                // Uses the display name, then the username, and an empty label when the
                // conversation has no user.
                name.setText(user == null ? "" : user.name != null ? user.name : user.username);
            }
        };
        drawerList.setAdapter(mConversationsAdapter);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mConversations because the adapter reads that same list.
                User user = mConversations.get(position).fromUser;
                // Rows without a user do nothing and leave the drawer open.
                if (user != null) {
                    mDrawerLayout.closeDrawers();
                    openConversation(user);
                }
            }
        });
    }

    /**
     * Reloads the conversations listed in the navigation drawer.
     */
    public void refreshNavigationDrawerConversations() {
        try {
            MessageManager.getInstance().getConversations(this, new OnFinishedCallback() {
                @Override
                public void onSuccess(Object result) {
                    // Clearing first keeps conversations from appearing twice when the activity
                    // resumes more than once.
                    mConversations.clear();
                    mConversations.addAll((List<Conversation>) result);
                    mConversationsAdapter.notifyDataSetChanged();
                }
            });
        } catch (SQLException e) {
            // A database error is only printed, and the drawer keeps its previous list.
            e.printStackTrace();
        }
    }

    /**
     * A message notification's intent carries the sender's id as its action.
     */
    private void openConversationFromIntent(Intent intent) {
        String senderID = intent.getAction();
        // A null action or the launcher's MAIN action carries no sender, so nothing opens.
        if (senderID == null || Intent.ACTION_MAIN.equals(senderID)) {
            return;
        }
        try {
            User sender = UserManager.getInstance().getUserByID(senderID);
            // A null result opens nothing.
            if (sender != null) {
                openConversation(sender);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void openConversation(User user) {
        Intent conversation = new Intent(this, ConversationActivity.class);
        // The whole User goes into the extra under User.KEY, where the conversation screen reads
        // it.
        conversation.putExtra(User.KEY, user);
        startActivity(conversation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_logout:
                UserManager.getInstance().logout(this, new OnFinishedCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Remember is cleared only after the server logout succeeds, so the login
                        // screen starts with auto-login unchecked.
                        UserManager.getInstance().setIsRemember(false);
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        // Finishing removes the main screen from the back stack, so Back from the
                        // login screen does not return to it.
                        finish();
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
