/*
 * Shows the message thread with one other user and lets the current user send messages to that
 * user. The other user comes from the fragment arguments. refreshMessages loads all conversations
 * through MessageManager and keeps those whose fromUser matches that user. decodeMessages then
 * starts one async decode per message and stores each plaintext in a map keyed by Message. The
 * adapter draws each row from that map, so a row shows a fallback string until its decode is done.
 * While resumed, a push listener re-runs refreshMessages on the UI thread, and UserManager holds
 * the open conversation's user ID until onStop or onDestroy clears it.
 */
package com.norrevia.safemessenger.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.norrevia.safemessenger.app.exception.UserNotFoundException;
import com.norrevia.safemessenger.app.listener.OnPushReceivedListener;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.DateHelper;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationFragment extends Fragment {

	/**
	 * Variables
	 */
	
	private ListView messagesListView;
	/**
	 * Built in initViews; its getItemDisplayed sends every row to updateViewForListItem.
	 */
	private BOAdapter<Message> messagesAdapter;
	/**
	 * Given to the adapter when it is built. refreshMessages clears and refills this same instance
	 * and never assigns a new list.
	 */
	private List<Message> messages = new ArrayList<Message>();
	private EditText inputText;
	private Button sendButton;
	private User withUser = null;
	/**
	 * Kept so that the same registered instance can be removed in onStop, or before onResume
	 * registers a new one.
	 */
	private OnPushReceivedListener mOnPushReceivedListener = null;
    /**
     * Plaintext per message, filled by the decode tasks. A missing or empty entry is drawn as the
     * could-not-decode string, and nothing here removes entries, so plaintexts from earlier
     * refreshes stay.
     */
    private HashMap<Message, String> mDecodedMessagesByMessageMap = new HashMap<Message, String>();
	
	/**
	 * Overrided methods
	 */

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry a User under User.KEY. withUser.id is dereferenced without a null
		// check in onResume and when binding rows.
		this.withUser = (User) this.getArguments().getSerializable(User.KEY);
		// Keeps this fragment instance, and so its fields and the decoded map, across
		// configuration changes.
		this.setRetainInstance(true);
		// Without this the fragment's onCreateOptionsMenu is not called, and the delete action
		// would not appear.
		setHasOptionsMenu(true);
		
	}
	
	// Resume fragment
	@Override
	public void onResume() {
		super.onResume();
		// Drops the listener from an earlier resume, so each fragment has only one registered
		// listener at a time.
		if (this.mOnPushReceivedListener != null) {
			AppObj.removePushListener(this.mOnPushReceivedListener);
		}
		this.mOnPushReceivedListener = new OnPushReceivedListener() {
			
			@Override
			public void pushReceived(String senderID) {
				// A null activity means the fragment is detached, and the push is ignored.
				// Otherwise the refresh runs on the main thread because it changes the adapter's
				// list.
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.d("RSA", "Push received on conversation fragment, now refreshing!");
							refreshMessages();
						}
					});
				}
			}
		};
		Log.d("RSA", "Push receiver added for conversation fragment");
		AppObj.addPushListener(this.mOnPushReceivedListener);
		UserManager.getInstance().setUserInConversationID(this.withUser.id);
	}
	
	public void onStop() {
		super.onStop();
		if (this.mOnPushReceivedListener != null) {
			AppObj.removePushListener(this.mOnPushReceivedListener);
		}
		// The conversation marker is cleared here and again in onDestroy.
		UserManager.getInstance().setUserInConversationID(null);
	}
	
	// Create view
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);	
		// Load data and init views
		if(getActivity() != null) {
			this.initViews(rootView);
			this.refreshMessages();
		} 
		return rootView;
	}
	
	/**
	 * Helper methods
	 */
	
	// Init listeners and data of views
	private void initViews(View rootView) {
		this.messagesListView = (ListView) rootView.findViewById(R.id.messagesListView);
		this.inputText = (EditText) rootView.findViewById(R.id.conversationSendETxt);
		this.inputText.setTypeface(FontHelper.getInstance().getRobotoLightFont());
		this.sendButton = (Button) rootView.findViewById(R.id.conversationSendBtn);
		this.sendButton.setTypeface(FontHelper.getInstance().getRobotoLightFont());
		// Starts disabled because the field is empty. The watcher below turns it on once any text
		// is present.
		this.sendButton.setEnabled(false);
		
		this.inputText.addTextChangedListener(new TextWatcher() {
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any character counts, so a single space is enough to enable sending.
				if (s.length() == 0) {
					// Disable button
					sendButton.setEnabled(false);
				} else {
					sendButton.setEnabled(true);
				}
			}
				
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Captured before the field is cleared, so onError can put the text back.
				final String messageToSend = inputText.getText().toString();
				inputText.setText("");
				
				Log.d("RSA", "message to send length: " + messageToSend.length());
				MessageManager.getInstance().sendMessage(getActivity(), messageToSend, withUser, new OnFinishedCallback() {
					
					@Override
					public void onSuccess(Object data) {
						refreshMessages();
						MainActivity mainActivity = (MainActivity) getActivity();
						if(mainActivity != null) {
							mainActivity.refreshNavigationDrawerConversations();
						}
					}
					
					@Override
					public void onError(Activity activity, Exception e) {
						// Puts the unsent text back into the field, then falls through to the
						// default error handling.
						inputText.setText(messageToSend);
						super.onError(activity, e);
					}	
					
				});
			}
		});
		
		this.messagesAdapter = new BOAdapter<Message>(getActivity(), this, this.messages, R.layout.boadapter_list_item_with_header) {
			@Override
			protected void getItemDisplayed(View view, Message message, int position) {
				updateViewForListItem(view, message, position);
			}
		};
		// Spacer view for the top of the list
    	ImageView placeHolder = new ImageView(getActivity());
    	// Converts 5dp to pixels. For example, at density 2.0 this gives 10.0, and the int cast
    	// below drops any fraction.
    	float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    	placeHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) px));
    	placeHolder.setBackgroundColor(this.getResources().getColor(R.color.white));
    	
		// Set adapter fix
		if (this.messagesListView.getAdapter() == null) {
			// The null check sets the adapter only when the list view has none yet.
			this.messagesListView.setAdapter(this.messagesAdapter);
		}
	}
	
	// Refresh messages
	private void refreshMessages() {
		// The list is emptied before the async fetch, so it holds no messages until onSuccess
		// refills it.
		this.messages.clear();
		if (getActivity() != null) {
			try {
				// Lookup failures thrown here (SQLException, UserNotFoundException) are only
				// printed, and the list stays empty.
				MessageManager.getInstance().getConversations(getActivity(), new OnFinishedCallback() {
					@Override
					public void onSuccess(Object data) {
						List<Conversation> list = (List<Conversation>)data;
						
						for (Conversation conversation : list) {
							// IDs are compared ignoring case, and conversations without a fromUser
							// are skipped. Messages from every matching conversation are appended
							// in order.
							if (conversation.fromUser != null && conversation.fromUser.id.equalsIgnoreCase(withUser.id)) {
								Log.d("RSA", "messages added");
								messages.addAll(conversation.messages);
							}
						}
						
						Log.d("RSA", "messages size: " + messages.size());
						
						// Decode messages
						decodeMessages();
						
					}

					@Override
					public void onError(Activity activity, Exception e) {
						super.onError(activity, e);
					}					
					
				});
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (UserNotFoundException e) {
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Starts one decode task per message, using the sender's public key rebuilt from its
	 * X.509-encoded bytes. The try block is inside the loop, so a missing sender or a key that
	 * fails to parse only leaves that message undecoded.
	 */
	private void decodeMessages() {
        for (int i = 0; i < this.messages.size(); i++) {
            try {
                final Message message = this.messages.get(i);
                // Decode message
                User senderUser = UserManager.getInstance().getUserByID(message.fromUserID);
                // With no known sender there is no key, so this message keeps the fallback text.
                if (senderUser == null) continue;

                // senderUser.publicKey holds the key's X.509 SubjectPublicKeyInfo bytes, which the
                // RSA KeyFactory turns back into a PublicKey.
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(senderUser.publicKey));

                DecodeMessageTask decodeMessageTask = new DecodeMessageTask(getActivity(), message, publicKey) {
                    @Override
                    public void handleResult(String decodedMessage) {
                        try {
                            // An exception from here or below is printed, and the message gets no
                            // plaintext entry.
                            throwExceptions();
                            // The adapter is notified only when this result belongs to the list's
                            // current last message, compared by reference. For example, with three
                            // messages only the third message's task triggers the redraw.
                            mDecodedMessagesByMessageMap.put(message, decodedMessage);
                            // Only at last update list...
                            if (message == messages.get(messages.size() - 1)) {
                                messagesAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Runs in the background, and the result comes back through handleResult above.
                decodeMessageTask.execute();

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (UserNotFoundException e) {
                e.printStackTrace();
            }
        }
	}
	
	// Update item in view
	private void updateViewForListItem(View view, final Message message, int position) {
		
		// Binds one row. It orders the thumbnail and the text by sender, then fills in the decoded
		// text and the date, loads the avatar, and marks the message read.
		ImageView thumbnail = (ImageView) view.findViewById(R.id.messageThumbnailImgView);
		LinearLayout messageTextContainer = (LinearLayout) view.findViewById(R.id.messageContainer);
		TextView messageTV = (TextView) view.findViewById(R.id.messageTV);
		messageTV.setTypeface(FontHelper.getInstance().getRobotoLightFont());
		TextView createdAtTV = (TextView) view.findViewById(R.id.messageCreatedAtTV);
		createdAtTV.setTypeface(FontHelper.getInstance().getRobotoLightFont());
		LinearLayout messageContentLayout = (LinearLayout) view.findViewById(R.id.messageContentLayout);
		LinearLayout overallLayout = (LinearLayout) view.findViewById(R.id.messageViewBackgroundLayout);
		LinearLayout thumbnailLayout = (LinearLayout) view.findViewById(R.id.messageThumbnailContainerLayout);
		// Reset
		overallLayout.removeAllViews();
		
		// Set alignment
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Messages from the other user go on the left, with the thumbnail first and aligned to the
		// top. All other messages go on the right, with the thumbnail after the text and aligned
		// to the bottom.
		if (withUser.id.equalsIgnoreCase(message.fromUserID)) {
			// Left side
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// overallLayout was emptied just before, so its two containers can be added back in
			// this row's order. Android throws if a view that still has a parent is added.
			overallLayout.addView(thumbnailLayout);
			overallLayout.addView(messageTextContainer);
			thumbnailLayout.setGravity(Gravity.TOP);
		} else {
			// Right side
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			overallLayout.addView(messageTextContainer);
			overallLayout.addView(thumbnailLayout);
			thumbnailLayout.setGravity(Gravity.BOTTOM);
		}
		messageContentLayout.setLayoutParams(params);
		
		// Fill message
        String decodedMessage = this.mDecodedMessagesByMessageMap.get(message);
        // null means the decode has not finished or has failed. Both null and empty show the
        // fallback string.
        if (decodedMessage == null || decodedMessage.length() == 0) {
            decodedMessage = getText(R.string.couldNotDecodeMessage).toString();
        }
		messageTV.setText(decodedMessage);
		createdAtTV.setText(DateHelper.getDateFormatted(message.createdAt));
		createdAtTV.setVisibility(View.VISIBLE);	
		// Set thumbnail
		try {
			User user = UserManager.getInstance().getUserByID(message.fromUserID);
			// Uses the placeholder drawable when the sender is unknown or has no facebookId.
			// Otherwise the image loader fetches a square picture from a URL built from that ID.
			if (user == null || user.facebookId == null || user.facebookId.length() == 0) {
				thumbnail.setImageResource(R.drawable.no_profile);
			} else {
				ImageLoader.getInstance().displayImage("http://graph.facebook.com/" + user.facebookId + "/picture?type=square", thumbnail);
			}
			// Mark message as read
			if (!message.read) {
				// A message is marked read and saved the first time its row is bound. If the user
				// lookup above throws, this update is skipped.
				message.read = true;
				MessageManager.getInstance().updateMessage(message);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.d("RSA", "SQLException: " + e.toString());
		} catch (UserNotFoundException e) {
			e.printStackTrace();
			Log.d("RSA", "Failed to decrypt message: " + e.toString());
		}
	}
	
	
	/**
	 * Action bar methods
	 */

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   super.onCreateOptionsMenu(menu, inflater);
	   // Supplies the menu item that the delete branch below handles.
	   inflater.inflate(R.menu.fragment_conversation, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.conversationDeleteActionItem:
	        	// The listener passed here deletes all messages from withUser, swaps this fragment
	        	// for ContactsFragment and refreshes the drawer conversations.
	        	final AlertDialog alertDialog = DialogHelper.getAlertDialogWithButtons(getActivity(),  getText(R.string.deleteConversation).toString(), getText(R.string.areYouSureYouWantToDeleteConversation).toString(),  getText(R.string.no).toString(), getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MessageManager.getInstance().deleteMessagesFromUserID(withUser.id);
						// Go back to conversations list
						MainActivity mainActivity = (MainActivity) getActivity();
						if (mainActivity != null) {
							FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
							fragmentManager.beginTransaction().replace(R.id.container, new ContactsFragment()).commit();
							// Refresh left menu
							mainActivity.refreshNavigationDrawerConversations();
						}
					}
				
				});
	        	alertDialog.show();
	            break;
		}
		// The superclass result is returned even after the delete item has been handled.
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroy() {
        // Clears the open-conversation marker, as onStop does, in case onStop did not run first.
        super.onDestroy();

        // Reset last chat watched
        UserManager.getInstance().setUserInConversationID(null);

    }
}
