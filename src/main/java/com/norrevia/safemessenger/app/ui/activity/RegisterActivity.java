/*
 * Registers a new account. The form collects a username, the account password twice, an email and
 * a separate private-key password, and all fields are validated together. When the continue menu
 * item is chosen and every check passes, a key pair is generated locally with the private-key
 * password. Then UserManager.registerAndLogin runs with the lowercased email, and on success
 * ConfirmActivity opens and this screen finishes. A key-generation failure shows an alert, and
 * registration is not attempted.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.bl.KeyManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;
import com.norrevia.safemessenger.app.ui.helper.UsernameValidator;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RegisterActivity extends ActionBarActivity {

    private EditText mUsername;
    private EditText mPassword;
    private EditText mPasswordRetype;
    private EditText mEmail;
    /**
     * Password for the locally generated key pair, separate from the account password; it is
     * passed to both generateKeys and registerAndLogin.
     */
    private EditText mPrivatePass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setupActionbar();
        findViews();
    }

    /**
     * Lets content lay out behind the system bars, then installs the layout's Toolbar as the
     * action bar with an up arrow and white title and subtitle text.
     */
    private void setupActionbar() {

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Setting toolbar as the ActionBar
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The register menu supplies the action_continue item handled below.
        getMenuInflater().inflate(R.menu.register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true because both cases handled here consume the event; only the default case
        // asks the superclass.
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // From Lollipop on, finishAfterTransition runs the activity's exit transition
                // before finishing; older versions simply finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }

                break;
            case R.id.action_continue:
                // Nothing happens beyond the field error marks unless every field is valid.
                if (checkInputFieldsAreValid()) {
                    generateKeysFromPasswordAndRegister();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void findViews() {
        mUsername = (EditText) findViewById(R.id.register_username);
        mPassword = (EditText) findViewById(R.id.register_password);
        mPasswordRetype = (EditText) findViewById(R.id.register_password_retype);
        mEmail = (EditText) findViewById(R.id.register_email);
        mPrivatePass = (EditText) findViewById(R.id.register_private_password);
    }


    /**
     * Every field is checked, without stopping early, so each shows its own error. The username
     * length uses trimmed text, but the validator sees the untrimmed text. Example: "  ab12  "
     * trims to four characters and fails the length check.
     */
    private boolean checkInputFieldsAreValid() {
        boolean inputFieldsAreValid = true;

        if (mUsername.getText().toString().trim().length() < 6) {
            mUsername.setError(getText(R.string.validation_username));
            inputFieldsAreValid = false;
        } else {
            UsernameValidator usernameValidator = new UsernameValidator();
            boolean isValid = usernameValidator.validate(mUsername.getText().toString());

            if (isValid) {
                mUsername.setError(null);
            } else {
                mUsername.setError(getText(R.string.validation_username_invalid_chars));
                inputFieldsAreValid = false;
            }
        }

        // Both password fields need six or more characters; the match check below runs only once
        // both pass.
        if (mPassword.getText().toString().length() < 6) {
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

        // The mismatch check runs only when both lengths pass, so it never hides a length error.
        // Example: "secret1" and "secret2" both pass length, differ, and both fields get the
        // password error.
        if (mPassword.getText().toString().length() >= 6 && mPasswordRetype.getText().toString().length() >= 6 && !mPassword.getText().toString().equals(mPasswordRetype.getText().toString())) {
            mPassword.setError(getText(R.string.validation_password));
            mPasswordRetype.setError(getText(R.string.validation_password));
            inputFieldsAreValid = false;
        }

        if (mPrivatePass.getText().toString().length() < 6) {
            mPrivatePass.setError(getText(R.string.validation_password));
            inputFieldsAreValid = false;
        } else {
            mPrivatePass.setError(null);
        }

        // A loose email check: six or more characters, and both "@" and "." somewhere in the text.
        // Example: "a.b@cd" passes.
        if (mEmail.getText().toString().length() < 6) {
            mEmail.setError(getText(R.string.validation_email));
            inputFieldsAreValid = false;
        } else {
            if (!(mEmail.getText().toString().contains("@") && mEmail.getText().toString().contains("."))) {
                mEmail.setError(getText(R.string.validation_email));
                inputFieldsAreValid = false;
            } else {
                mEmail.setError(null);
            }
        }

        return inputFieldsAreValid;
    }

    /**
     * Keys are generated in this menu handler before the progress dialog is created, so no
     * progress dialog is on screen while generation runs.
     */
    private void generateKeysFromPasswordAndRegister() {
        Log.d("RSA", "Generating keys with private key password");
        try {
            // Uses the untrimmed username and the private-key password exactly as typed.
            KeyManager.getInstance().generateKeys(mUsername.getText().toString(), mPrivatePass.getText().toString());
            Log.d("RSA", "Keys are available");

            // Shows the same "signing in" text as the login screen while registration runs.
            final ProgressDialog loadingDialog = DialogHelper.getProgressDialog(RegisterActivity.this, null, getText(R.string.login_signing_in).toString(), null, false);
            loadingDialog.show();

            // The email is lowercased before sending; the username and both passwords are sent as
            // typed.
            UserManager.getInstance().registerAndLogin(this, mUsername.getText().toString(), mPassword.getText().toString(), mPrivatePass.getText().toString(), mEmail.getText().toString().toLowerCase(), new OnFinishedCallback() {
                @Override
                public void onSuccess(Object result) {
                    Log.d("RSA", "Registred successfully");
                    loadingDialog.dismiss();

                    // A new account goes to confirmation, and finish keeps the registration form
                    // off the back stack.
                    Intent confirmIntent = new Intent(RegisterActivity.this, ConfirmActivity.class);
                    startActivity(confirmIntent);
                    finish();
                }

                @Override
                public void onError(Activity activity, Exception e) {
                    // The form stays open with its input intact after the error is shown.
                    loadingDialog.dismiss();
                    Log.d("RSA", "Registration error: " + e.getMessage());
                    super.onError(activity, e);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "NoSuchAlgorithmException Error occurred", e.getMessage()).show();
        } catch (IOException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "IOException Error occurred", e.getMessage()).show();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "InvalidKeySpecException Error occurred", e.getMessage()).show();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "NoSuchProviderException Error occurred", e.getMessage()).show();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "IllegalBlockSizeException Error occurred", e.getMessage()).show();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "InvalidKeyException Error occurred", e.getMessage()).show();
        } catch (BadPaddingException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "BadPaddingException Error occurred", e.getMessage()).show();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "InvalidAlgorithmParameterException Error occurred", e.getMessage()).show();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            DialogHelper.getAlertDialog(RegisterActivity.this, "NoSuchPaddingException Error occurred", e.getMessage()).show();
        }
    }

}
