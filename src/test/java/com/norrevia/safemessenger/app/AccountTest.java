/*
 * Exercises the account flow through real activities under Robolectric; each test starts the
 * backend and a new phone first. Usernames pass through TestApp.unique so accounts from different
 * tests do not collide. Key files are checked on disk: the public key under external storage and
 * the private key in the app's files directory, both named after the username. Asynchronous
 * results are awaited either by idling the main looper or by polling with TestApp.waitUntil, as
 * waitForDialog does.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrevia.safemessenger.app.bc.request.GetMyUserRequest;
import com.norrevia.safemessenger.app.bc.request.GetUsersRequest;
import com.norrevia.safemessenger.app.bl.KeyManager;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.exception.UnauthorizedException;
import com.norrevia.safemessenger.app.ui.activity.ConfirmActivity;
import com.norrevia.safemessenger.app.ui.activity.LoginActivity;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.norrevia.safemessenger.app.ui.activity.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Register, confirm, log in and log out, from their screens, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        TestApp.newPhone();
    }

    @Test
    public void registerWritesKeysAndConfirmOpensMainScreen() throws Exception {
        String username = TestApp.unique("alice");
        // signUp goes through registration and confirmation, so the user exists and is confirmed
        // before the checks.
        TestApp.signUp(username, "secret1");

        File keys = Environment.getExternalStorageDirectory();
        assertTrue(new File(keys, "SafeMessenger_" + username + "_publicKey").length() > 0);
        // The private key stays in the app's own folder, out of shared storage.
        assertFalse(new File(keys, "SafeMessenger_" + username + "_privateKey").exists());
        assertTrue(privateKeyFile(username).length() > 0);
        // Fetches the account from the server itself, not the local copy, to see what registration
        // stored there.
        User onServer = (User) ServerManager.getInstance().doRequest(new GetMyUserRequest(UserManager.getInstance().getMyUserID()));
        assertEquals(username, onServer.username);
        assertEquals(TestApp.emailOf(username), onServer.email);
        assertTrue(onServer.confirmed);
    }

    @Test
    public void registerValidatesEveryField() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Every field is wrong at once: the username has a space, the retyped password differs,
        // the email has no @ and the private key password is left empty.
        TestApp.type(register, R.id.register_username, "bad name");
        TestApp.type(register, R.id.register_password, "secret1");
        TestApp.type(register, R.id.register_password_retype, "secret2");
        TestApp.type(register, R.id.register_email, "nobody");
        // One tap must report all the errors together, not just the first one.
        shadowOf(register).clickMenuItem(R.id.action_continue);

        assertEquals(register.getText(R.string.validation_username_invalid_chars), error(register, R.id.register_username));
        assertEquals(register.getText(R.string.validation_password), error(register, R.id.register_password));
        assertEquals(register.getText(R.string.validation_password), error(register, R.id.register_password_retype));
        assertEquals(register.getText(R.string.validation_email), error(register, R.id.register_email));
        assertEquals(register.getText(R.string.validation_password), error(register, R.id.register_private_password));
        // With any field invalid, no next screen starts.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void takenUsernameAndEmailShowTheirDialogs() throws Exception {
        String username = TestApp.unique("bob");
        // register stops at the confirm screen. The account already exists, which is enough to
        // make its username and email taken.
        TestApp.register(username, "secret1");

        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestApp.type(again, R.id.register_username, username);
        TestApp.type(again, R.id.register_password, "secret1");
        TestApp.type(again, R.id.register_password_retype, "secret1");
        // A prefixed email is still free, so only the username clash can trigger the first dialog.
        TestApp.type(again, R.id.register_email, "other" + TestApp.emailOf(username));
        TestApp.type(again, R.id.register_private_password, "secret1");
        shadowOf(again).clickMenuItem(R.id.action_continue);
        waitForDialog(again.getText(R.string.dialog_username_is_taken));

        // Now the username is free and the email is the taken one.
        TestApp.type(again, R.id.register_username, "other" + username);
        TestApp.type(again, R.id.register_email, TestApp.emailOf(username));
        shadowOf(again).clickMenuItem(R.id.action_continue);
        waitForDialog(again.getText(R.string.dialog_email_is_taken));
        assertNull(shadowOf(again).getNextStartedActivity());

        // The refused answers hold no connection: a third request still goes through.
        TestApp.type(again, R.id.register_email, "other" + TestApp.emailOf(username));
        shadowOf(again).clickMenuItem(R.id.action_continue);
        // Only the third, valid attempt reaches the confirm screen.
        TestApp.waitForStart(again, ConfirmActivity.class);
    }

    @Test
    public void wrongConfirmCodeShowsToast() throws Exception {
        ConfirmActivity confirm = TestApp.register(TestApp.unique("carol"), "secret1");
        String code = UserManager.getInstance().getMyUser().confirmCode;
        // Picks a six-digit code that differs from the real one, whatever the real one is.
        TestApp.type(confirm, R.id.confirm_code, code.equals("000000") ? "111111" : "000000");
        shadowOf(confirm).clickMenuItem(R.id.action_confirm);
        // Runs the queued main-thread work so the refusal's toast exists before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(confirm.getText(R.string.validation_confirm_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // The failed attempt leaves the local user unconfirmed.
        assertFalse(UserManager.getInstance().getMyUser().confirmed);
    }

    @Test
    public void loginOnPhoneWithoutKeysMakesThemAndOpensMainScreen() throws Exception {
        String username = TestApp.unique("dave");
        TestApp.signUp(username, "secret1");
        TestApp.newPhone();
        File publicKey = new File(Environment.getExternalStorageDirectory(), "SafeMessenger_" + username + "_publicKey");
        // Deleting both files leaves this user with no keys on this phone; the asserts also prove
        // that both files existed.
        assertTrue(publicKey.delete());
        assertTrue(privateKeyFile(username).delete());

        // With no keys present, login asks for a private key password before it goes on.
        LoginActivity login = TestApp.login(username, "secret1", false);
        // A too-short password is refused in the dialog with the same message the register form
        // uses.
        AlertDialog keyDialog = answerKeyDialog("short");
        assertEquals(login.getText(R.string.validation_password), ((EditText) shadowOf(keyDialog).getView()).getError());
        // No key file is written for a refused password.
        assertFalse(publicKey.exists());

        answerKeyDialog("keypass1");
        // A valid password closes the dialog, and key generation and login proceed.
        assertFalse(keyDialog.isShowing());
        TestApp.waitForStart(login, MainActivity.class);
        User onServer = (User) ServerManager.getInstance().doRequest(new GetMyUserRequest(UserManager.getInstance().getMyUserID()));
        // The server holds exactly the newly written public key bytes.
        assertArrayEquals(Files.readAllBytes(publicKey.toPath()), onServer.publicKey);
        // Sending and decoding open the private key with the password kept for it.
        TestApp.restartApp();
        assertNotNull(KeyManager.getInstance().getMyPrivateKey(username, UserManager.getInstance().getPrivateKeyPassword()));
        // The next login opens these keys with that password; no new keys are made.
        TestApp.waitForStart(TestApp.login(username, "secret1", false), MainActivity.class);
        // onServer is the earlier fetch, so equal bytes show that this login did not rewrite the
        // file.
        assertArrayEquals(Files.readAllBytes(publicKey.toPath()), onServer.publicKey);
    }

    @Test
    public void anotherUserOnThisPhoneIsAskedForNewKeys() throws Exception {
        String bob = TestApp.unique("bob");
        TestApp.signUp(bob, "secret1");
        // bob keeps his account but loses his private key on this phone.
        assertTrue(privateKeyFile(bob).delete());
        String alice = TestApp.unique("alice");
        TestApp.signUpOnNewPhone(alice, "secret1");
        TestApp.restartApp();
        TestApp.waitForStart(TestApp.login(alice, "secret1", false), MainActivity.class);

        // alice's keys are loaded; bob has none on this phone.
        LoginActivity login = TestApp.login(bob, "secret1", false);
        // Lets the login screen post its dialog before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(keyDialog.isShowing());
        // The dialog shown is the key generation one, so alice's loaded keys are not reused for
        // bob.
        assertEquals(login.getText(R.string.login_keygen_title), shadowOf(keyDialog).getTitle());
    }

    @Test
    public void badCredentialsShowFailedToLoginDialog() throws Exception {
        // An unknown user: the key dialog comes first because no keys exist, and only after that
        // does the server refuse the login.
        LoginActivity login = TestApp.login(TestApp.unique("nobody"), "secret1", false);
        answerKeyDialog("keypass1");
        waitForDialog(login.getText(R.string.dialog_login_failed_to_login_title));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void autoLoginLogsInOnNextStart() throws Exception {
        String username = TestApp.unique("frank");
        TestApp.signUp(username, "secret1");
        TestApp.restartApp();
        // Logging in with auto-login checked stores the remember setting for the next start.
        TestApp.waitForStart(TestApp.login(username, "secret1", true), MainActivity.class);

        TestApp.restartApp();
        LoginActivity nextStart = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The box comes up checked from the stored setting, and the screen moves on to the main
        // screen without any input.
        assertTrue(((CheckBox) nextStart.findViewById(R.id.login_auto_login)).isChecked());
        TestApp.waitForStart(nextStart, MainActivity.class);
    }

    @Test
    public void logoutFromMainMenuShowsLoginAndTurnsAutoLoginOff() throws Exception {
        String username = TestApp.unique("grace");
        TestApp.signUp(username, "secret1");
        TestApp.restartApp();
        MainActivity main = TestApp.waitForStart(TestApp.login(username, "secret1", true), MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.action_logout);
        LoginActivity login = TestApp.waitForStart(main, LoginActivity.class);
        // Main finishes itself, and login does not move on by itself because auto-login is now
        // off.
        assertTrue(main.isFinishing());
        assertFalse(((CheckBox) login.findViewById(R.id.login_auto_login)).isChecked());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Any request after logout must be rejected as unauthorized, which shows the server
        // session ended.
        try {
            ServerManager.getInstance().doRequest(new GetUsersRequest());
            fail("the session should be closed");
        } catch (UnauthorizedException expected) {
        }
    }

    /** Types the private key password in the key dialog and taps its positive button. */
    private static AlertDialog answerKeyDialog(String password) {
        // Shows any dialog the login screen posted before the latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog keyDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(keyDialog).getView()).setText(password);
        // Clicking the button runs its listener directly, the same path a real tap takes.
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return keyDialog;
    }

    private static File privateKeyFile(String username) {
        // The app's internal files directory, where the private key is expected.
        return new File(AppObj.applicationContext.getFilesDir(), "SafeMessenger_" + username + "_privateKey");
    }

    private static CharSequence error(android.app.Activity activity, int id) {
        // The error set on that field, or null when it has none.
        return ((EditText) activity.findViewById(id)).getError();
    }

    private static void waitForDialog(CharSequence title) throws InterruptedException {
        // Polls until the newest dialog has this title. String.valueOf turns a null title into
        // text, so the comparison cannot throw.
        TestApp.waitUntil("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.toString().equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }
}
