/*
 * Shows the message thread with one contact taken from the launching intent, and sends new
 * messages to that contact. Messages are loaded through MessageManager, kept only if they belong
 * to that contact's conversations, and sorted. Each one is decoded in its own DecodeMessageTask
 * with the sender's RSA public key, and the result is stored in a map that the list adapter reads
 * when it binds rows. While the screen is visible it registers a push listener that reloads the
 * thread and tells UserManager which contact is open. onStop and onDestroy clear both again.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.adapter.BOAdapter;
import com.norrevia.safemessenger.app.async.DecodeMessageTask;
import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.Conversation;
import com.norrevia.safemessenger.app.bo.Message;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.listener.OnPushReceivedListener;
import com.norrevia.safemessenger.app.ui.helper.DateHelper;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;
import com.norrevia.safemessenger.app.ui.view.CircleImageView;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ConversationActivity extends ActionBarActivity {
    private EditText inputText;
    private ProgressBar mProgressBar;
    private ListView messagesListView;
    private ImageView sendButton;
    private BOAdapter<Message> messagesAdapter;
    /**
     * The same list instance backs messagesAdapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<Message> messages = new ArrayList<>();
    private User withUser = null;
    private OnPushReceivedListener mOnPushReceivedListener = null;
    /**
     * Decoded text per Message; a row with no entry, or an empty one, shows the decoding
     * placeholder until its task finishes.
     */
    private HashMap<Message, String> mDecodedMessagesByMessageMap = new HashMap<>();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_conversation);
        // getExtras must run before setupActionbar, which reads withUser's name, username and
        // email.
        getExtras();
        setupActionbar();
        initViews();
        refreshMessages();
    }

    private void setupActionbar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The contact's name is the title when it is non-empty; otherwise the username is used.
        if (withUser.name != null && withUser.name.length() > 0) {
            getSupportActionBar().setTitle(withUser.name);
        } else {
            getSupportActionBar().setTitle(withUser.username);
        }

        getSupportActionBar().setSubtitle(withUser.email);
    }

    private void getExtras() {
        withUser = (User) getIntent().getExtras().getSerializable(User.KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any listener left from an earlier resume is removed before a new one is created, so at
        // most one listener from this activity stays registered.
        if (mOnPushReceivedListener != null) {
            AppObj.removePushListener(mOnPushReceivedListener);
        }
        mOnPushReceivedListener = new OnPushReceivedListener() {
            @Override
            public void pushReceived(String senderID) {
                // The reload is posted to the UI thread because refreshMessages changes the list
                // that backs the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMessages();
                    }
                });
            }
        };

        Log.d("RSA", "Push receiver added for conversation activity");
        AppObj.addPushListener(mOnPushReceivedListener);

        if (withUser != null) {
            UserManager.getInstance().setUserInConversationID(withUser.id);
        }

        // The contact sync result is ignored here; only errors get the default handling.
        updateContacts();
    }

    private void updateContacts() {
        UserManager.getInstance().updateUsers(this, new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {

            }

            @Override
            public void onError(Activity activity, Exception e) {
                super.onError(activity, e);
            }
        });
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard from the input field before the activity leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop means pushes that arrive while the screen is hidden do not
        // reload the thread; onResume registers a fresh listener.
        if (mOnPushReceivedListener != null) {
            AppObj.removePushListener(mOnPushReceivedListener);
        }
        UserManager.getInstance().setUserInConversationID(null);
    }

    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        messagesListView = (ListView) findViewById(R.id.messages_list);

        inputText = (EditText) findViewById(R.id.conversation_input);
        inputText.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        sendButton = (ImageView) findViewById(R.id.conversation_send_button);
        // Send starts disabled and the watcher below enables it only while the input holds at
        // least one character.
        sendButton.setEnabled(false);

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is cleared at once for the next message, and the text is put back if
                // sending fails so it is not lost.
                final String messageToSend = inputText.getText().toString();
                inputText.setText("");
                Log.d("RSA", "message to send length: " + messageToSend.length());

                MessageManager.getInstance().sendMessage(ConversationActivity.this, messageToSend, withUser, new OnFinishedCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        refreshMessages();
                    }

                    @Override
                    public void onError(Activity activity, Exception e) {
                        inputText.setText(messageToSend);
                        super.onError(activity, e);
                    }
                });
            }
        });

        // Row binding is delegated to updateViewForListItem; the adapter reads the shared messages
        // list.
        messagesAdapter = new BOAdapter<Message>(this, null, messages, R.layout.conversation_item_layout) {
            @Override
            protected void getItemDisplayed(View view, Message item, int position) {
                updateViewForListItem(view, item, position);
            }
        };

        CircleImageView placeHolder = new CircleImageView(this);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        placeHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) px));
        placeHolder.setBackgroundColor(getResources().getColor(R.color.default_bg));

        // The adapter is attached only when the list has none yet.
        if (messagesListView.getAdapter() == null) {
            messagesListView.setAdapter(messagesAdapter);
        }
    }

    private void refreshMessages() {
        // The list is emptied before the asynchronous load, so it stays empty until onSuccess
        // refills it.
        messages.clear();
        try {
            MessageManager.getInstance().getConversations(this, new OnFinishedCallback() {
                @Override
                public void onSuccess(Object result) {
                    List<Conversation> conversations = (List<Conversation>) result;
                    for (Conversation conversation : conversations) {
                        // Only conversations whose sender id matches the open contact's id,
                        // ignoring case, contribute messages; conversations with no fromUser are
                        // skipped.
                        if (conversation.fromUser != null && conversation.fromUser.id.equalsIgnoreCase(withUser.id)) {
                            Log.d("RSA", "messages added");
                            messages.addAll(conversation.messages);
                        }
                    }

                    Log.d("RSA", "messages size: " + messages.size());
                    decodeMessages();
                }

                @Override
                public void onError(Activity activity, Exception e) {
                    super.onError(activity, e);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void decodeMessages() {
        // Sorting uses Message's natural ordering and happens before any task starts, so "last"
        // below means the last message in that order.
        Collections.sort(messages);
        for (int i = 0; i < messages.size(); i++) {
            try {
                final Message message = messages.get(i);
                User senderUser = UserManager.getInstance().getUserByID(message.fromUserID);
                // When the sender is not known locally, the failure text is stored at once and no
                // task is started for that message.
                if (senderUser == null) {
                    mDecodedMessagesByMessageMap.put(message, getString(R.string.message_decode_failed));
                    continue;
                }
                KeyFactory kf = KeyFactory.getInstance("RSA");
                // The sender's public key is stored as X.509-encoded bytes and rebuilt into an RSA
                // PublicKey for each message.
                PublicKey senderPublicKey = kf.generatePublic(new X509EncodedKeySpec(senderUser.publicKey));

                DecodeMessageTask decodeMessageTask = new DecodeMessageTask(this, message, senderPublicKey) {
                    @Override
                    public void handleResult(String decodedMessage) {
                        try {
                            throwExceptions();
                            mDecodedMessagesByMessageMap.put(message, decodedMessage);
                            // The list refreshes only when the task for the last message in the
                            // sorted list finishes. Messages whose tasks finish after that show
                            // their text on the next redraw of the list.
                            if (message == messages.get(messages.size() - 1)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messagesAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // On a decoding error the row shows the failure text followed by the
                            // exception's message.
                            mDecodedMessagesByMessageMap.put(message, getString(R.string.message_decode_failed) + ": " + e.getMessage());
                            messagesAdapter.notifyDataSetChanged();
                            e.printStackTrace();
                        }
                    }
                };
                decodeMessageTask.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateViewForListItem(View view, Message item, int position) {
        CircleImageView image = (CircleImageView) view.findViewById(R.id.message_image);
        LinearLayout textLayout = (LinearLayout) view.findViewById(R.id.message_text_layout);
        TextView text = (TextView) view.findViewById(R.id.message_text);
        text.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        TextView date = (TextView) view.findViewById(R.id.message_date);
        date.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        LinearLayout messageContent = (LinearLayout) view.findViewById(R.id.message_content);
        LinearLayout messageLayout = (LinearLayout) view.findViewById(R.id.message_layout);
        RelativeLayout imageLayout = (RelativeLayout) view.findViewById(R.id.message_image_layout);

        // Rows are reused by the adapter, so the image and text views are detached and re-added in
        // the right order on every bind.
        messageLayout.removeAllViews();

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Messages from the open contact sit on the left with the avatar first and aligned to the
        // top. Messages from anyone else sit on the right with the avatar after the text and
        // aligned to the bottom.
        if (withUser.id.equalsIgnoreCase(item.fromUserID)) {
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            messageLayout.addView(imageLayout);
            messageLayout.addView(textLayout);
            imageLayout.setGravity(Gravity.TOP);
        } else {
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            messageLayout.addView(textLayout);
            messageLayout.addView(imageLayout);
            imageLayout.setGravity(Gravity.BOTTOM);
        }

        messageContent.setLayoutParams(contentParams);

        String decodedMessage = mDecodedMessagesByMessageMap.get(item);
        if (decodedMessage != null && decodedMessage.length() != 0) {
            text.setText(decodedMessage);
        } else {
            text.setText(getText(R.string.decoding_message).toString());
        }

        date.setText(DateHelper.getDateFormatted(item.createdAt));
        date.setVisibility(View.VISIBLE);

        try {
            User senderUser = UserManager.getInstance().getUserByID(item.fromUserID);
            // The default contact picture is used when the sender is unknown or has no stored
            // picture; otherwise the stored bytes are decoded into a bitmap.
            if (senderUser == null || senderUser.profilePicture == null) {
                image.setImageResource(R.drawable.ic_contact_picture);
            } else {
                Bitmap bMap = BitmapFactory.decodeByteArray(senderUser.profilePicture, 0, senderUser.profilePicture.length);
                image.setImageBitmap(bMap);
            }

            // Displaying a row is what marks its message as read, and the change is saved through
            // MessageManager right away.
            if (!item.read) {
                item.read = true;
                MessageManager.getInstance().updateMessage(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.d("RSA", "SQLException: " + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                handled = true;
                break;

            case R.id.action_delete_messages:

                AlertDialog dialog = DialogHelper.getAlertDialogWithButtons(this,
                        getText(R.string.conversation_delete_all_messages_alert_title).toString(),
                        getText(R.string.conversation_delete_all_messages_alert_description).toString(),
                        getText(R.string.dialog_cancel).toString(),
                        getText(R.string.dialog_delete).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After the user confirms, every message from this contact is
                                // deleted and the screen closes, since it has nothing left to
                                // show.
                                MessageManager.getInstance().deleteMessagesFromUserID(withUser.id);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    finishAfterTransition();
                                } else {
                                    finish();
                                }
                            }
                        });
                dialog.show();
                handled = true;
                break;
            default:
                // Items this activity does not handle are passed to the default handling.
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The open-conversation id is cleared here as well as in onStop.
        UserManager.getInstance().setUserInConversationID(null);
    }
}
