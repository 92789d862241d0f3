package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrevia.safemessenger.app.bc.DatabaseHelper;
import com.norrevia.safemessenger.app.bl.KeyManager;
import com.norrevia.safemessenger.app.bl.MessageManager;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.ui.activity.ConfirmActivity;
import com.norrevia.safemessenger.app.ui.activity.LoginActivity;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.norrevia.safemessenger.app.ui.activity.RegisterActivity;
import com.norrevia.safemessenger.backend.BackendServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the backend stand-in, a fresh phone, waiting for the app's background
 * work, and a user signed up through the app's own screens.
 */
public final class TestApp {

    private static BackendServer backend;

    private TestApp() {
    }

    /** Starts the backend stand-in once per JVM; one already listening on the port serves too. */
    public static synchronized void startBackend() throws Exception {
        if (backend == null) {
            try {
                backend = BackendServer.start(5000);
            } catch (BindException alreadyRunning) {
                return;
            }
        }
    }

    /** A phone with nothing stored: no preferences, no database, no keys in memory. */
    public static void newPhone() throws Exception {
        restartApp();
        AppObj.getSharedPrefrences().edit().clear().commit();
        AppObj.applicationContext.deleteDatabase("safemessenger.db");
    }

    /** Forgets what the app's singletons hold in memory, as a new start of the app does. */
    public static void restartApp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{KeyManager.class, ServerManager.class, UserManager.class,
                MessageManager.class, DatabaseHelper.class}) {
            setStatic(singleton, "mInstance", null);
        }
        setStatic(UserManager.class, "mUsersHashMapByID", new HashMap<String, User>());
        UserManager.setUserInConversationID(null);
        AppObj.pushReceivedListeners.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 6);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /** The activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start", started != null
                && type.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(type, started).setup().get();
    }

    public static <T extends Activity> T waitForStart(Activity from, Class<T> type) throws InterruptedException {
        final Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null
                && type.getName().equals(started[0].getComponent().getClassName()));
        return next(from, type);
    }

    /**
     * Registers a user on the register screen (the private key password is the account password)
     * and confirms it with the code the stand-in made; the main screen is then open.
     */
    public static MainActivity signUp(String username, String password) throws Exception {
        ConfirmActivity confirm = register(username, password);
        type(confirm, R.id.confirm_code, UserManager.getInstance().getMyUser().confirmCode);
        shadowOf(confirm).clickMenuItem(R.id.action_confirm);
        return waitForStart(confirm, MainActivity.class);
    }

    /** A new phone on which the user signs up. */
    public static MainActivity signUpOnNewPhone(String username, String password) throws Exception {
        newPhone();
        return signUp(username, password);
    }

    public static ConfirmActivity register(String username, String password) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.register_username, username);
        type(register, R.id.register_password, password);
        type(register, R.id.register_password_retype, password);
        type(register, R.id.register_email, emailOf(username));
        type(register, R.id.register_private_password, password);
        shadowOf(register).clickMenuItem(R.id.action_continue);
        return waitForStart(register, ConfirmActivity.class);
    }

    /** Types the credentials on a new login screen and taps "log in". */
    public static LoginActivity login(String username, String password, boolean autoLogin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, username);
        type(login, R.id.login_password, password);
        ((CheckBox) login.findViewById(R.id.login_auto_login)).setChecked(autoLogin);
        click(login, R.id.login_login_button);
        return login;
    }

    /**
     * Back on the given user's own phone, which keeps the private key password, where the user
     * logs in; the main screen is then open.
     */
    public static MainActivity switchTo(String username, String password) throws Exception {
        newPhone();
        UserManager.getInstance().setPrivateKeyPassword(password);
        return waitForStart(login(username, password, false), MainActivity.class);
    }

    public static String emailOf(String username) {
        return username + "@example.org";
    }
}
