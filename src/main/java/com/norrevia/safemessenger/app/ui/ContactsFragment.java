/*
 * Shows the user's contact list, a field for sending friend requests by username, and a list of
 * pending incoming requests. onCreateView inflates the layout, starts loading an ad and calls
 * initViews. initViews wires up the input field, the list adapter and the item clicks, then starts
 * two server requests. updateContacts refills the contacts list that backs the adapter, and
 * refreshFriendRequests builds one row per request in mRequestsLayout, each with accept and reject
 * buttons. Tapping a contact replaces the container with a ConversationFragment for that user.
 */
package com.norrevia.safemessenger.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.adapter.BOAdapter;
import com.norrevia.safemessenger.app.bl.FriendManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.FriendRequest;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends Fragment {

    private BOAdapter<User> contactsListAdapter;
    /**
     * The same list object is handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private List<User> contacts = new ArrayList<>();


    private ListView contactsListView;
    private ProgressBar progressBar;

    private Button addContactButton;
    private EditText addContactText;
    private LinearLayout mRequestsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Create ad request.
        AdView adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        initViews(rootView);
        return rootView;
    }

    /**
     * Replaces the contents of the shared list instead of assigning a new one, because the adapter
     * holds this exact list; notifyDataSetChanged then redraws the rows. The progress bar is
     * hidden once results arrive.
     */
    private void updateContactsList(List<User> users) {
        contacts.clear();
        contacts.addAll(users);
        contactsListAdapter.notifyDataSetChanged();

        progressBar.setVisibility(View.INVISIBLE);
    }

    private void initViews(View view) {
        contactsListView = (ListView) view.findViewById(R.id.contacts_list_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        addContactText = (EditText) view.findViewById(R.id.add_contact_text);
        addContactButton = (Button) view.findViewById(R.id.add_contact_button);

        addContactText.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        addContactButton.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        // Starts disabled because the field is empty; the watcher below enables it once the input
        // is long enough.
        addContactButton.setEnabled(false);

        addContactText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit: "alice" (5 characters) keeps the button disabled, while
                // "alice1" (6) enables it.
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

                final String username = addContactText.getText().toString();
                // The inherited onError supplies the dialogs for failures such as a taken username
                // or a lost network, so only success is handled here.
                FriendManager.getInstance().sendFriendRequest(getActivity(), null, username, new OnFinishedCallback() {
                    @Override
                    public void onSuccess(Object object) {
                        // The server may answer after the fragment has been detached, when
                        // getActivity returns null; returning early avoids using a missing
                        // context.
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(),getText(R.string.toast_friend_request_has_been_sent).toString(), Toast.LENGTH_SHORT).show();
                        addContactText.setText("");


                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            //Find the currently focused view, so we can grab the correct window token from it.
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                // The keyboard can only be hidden through a window token, taken
                                // here from whichever view currently has focus.
                                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }

                    }
                });
            }
        });

        // Set up adapter
        contactsListAdapter = new BOAdapter<User>(getActivity(), ContactsFragment.this, contacts, R.layout.contact_list_item) {
            // Binds one contact row. If the user has a non-empty facebookId, the picture is loaded
            // from a remote URL built from it; otherwise a default icon is shown. The name falls
            // back to the username when name is null. The User is stored as the view's tag so the
            // click handler can read it back.
            @Override
            protected void getItemDisplayed(View view, User bo, int position) {

                final ImageView image = (ImageView) view.findViewById(R.id.contact_list_item_image_view);
                final TextView name = (TextView) view.findViewById(R.id.contact_list_item_name);

                name.setTypeface(FontHelper.getInstance().getRobotoLightFont());

                if (bo.facebookId != null && bo.facebookId.length() != 0) {
                    ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + bo.facebookId + "/picture?type=square", image);
                } else {
                    image.setImageResource(R.drawable.ic_account_circle_black_24dp);
                }

                name.setText(bo.name != null ? bo.name : bo.username);
                view.setTag(bo);

            }
        };


        // The header is built in code. Ten density-independent pixels are converted to real pixels
        // for the padding, for example 20 px on a screen with density 2.0.
        TextView headerText = new TextView(getActivity());
        headerText.setTypeface(FontHelper.getInstance().getRobotoMediumFont());
        headerText.setTextColor(getResources().getColor(R.color.alternative_text));
        float dps = 10;
        float pxs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
        headerText.setPadding((int) pxs, (int) pxs, (int) pxs, (int) pxs);
        headerText.setText(getText(R.string.header_friends_list));
        // The header is added before setAdapter, which is the order that older ListView versions
        // require.
        contactsListView.addHeaderView(headerText);

        contactsListView.setAdapter(contactsListAdapter);

        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Reading the User from the tag avoids working out list positions shifted by the
                // header. The header never gets a tag, so tapping it yields null and is ignored.
                User user = (User)view.getTag();
                if (user == null) return;
                // update the main content by replacing fragments
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                ConversationFragment fragment = new ConversationFragment();

                Bundle args = new Bundle();
                // ConversationFragment receives the selected user under User.KEY.
                args.putSerializable(User.KEY, user);

                fragment.setArguments(args);

                // Swaps out whatever fragment fills R.id.container. No back-stack entry is added,
                // so pressing back does not return to this list.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
            }
        });

        // The callback uses contactsListAdapter and progressBar, so both are assigned above before
        // this call.
        updateContacts();


        mRequestsLayout = (LinearLayout) view.findViewById(R.id.request_layout);

        // mRequestsLayout is looked up on the line above first, because the callback of this
        // request writes into it.
        refreshFriendRequests();
    }

    /**
     * Fetches pending friend requests and rebuilds their rows. The layout is cleared first, so
     * calling this again does not duplicate rows. Each row's click handlers capture that row's own
     * request and rowView, which lets a callback remove exactly its own row.
     */
    private void refreshFriendRequests() {
        FriendManager.getInstance().getFriendRequests(getActivity(), new OnFinishedCallback() {
            @Override
            public void onSuccess(Object object) {
                if (getActivity() == null) return;

                mRequestsLayout.removeAllViews();

                List<FriendRequest> friendRequests = (List<FriendRequest>) object;
                LayoutInflater inflater = getActivity().getLayoutInflater();
                for (final FriendRequest request : friendRequests) {
                    final View rowView = inflater.inflate(R.layout.request_item, null);

                    TextView textView = (TextView) rowView.findViewById(R.id.request_title);
                    // Each row is titled with the sender's email address.
                    textView.setText(request.fromEmail);
                    textView.setTypeface(FontHelper.getInstance().getRobotoLightFont());
                    final ImageView deleteButton = (ImageView) rowView.findViewById(R.id.request_delete);
                    ImageView addButton = (ImageView) rowView.findViewById(R.id.request_add);

                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The progress dialog stays up until the reject callback dismisses it,
                            // on success and on error alike.
                            final ProgressDialog progressDialog = DialogHelper.getProgressDialog(
                                    getActivity(), null, getText(R.string.progress_loading).toString(), null, false);
                            progressDialog.show();


                            FriendManager.getInstance().rejectFriendRequest(getActivity(), request, new OnFinishedCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    mRequestsLayout.removeView(rowView);
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Activity activity, Exception e) {
                                    progressDialog.dismiss();
                                    super.onError(activity, e);
                                }

                            });

                            // remove the row now, without waiting for the server callback
                            mRequestsLayout.removeView(rowView);
                        }
                    });

                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            final ProgressDialog progressDialog = DialogHelper.getProgressDialog(
                                    getActivity(), null, getText(R.string.progress_loading).toString(), null, false);
                            progressDialog.show();

                            // Unlike reject, the row is only removed once the server reports
                            // success; on error it stays in place, so the request can be tried
                            // again.
                            FriendManager.getInstance().acceptFriendRequest(getActivity(), request, new OnFinishedCallback() {
                                @Override
                                public void onSuccess(Object object) {
                                    mRequestsLayout.removeView(rowView);
                                    progressDialog.dismiss();

                                }

                                @Override
                                public void onError(Activity activity, Exception e) {
                                    progressDialog.dismiss();
                                    super.onError(activity, e);
                                }
                            });
                        }
                    });

                    mRequestsLayout.addView(rowView);
                }


            }
        });
    }

    /**
     * Fetches the user list through UserManager and passes it to updateContactsList. No onError is
     * overridden, so failures get the inherited dialogs and the progress bar stays visible.
     */
    private void updateContacts() {
        UserManager.getInstance().updateUsers(getActivity(), new OnFinishedCallback() {
            @Override
            public void onSuccess(Object object) {

                List<User> users = (List<User>) object;
                // Adds the users to the adapter
                updateContactsList(users);

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
