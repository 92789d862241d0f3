/*
 * Checks the code the user types against the confirm code stored on the local user. On a match it
 * marks the user confirmed, saves it locally and pushes the change with UpdateUserTask. It then
 * syncs contacts, registers for push and finally opens MainActivity. Each step starts only from
 * the previous step's success callback. A progress dialog stays up from the contact sync until
 * push registration ends or any step fails.
 */
package com.norrevia.safemessenger.app.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrevia.safemessenger.app.R;
import com.norrevia.safemessenger.app.async.UpdateUserTask;
import com.norrevia.safemessenger.app.bl.PushManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.listener.OnFinishedCallback;
import com.norrevia.safemessenger.app.ui.helper.DialogHelper;

import java.sql.SQLException;

public class ConfirmActivity extends ActionBarActivity {

    private EditText mConfirmText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        // Order matters: the toolbar must be installed as the support action bar before findViews
        // and initViews touch the layout.
        setupActionbar();
        findViews();
        initViews();
    }

    private void setupActionbar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.dialog_cancel));

        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
    }

    private void findViews() {
        mConfirmText = (EditText) findViewById(R.id.confirm_code);
    }

    private void initViews() {
    }

    /**
     * The confirmed flag is saved locally before the remote update runs, so it stays true locally
     * even if UpdateUserTask later reports an error through listener.onError.
     */
    private void updateUserWithConfirmation(final Activity activity, final OnFinishedCallback listener) throws SQLException {
        User myUser = UserManager.getInstance().getMyUser();
        myUser.confirmed = true;
        UserManager.getInstance().saveUser(myUser);

        final UpdateUserTask updateUserTask = new UpdateUserTask(activity, myUser) {
            @Override
            public void handleResult(User result) {
                try {
                    // When throwExceptions throws, onSuccess is skipped and the same exception
                    // goes to listener.onError with the calling activity.
                    throwExceptions();
                    listener.onSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onError(activity, e);
                }
            }
        };
        updateUserTask.execute();
    }

    /**
     * Push registration is nested in the contact sync's onSuccess, so openMainActivity runs only
     * after both succeed. The loading dialog is dismissed on each of the three exits before the
     * default onError handling runs.
     */
    private void syncContactsAndStartMain() {
        final ProgressDialog loadingDialog = DialogHelper.getProgressDialog(this,
                null,
                getText(R.string.login_syncing_contacts).toString(),
                null,
                false);
        loadingDialog.show();
        UserManager.getInstance().updateUsers(this, new OnFinishedCallback() {
            @Override
            public void onSuccess(Object result) {
                // Register user for push notifications
                PushManager.getInstance().registerForPush(ConfirmActivity.this, new OnFinishedCallback() {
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

    private void openMainActivity() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the confirm step.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.confirm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // finishAfterTransition exists only from API 21 (Lollipop); older devices fall
                // back to a plain finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAfterTransition();
                } else {
                    finish();
                }
                return true;
            case R.id.action_confirm:

                // Validate confirm code
                try {
                    // The comparison ignores case, so a typed "ab12" matches a stored "AB12". On a
                    // mismatch only a toast is shown and the user record is left unchanged.
                    if (mConfirmText.getText().toString().equalsIgnoreCase(UserManager.getInstance().getMyUser().confirmCode)) {
                        updateUserWithConfirmation(this, new OnFinishedCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                syncContactsAndStartMain();
                            }
                        });
                    } else {
                        Toast.makeText(this, getText(R.string.validation_confirm_code), Toast.LENGTH_SHORT).show();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // break rather than return, so the confirm action's result comes from
                // super.onOptionsItemSelected.
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
