/*
 * Lets the signed-in user edit their display name, password and profile picture. onCreate sets up
 * the toolbar and views, and updateTexts fills them from UserManager's current user. Tapping the
 * image opens a gallery chooser; onActivityResult decodes the chosen image, scales it to 120 px
 * wide and keeps it in pickedBitmap. The save menu action validates the fields, writes the changes
 * through UserManager.saveUser, then runs UpdateUserTask, whose success path refreshes the texts
 * and shows a toast.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.async.UpdateUserTask;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends ActionBarActivity {

    /**
     * Request code passed to startActivityForResult and checked in onActivityResult to recognize
     * the picker's reply.
     */
    private static final int SELECT_PICTURE = 100;

    private EditText mProfileName;
    private EditText mPassword;
    private EditText mPasswordRetype;
    private ImageView mProfileImageView;
    private TextView mChangePictureTextView;
    private TextView mProfileUserName;

    /**
     * Scaled image from the last successful pick. It stays null until an image is picked, and only
     * a non-null value makes save replace the stored profile picture.
     */
    private Bitmap pickedBitmap = null;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);

        setupActionbar();
        initViews();

    }

    private void setupActionbar() {

        // Lets the layout draw behind the status bar while keeping the insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getText(R.string.settings_title));

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        // The toolbar's back arrow behaves like the system back button and closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {

        mProfileName = (EditText)findViewById(R.id.settings_name);
        mPassword = (EditText)findViewById(R.id.settings_password1);
        mPasswordRetype = (EditText)findViewById(R.id.settings_password2);
        mProfileUserName = (TextView)findViewById(R.id.settings_username);
        mProfileImageView = (ImageView)findViewById(R.id.settings_profile_image);

        mProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivityForResult(getPickIntent(), SELECT_PICTURE);

            }
        });

        mChangePictureTextView = (TextView)findViewById(R.id.change_profile_image_text);
        mChangePictureTextView.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        mProfileUserName.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        // Runs after every view field above is assigned, because updateTexts writes into them.
        updateTexts();

    }

    /**
     * Wraps the gallery pick intent in a system chooser. The first intent in the list becomes the
     * chooser's target and any others go into EXTRA_INITIAL_INTENTS. With the single intent added
     * here, the list is empty after the removal, so the extra is not set.
     */
    private Intent getPickIntent() {
        Intent result = null;

        List<Intent> intents = new ArrayList<Intent>();

        intents.add(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI));


        if (!intents.isEmpty()) {
            result = Intent.createChooser(intents.remove(0), null);

            if (!intents.isEmpty()) {
                result.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
            }
        }

        return result;
    }

    /**
     * Reads the stored user on each call, so after a save the screen shows the saved values. An
     * SQLException is only logged and leaves the fields as they were.
     */
    private void updateTexts() {

        try {

            User user = UserManager.getInstance().getMyUser();

            mProfileUserName.setText(user.username);
            mProfileName.setText(user.name);

            // Decodes the stored picture bytes; pictures saved from this screen are JPEG data from
            // getBytesFromBitmap. With no picture, the layout's default image stays.
            if (user != null && user.profilePicture != null) {
                Bitmap bMap = BitmapFactory.decodeByteArray(user.profilePicture, 0, user.profilePicture.length);
                mProfileImageView.setImageBitmap(bMap);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {

                Uri selectedImageUri = data.getData();

                // Before KitKat the content URI is resolved to a file path through getPath and
                // decoded from that file. From KitKat on, the content is opened as a read-only
                // file descriptor through the content resolver, so no file path is needed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    String selectedImagePath = getPath(selectedImageUri);

                    Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                    // The decode returns null for data it cannot read; returning here leaves both
                    // the preview and pickedBitmap unchanged.
                    if (bitmap == null) return;
                    mProfileImageView.setImageBitmap(getScaledBitmap(bitmap));

                    pickedBitmap = getScaledBitmap(bitmap);
                } else {
                    ParcelFileDescriptor parcelFileDescriptor;
                    try {
                        parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImageUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        // The descriptor is closed right after decoding because the bitmap already
                        // holds the pixels.
                        parcelFileDescriptor.close();
                        if (image == null) return;

                        mProfileImageView.setImageBitmap(getScaledBitmap(image));
                        pickedBitmap = getScaledBitmap(image);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Scales to a fixed width of 120 px and keeps the aspect ratio. For example, 800x600 gives a
     * ratio of 1.333 and a height of round(120 / 1.333) = 90, so 120x90. The false argument turns
     * off filtering.
     */
    public Bitmap getScaledBitmap(Bitmap bm) {
        int widthToScaleTo = 120;
        float aspectRatio = bm.getWidth() /
                (float) bm.getHeight();
        int height = Math.round(widthToScaleTo / aspectRatio);


        Bitmap bitmap = Bitmap.createScaledBitmap(
                bm, widthToScaleTo, height, false);
        return bitmap;
    }

    /**
     * Looks up the MediaStore DATA column for the URI. If the query gives no cursor, it falls back
     * to the URI's own path. A null URI gives null.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row of the result is read.
                cursor.moveToFirst();
                path = cursor.getString(column_index);
                cursor.close();
            } else
                path = uri.getPath();
        }
        return path;

    }

    /**
     * Compresses to JPEG at quality 90 in memory. These bytes become the user's profilePicture on
     * save.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:

                // When the input is invalid, the fields keep their error markers and nothing is
                // saved.
                if (checkInputFieldsAreValid()) {

                    try {

                        final User user = UserManager.getInstance().getMyUser();
                        user.name = mProfileName.getText().toString();

                        // An empty password field keeps the current password.
                        if (mPassword.getText().toString().length() > 0) {
                            user.password = mPassword.getText().toString();
                        }

                        if (pickedBitmap != null) {
                            user.profilePicture = getBytesFromBitmap(pickedBitmap);
                        }

                        // The user is saved through UserManager first and then handed to
                        // UpdateUserTask. The toast appears only when the task's handleResult gets
                        // no exception.
                        UserManager.getInstance().saveUser(user);

                        final OnFinishedCallback listener = new OnFinishedCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                updateTexts();
                                Toast.makeText(SettingsActivity.this, getResources().getText(R.string.settings_user_saved).toString(), Toast.LENGTH_SHORT).show();
                            }
                        };

                        UpdateUserTask updateUserTask = new UpdateUserTask(this, user) {

                            @Override
                            public void handleResult(User user) {

                                try {
                                    // Any exception thrown here goes to listener.onError instead
                                    // of onSuccess.
                                    throwExceptions();
                                    listener.onSuccess(user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    listener.onError(SettingsActivity.this, e);
                                }
                            }

                        };

                        updateUserTask.execute();

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The name must be at least 3 characters after trimming. The password rules apply only if
     * either password field has text: each must then be at least 6 characters and the two must
     * match. Every check runs, so all the errors show at once. For example, "abc" with an empty
     * retype marks both password fields.
     */
    private boolean checkInputFieldsAreValid() {

        boolean inputFieldsAreValid = true;

        if (mProfileName.getText().toString().trim().length() < 3) {
            mProfileName.setError(getText(R.string.validation_nickname));
            inputFieldsAreValid = false;
        } else {
             mProfileName.setError(null);
        }

        if (mPassword.getText().toString().length() > 0 || mPasswordRetype.getText().toString().length() > 0) {
           if (mPassword.getText().toString().length() < 6)  {
                mPassword.setError(getText(R.string.validation_password));
                inputFieldsAreValid = false;
            } else {
               mPassword.setError(null);
            }

           if (mPasswordRetype.getText().toString().length() < 6) {
                mPasswordRetype.setError(getText(R.string.validation_password));
                inputFieldsAreValid = false;
            } else {
               mPasswordRetype.setError(null);
           }

           // The match check runs only when both lengths pass, so it never covers a length error.
           if (mPassword.getText().toString().length() >= 6 && mPasswordRetype.getText().toString().length() >= 6) {
               if (!mPassword.getText().toString().equalsIgnoreCase(mPasswordRetype.getText().toString())) {
                    mPassword.setError(getText(R.string.validation_password));
                    mPasswordRetype.setError(getText(R.string.validation_password));
                    inputFieldsAreValid = false;
               }
           }
        }

        return inputFieldsAreValid;
    }

}
