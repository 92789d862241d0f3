/*
 * Shows the user's contacts with a header row, a field for sending friend requests by email, and a
 * panel of incoming requests with accept and reject buttons. initViews wires the views, then
 * starts loading contacts through UserManager.updateUsers and requests through
 * FriendManager.getFriendRequests, and both results arrive through OnFinishedCallback. The
 * contacts list is the adapter's backing data, so updateContactsList replaces its contents in
 * place and notifies the adapter. While the fragment is resumed, a push listener registered with
 * AppObj reloads both the contacts and the requests on each push.
 */
package com.norrevia.safemessenger.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norrevia.safemessenger.app.AppObj;
import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.adapter.BOAdapter;
import com.norrevia.safemessenger.app.bl.FriendManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.listener.OnPushReceivedListener;
import com.norrevia.safemessenger.app.ui.activity.ConversationActivity;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

    private ListView contactsListView;

    private BOAdapter<User> contactsListAdapter;

    /**
     * The listener currently registered with AppObj; it is null before the first resume.
     */
    private OnPushReceivedListener mOnPushReceivedListener;

    private Button addContactButton;
    private EditText addContactText;
    private ProgressBar progressBar;
    /**
     * Backing list handed to BOAdapter; updateContactsList changes it in place rather than
     * assigning a new list.
     */
    private List<User> contacts = new ArrayList<User>();

    /**
     * Holds one inflated row per pending friend request and is rebuilt on each refresh.
     */
    private LinearLayout mRequestsLayout;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public ContactsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener is created on each resume and unregistered in onStop, or here when no
        // stop came between. The work is moved onto the UI thread, and the getActivity() check
        // skips pushes that arrive after the fragment has detached.
        if (mOnPushReceivedListener != null) {
            AppObj.removePushListener(mOnPushReceivedListener);
        }
        mOnPushReceivedListener = new OnPushReceivedListener() {
            @Override
            public void pushReceived(String senderID) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("RSA", "Push received on conversation fragment, now refreshing!");
                            updateContacts();
                            refreshFriendRequests();
                        }
                    });
                }
            }
        };

        Log.d("RSA", "Push receiver added for contacts fragment");
        AppObj.addPushListener(mOnPushReceivedListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The field keeps the old listener after removal, and onResume removes it again before
        // adding a new one.
        if (mOnPushReceivedListener != null) {
            AppObj.removePushListener(mOnPushReceivedListener);
        }
    }

    /**
     * Replaces the whole list with the loaded users and hides the progress bar once a result has
     * arrived.
     */
    private void updateContactsList(List<User> users) {
        contacts.clear();
        contacts.addAll(users);
        contactsListAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void initViews(View rootView) {

        contactsListView = (ListView)rootView.findViewById(R.id.main_listview);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        addContactText = (EditText)rootView.findViewById(R.id.main_add_contact_text);
        addContactButton = (Button)rootView.findViewById(R.id.main_add_contact_button);

        addContactText.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        addContactButton.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        // The button starts disabled; the watcher below enables it once the text reaches 6
        // characters, the same minimum that checkEmailInput enforces.
        addContactButton.setEnabled(false);


        addContactText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.length() < 6) {
                    addContactButton.setEnabled(false);
                } else {
                    addContactButton.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkEmailInput()) {

                    // The lowercased address is used for both the lookup and the request.
                    final String email = addContactText.getText().toString().toLowerCase();

                    try {
                        // A request is sent only when no known user has this email. Otherwise a
                        // dialog reports that such a friend exists, and its OK button clears the
                        // field.
                        if (UserManager.getInstance().getUserByEmail(email) == null) {

                            FriendManager.getInstance().sendFriendRequest(getActivity(), UserManager.getInstance().getMyUser().email, email, new OnFinishedCallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    // The callback can arrive after the fragment has detached, so
                                    // it stops here instead of using a null activity.
                                    if (getActivity() == null) return;
                                    addContactText.setText("");
                                    Toast.makeText(getActivity(), getText(R.string.contacts_add_friend_request_sent).toString(), Toast.LENGTH_SHORT).show();
                                    addContactText.setText("");
                                    if (getActivity() != null) {
                                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        //Find the currently focused view, so we can grab the correct window token from it.
                                        View view = getActivity().getCurrentFocus();
                                        if (view != null) {
                                            // Hides the soft keyboard after a successful send.
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                        }
                                    }

                                }
                            });

                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.validation_friend_with_email_exists)
                                    .setPositiveButton(R.string.dialog_answer_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            addContactText.setText("");
                                        }
                                    })
                                    .create();

                            dialog.show();
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }

            }
        });


        // Binds each row: it shows the decoded profile picture or a default icon, uses the name or
        // falls back to the username, and stores the User as the row's tag for the click handler.
        contactsListAdapter = new BOAdapter<User>(getActivity(), this, contacts, R.layout.contacts_list_item) {
            @Override
            protected void getItemDisplayed(View view, User item, int position) {
                ImageView image = (ImageView)view.findViewById(R.id.contacts_image);
                TextView name = (TextView)view.findViewById(R.id.contacts_name);
                name.setTypeface(FontHelper.getInstance().getRobotoLightFont());

                if (item.profilePicture != null) {
                    Bitmap bMap = BitmapFactory.decodeByteArray(item.profilePicture, 0, item.profilePicture.length);
                    image.setImageBitmap(bMap);
                } else {
                    image.setImageResource(R.drawable.ic_contact_picture);
                }

                name.setText(item.name != null ? item.name : item.username);
                view.setTag(item);
            }
        };

        TextView headerText = new TextView(getActivity());
        headerText.setTypeface(FontHelper.getInstance().getRobotoMediumFont());
        headerText.setTextColor(getResources().getColor(R.color.alternative_text));

        // Converts 10 dp to pixels, for example 20 px on a screen with density 2.0; the int cast
        // truncates.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        headerText.setPadding((int)px, (int)px, (int)px, (int)px);

        headerText.setText(getText(R.string.contacts));

        // On older Android versions a header must be added before setAdapter is called.
        contactsListView.addHeaderView(headerText);
        contactsListView.setAdapter(contactsListAdapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reading the tag instead of the position avoids the header offset, since position
                // 1 is contacts.get(0). The header has no tag, so tapping it does nothing.
                User user = (User)view.getTag();

                if (user != null) {
                    Intent conversation = new Intent(getActivity(), ConversationActivity.class);
                    conversation.putExtra(User.KEY, user);
                    startActivity(conversation);
                }

            }
        });

        updateContacts();

        // The requests layout is looked up before refreshFriendRequests runs, because that
        // method's callback fills it.
        mRequestsLayout = (LinearLayout)rootView.findViewById(R.id.requests_layout);

        refreshFriendRequests();
    }

    /**
     * Rejects text that has no "@", starts or ends with "@", or is shorter than 6 characters.
     */
    private boolean checkEmailInput() {

        boolean inputFieldsAreValid = true;

        if (!addContactText.getText().toString().contains("@") || addContactText.getText().toString().endsWith("@") || addContactText.getText().toString().startsWith("@") || addContactText.getText().toString().length() < 6) {
            addContactText.setError(getText(R.string.validation_email));
            inputFieldsAreValid = false;
        } else {
            addContactText.setError(null);
        }


        return inputFieldsAreValid;

    }

    /**
     * Each refresh clears the panel and inflates one row per request showing its fromEmail. Each
     * row's buttons capture that request and their own row view, and a progress dialog stays up
     * until FriendManager calls back.
     */
    private void refreshFriendRequests() {

        FriendManager.getInstance().getFriendRequests(getActivity(), new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {
                // Results that arrive after detach are dropped.
                if (getActivity() == null) return;

                mRequestsLayout.removeAllViews();

                List<FriendRequest> requests = (List<FriendRequest>) result;

                LayoutInflater inflater = getActivity().getLayoutInflater();

                for (final FriendRequest request : requests) {

                    final View rootView = inflater.inflate(R.layout.friend_request_item_layout, null);

                    TextView text = (TextView)rootView.findViewById(R.id.request_text);

                    text.setText(request.fromEmail);
                    text.setTypeface(FontHelper.getInstance().getRobotoLightFont());

                    ImageView deleteButton = (ImageView)rootView.findViewById(R.id.request_delete);
                    ImageView addButton = (ImageView)rootView.findViewById(R.id.request_add);

                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final ProgressDialog progressDialog = DialogHelper.getProgressDialog(getActivity(), null, getText(R.string.dialog_updating_profile_details).toString(), null, false);
                            progressDialog.show();

                            // On success the row is removed and the dialog dismissed. On error the
                            // dialog is dismissed and the default error handling runs.
                            FriendManager.getInstance().rejectFriendRequest(getActivity(), request, new OnFinishedCallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    mRequestsLayout.removeView(rootView);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Activity activity, Exception e) {
                                    progressDialog.dismiss();
                                    super.onError(activity, e);
                                }

                            });
                            mRequestsLayout.removeView(rootView);
                        }
                    });

                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final ProgressDialog progressDialog = DialogHelper.getProgressDialog(getActivity(), null, getText(R.string.dialog_updating_profile_details).toString(), null, false);
                            progressDialog.show();

                            FriendManager.getInstance().acceptFriendRequest(getActivity(), request, new OnFinishedCallback() {

                                @Override
                                public void onSuccess(Object result) {
                                    mRequestsLayout.removeView(rootView);
                                    progressDialog.dismiss();
                                    // Accepting reloads the contacts so the new friend appears in
                                    // the list.
                                    updateContacts();
                                }

                                @Override
                                public void onError(Activity activity, Exception e) {
                                    progressDialog.dismiss();
                                    super.onError(activity, e);
                                }

                            });
                        }
                    });

                    mRequestsLayout.addView(rootView);

                }

            }
        });

    }

    /**
     * The result is cast to a list of users, which then replaces the displayed contacts.
     */
    private void updateContacts() {

        UserManager.getInstance().updateUsers(getActivity(), new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {
                List<User> users = (List<User>) result;
                updateContactsList(users);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
