/*
 * Handles sign-in. onCreate fills the username and password from UserManager and logs in at once
 * when "remember" is set and both values pass the six-character check. login first asks KeyManager
 * whether keys exist for the username. If they do not, a dialog asks for a private-key password of
 * at least six characters, generates the keys, stores that password and then continues.
 * processLogin sends the credentials through UserManager.login: an unconfirmed user is sent to
 * ConfirmActivity, while a confirmed user's local public key is uploaded with UpdateUserTask,
 * contacts are synced, push is registered and MainActivity opens.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.async.UpdateUserTask;
import com.norrevia.safemessenger.app.bl.KeyManager;
import com.norrevia.safemessenger.app.bl.PushManager;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.helper.FontHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LoginActivity extends ActionBarActivity {

    private EditText username;
    private EditText password;
    private Button loginButton;
    private Button registerButton;
    private TextView versionNumber;
    private CheckBox autoLoginCheckbox;
    /**
     * Assigned by showGenerateKeysDialog just before that dialog is shown, and dismissed by the
     * key-generation listener in login once keys exist. It only ever refers to the most recently
     * built dialog.
     */
    private AlertDialog keysDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();

        // Credentials that storeLogin saved on an earlier successful login while the auto-login
        // box was checked; both are null if it was unchecked.
        String userNameString = UserManager.getInstance().getDefaultUserName();
        String passwordString = UserManager.getInstance().getUserPassword();

        // Both stored values exist, so both fields are filled. An empty stored password still
        // enters here; checkInputFieldsAreValid then rejects it and no auto-login happens.
        if (userNameString != null && passwordString != null) {
            username.setText(userNameString);
            password.setText(passwordString);

            // Auto-login needs the remember flag plus both values of six or more characters. The
            // validity check runs only when the flag is set, and a failing check also puts error
            // marks on the fields.
            if (UserManager.getInstance().getIsRemember() && checkInputFieldsAreValid()) {
                login();
            }

        } else if (userNameString != null && userNameString.length() != 0) {
            // Only a non-empty username is stored: fill it and move focus to the password field.
            // The soft keyboard is forced open only if the field actually took focus.
            username.setText(userNameString);
            if (password.requestFocus()) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

    }

    /**
     * Must run before onCreate touches username or password, because those fields are assigned
     * here. Each widget gets the Roboto Light typeface from FontHelper.
     */
    private void initViews() {
        versionNumber = (TextView) findViewById(R.id.version);
        versionNumber.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        try {
            // Builds the label as the app name followed by " v" and the package versionName. If
            // the package lookup fails, the label keeps whatever text the layout gave it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionNumber.setText(getString(R.string.app_name) + " v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        autoLoginCheckbox = (CheckBox) findViewById(R.id.login_auto_login);
        autoLoginCheckbox.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        // The initial state is set before the listener is attached, so restoring the saved flag
        // does not write it back through onCheckedChanged.
        autoLoginCheckbox.setChecked(UserManager.getInstance().getIsRemember());

        autoLoginCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved as soon as the box is toggled, whether or not a login follows;
                // storeLogin separately decides whether credentials are kept.
                UserManager.getInstance().setIsRemember(isChecked);
            }
        });

        username = (EditText) findViewById(R.id.login_username);
        username.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        password = (EditText) findViewById(R.id.login_password);
        password.setTypeface(FontHelper.getInstance().getRobotoLightFont());

        //BUTTONS
        loginButton = (Button) findViewById(R.id.login_login_button);
        registerButton = (Button) findViewById(R.id.login_register_button);

        // Login starts only when both fields pass the length check; otherwise the error marks set
        // by the check are all the user sees.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInputFieldsAreValid()) {
                    login();
                }
            }
        });

        loginButton.setTypeface(FontHelper.getInstance().getRobotoLightFont());
        // Opens registration on top of this screen without finishing it, so going back returns
        // here.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registration = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(registration);
            }
        });

        registerButton.setTypeface(FontHelper.getInstance().getRobotoLightFont());
    }



    /**
     * Both values are captured once so the async callbacks further down use the text as it was
     * when login started.
     */
    private void login() {
        final String usernameString = username.getText().toString();
        final String passwordString = password.getText().toString();

        //check if there is public and private key in this phone for this username
        if (KeyManager.getInstance().isKeysAreAvailable(usernameString, UserManager.getInstance().getPrivateKeyPassword())) {
            // KeyManager reports keys for this username under the stored private-key password, so
            // no key dialog is needed.
            processLogin(usernameString, passwordString);
        } else {
            // A fresh EditText is built on every call and becomes the dialog body; the click
            // listener below reads the password from it.
            final EditText passwordForPrivateKey = new EditText(this);
            //get custom typeface
            passwordForPrivateKey.setTypeface(FontHelper.getInstance().getRobotoLightFont());
            passwordForPrivateKey.setHint(R.string.login_keygen_password_hint);
            passwordForPrivateKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // This listener replaces the dialog's positive-button handler, so the dialog stays
            // open until keys are generated or the user cancels.
            showGenerateKeysDialog(passwordForPrivateKey, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                CharSequence charSequence = passwordForPrivateKey.getText();
                                // Null text does nothing and leaves the dialog open.
                                if (charSequence != null) {
                                    String password = charSequence.toString();
                                    // The same six-character minimum as the login fields. A
                                    // shorter entry only marks the field with an error.
                                    if (password.length() >= 6) {
                                        try {
                                            // Keys are made for the username field's current text,
                                            // while processLogin gets the values captured at the
                                            // start of login. The two differ only if the field was
                                            // edited while the dialog was open.
                                            KeyManager.getInstance().generateKeys(username.getText().toString(), password);
                                            // The password is stored only after generation
                                            // succeeds, and the dialog closes only then. A thrown
                                            // exception skips both, so the user can retry in the
                                            // same dialog.
                                            UserManager.getInstance().setPrivateKeyPassword(password);
                                            keysDialog.dismiss();
                                            processLogin(usernameString, passwordString);
                                        } catch (NoSuchAlgorithmException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "NoSuchAlgorithmException Error occurred", e.getMessage()).show();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "IOException Error occurred", e.getMessage()).show();
                                        } catch (NoSuchPaddingException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "NoSuchPaddingException Error occurred", e.getMessage()).show();
                                        } catch (InvalidKeyException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "InvalidKeyException Error occurred", e.getMessage()).show();
                                        } catch (IllegalBlockSizeException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "IllegalBlockSizeException Error occurred", e.getMessage()).show();
                                        } catch (BadPaddingException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "BadPaddingException Error occurred", e.getMessage()).show();
                                        } catch (InvalidAlgorithmParameterException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "InvalidAlgorithmParameterException Error occurred", e.getMessage()).show();
                                        } catch (InvalidKeySpecException e) {
                                            e.printStackTrace();
                                            DialogHelper.getAlertDialog(LoginActivity.this, "InvalidKeySpecException Error occurred", e.getMessage()).show();
                                        }
                                    } else {
                                        passwordForPrivateKey.setError(getText(R.string.validation_password));
                                    }
                                }
                            }
                        }
            );
        }
    }

    /**
     * Called only from a successful server login. Unchecking the box clears both saved values, so
     * the next onCreate fills nothing and cannot auto-login.
     */
    private void storeLogin(String usernameString, String passwordString) {
        if (autoLoginCheckbox.isChecked()) {
            UserManager.getInstance().setDefaultUserName(usernameString);
            UserManager.getInstance().setUserPassword(passwordString);
        } else {
            UserManager.getInstance().setDefaultUserName(null);
            UserManager.getInstance().setUserPassword(null);
        }
    }

    private void processLogin(final String usernameString, final String passwordString) {
        // ServerManager gets a new HTTP client before each login request.
        ServerManager.getInstance().createNewHttpClient();

        // The progress dialog is dismissed on every path out of the callback below: the confirm
        // redirect, the end of the update task, each caught exception, and onError.
        final ProgressDialog loadingDialog = DialogHelper.getProgressDialog(this, null, getText(R.string.login_signing_in).toString(), null, false);
        loadingDialog.show();

        User userToLogin = new User();
        userToLogin.username = usernameString;
        userToLogin.password = passwordString;

        UserManager.getInstance().login(this, userToLogin, new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {

                // Credentials are saved on any successful login, including for a user who still
                // has to confirm.
                storeLogin(usernameString, passwordString);

                final User resultUser = (User) result;

                // A null result is treated like a confirmed user and takes the key-upload path.
                if (resultUser != null && !resultUser.confirmed) {
                    // Unconfirmed account: go to ConfirmActivity and finish, skipping the key
                    // upload and contact sync.
                    Intent confirmIntent = new Intent(LoginActivity.this, ConfirmActivity.class);
                    loadingDialog.dismiss();
                    startActivity(confirmIntent);
                    finish();
                } else {
                    try {
                        User myUser = UserManager.getInstance().getMyUser();
                        // Attaches the encoded bytes of this device's public key for the username
                        // to the current user so UpdateUserTask can send them to the server.
                        myUser.publicKey = KeyManager.getInstance().getMyPublickKey(usernameString).getEncoded();

                        // throwExceptions is called first, so any exception it raises goes to the
                        // catch. In that case contact sync never starts and the user stays on the
                        // login screen.
                        UpdateUserTask updateUserTask = new UpdateUserTask(LoginActivity.this, myUser) {
                            @Override
                            public void handleResult(User user) {

                                try {
                                    throwExceptions();

                                    // This dialog closes before syncContactsAndStartMain opens its
                                    // own progress dialog.
                                    loadingDialog.dismiss();

                                    syncContactsAndStartMain();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    loadingDialog.dismiss();
                                    DialogHelper.getAlertDialog(LoginActivity.this, "Login user update with new public key error:", e.getMessage()).show();
                                }

                            }
                        };
                        updateUserTask.execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DialogHelper.getAlertDialog(LoginActivity.this, "Error occurred", e.getMessage()).show();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DialogHelper.getAlertDialog(LoginActivity.this, "Error occurred", e.getMessage()).show();
                    } catch (InvalidKeySpecException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DialogHelper.getAlertDialog(LoginActivity.this, "Error occurred", e.getMessage()).show();
                    } catch (NoSuchProviderException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DialogHelper.getAlertDialog(LoginActivity.this, "Error occurred", e.getMessage()).show();
                    } catch (SQLException e) {
                        e.printStackTrace();
                        loadingDialog.dismiss();
                        DialogHelper.getAlertDialog(LoginActivity.this, "Error occurred", e.getMessage()).show();
                    }
                }
            }

            @Override
            public void onError(Activity activity, Exception e) {
                // The progress dialog is closed before the shared error handling runs.
                loadingDialog.dismiss();

                super.onError(activity, e);
            }
        });
    }

    /**
     * Second stage after login: contacts are updated, then push registration starts only inside
     * that success callback, and MainActivity opens only after both succeed. One progress dialog
     * spans both steps and is closed on success or on either error.
     */
    private void syncContactsAndStartMain() {
        final ProgressDialog loadingDialog = DialogHelper.getProgressDialog(LoginActivity.this, null, getText(R.string.login_syncing_contacts).toString(), null, false);
        loadingDialog.show();
        UserManager.getInstance().updateUsers(this, new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {
                PushManager.getInstance().registerForPush(LoginActivity.this, new OnFinishedCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        loadingDialog.dismiss();
                        openMainActivity();
                    }

                    @Override
                    public void onError(Activity activity, Exception e) {
                        loadingDialog.dismiss();
                        super.onError(activity, e);
                    }
                });
            }

            @Override
            public void onError(Activity activity, Exception e) {
                loadingDialog.dismiss();
                super.onError(activity, e);
            }
        });
    }

    /**
     * Finishing removes the login screen, so back from MainActivity does not return to it.
     */
    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Both fields are always checked rather than stopping at the first failure, so each one shows
     * its own error. Null text skips the check and counts as valid. Example: the username "alice"
     * has five characters, so it gets an error and the result is false.
     */
    private boolean checkInputFieldsAreValid() {
        boolean inputFieldsAreValid = true;

        if (username.getText() != null && username.getText().toString().length() < 6) {
            username.setError(getText(R.string.validation_username));
            inputFieldsAreValid = false;
        } else {
            username.setError(null);
        }

        if (password.getText() != null && password.getText().toString().length() < 6) {
            password.setError(getText(R.string.validation_password));
            inputFieldsAreValid = false;
        } else {
            password.setError(null);
        }

        return inputFieldsAreValid;
    }

    /**
     * The builder's button handlers are placeholders; the real positive action is attached in
     * onShow so the dialog can stay open after a click.
     */
    private void showGenerateKeysDialog(EditText passwordForPrivateKey, final View.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_keygen_title)
                        .setMessage(R.string.login_keygen_msg)
                        .setView(passwordForPrivateKey)
                        // Add action buttons
                        .setPositiveButton(R.string.login_keygen_password_set, new DialogInterface.OnClickListener() {
                            // Empty handler. Once onShow has set the supplied listener on the
                            // positive button, this handler and the dialog's automatic close no
                            // longer run for that button.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog without generating keys, and no login is
                            // attempted.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();

        // Replace the positive button's listener so the dialog stays open until the password is valid
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // The button is fetched in onShow because the dialog's buttons are available once
                // it is being shown.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(listener);
            }
        });
        // Stored before showing so the listener passed in can dismiss this dialog.
        keysDialog = dialog;
        dialog.show();
    }
}
