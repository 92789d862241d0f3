/*
 * Tests SettingsActivity, opened from the main menu of a newly signed-up user. The first test
 * returns gallery results through Robolectric's activity-result shadow and saves a name and
 * password. It checks the change both in UserManager's local user and on the server, then logs in
 * again with the new password. The second test checks validation messages and that a rejected save
 * sends nothing. NATIVE graphics mode is set so bitmaps are really encoded and decoded.
 */
package com.norrevia.safemessenger.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrevia.safemessenger.app.bc.request.GetMyUserRequest;
import com.norrevia.safemessenger.app.bc.request.LoginRequest;
import com.norrevia.safemessenger.app.bl.ServerManager;
import com.norrevia.safemessenger.app.bl.UserManager;
import com.norrevia.safemessenger.app.bo.User;
import com.norrevia.safemessenger.app.ui.activity.MainActivity;
import com.norrevia.safemessenger.app.ui.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private String username;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestApp.startBackend();
        username = TestApp.unique("alice");
        MainActivity main = TestApp.signUpOnNewPhone(username, "secret1");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settings = TestApp.next(main, SettingsActivity.class);
    }

    @Test
    public void pickedPictureNameAndPasswordAreSaved() throws Exception {
        assertEquals(username, ((TextView) settings.findViewById(R.id.settings_username)).getText().toString());
        ImageView picture = (ImageView) settings.findViewById(R.id.settings_profile_image);
        picture.performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A 240 by 160 picture is shown as 120 by 80, keeping its 3:2 ratio.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(240, 160)));
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());
        // A file that is no picture changes nothing.
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(notes.toPath(), "no picture".getBytes());
        // A text file decodes to no bitmap, so the very same Bitmap object must still be shown.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals(shown, ((BitmapDrawable) picture.getDrawable()).getBitmap());

        TestApp.type(settings, R.id.settings_name, "Alice A");
        TestApp.type(settings, R.id.settings_password1, "newpass1");
        // The two passwords differ only in case, yet the save succeeds and the login below works
        // with the first one, so the activity treats them as matching.
        TestApp.type(settings, R.id.settings_password2, "NEWPASS1");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        TestApp.waitUntil("the saved toast", () -> settings.getString(R.string.settings_user_saved).equals(ShadowToast.getTextOfLatestToast()));

        User stored = UserManager.getInstance().getMyUser();
        assertEquals("Alice A", stored.name);
        User onServer = (User) ServerManager.getInstance().doRequest(new GetMyUserRequest(stored.id));
        assertEquals("Alice A", onServer.name);
        // The picture bytes must reach the server unchanged.
        assertArrayEquals(stored.profilePicture, onServer.profilePicture);
        // A new HTTP client is created before the login, so the login does not run on the client
        // of the signed-in session.
        ServerManager.getInstance().createNewHttpClient();
        assertNotNull(ServerManager.getInstance().doRequest(new LoginRequest(username, "newpass1")));
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() throws Exception {
        // The padded two-letter name fails nickname validation, and the unequal passwords mark
        // both password fields.
        TestApp.type(settings, R.id.settings_name, " ab ");
        TestApp.type(settings, R.id.settings_password1, "secret2");
        TestApp.type(settings, R.id.settings_password2, "secret3");
        shadowOf(settings).clickMenuItem(R.id.action_save);

        assertEquals(settings.getText(R.string.validation_nickname), error(R.id.settings_name));
        assertEquals(settings.getText(R.string.validation_password), error(R.id.settings_password1));
        assertEquals(settings.getText(R.string.validation_password), error(R.id.settings_password2));

        TestApp.type(settings, R.id.settings_name, "Alice");
        TestApp.type(settings, R.id.settings_password1, "");
        // An empty first password with a five-letter second one still marks both fields, while the
        // now valid name loses its error.
        TestApp.type(settings, R.id.settings_password2, "short");
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertNull(error(R.id.settings_name));
        assertEquals(settings.getText(R.string.validation_password), error(R.id.settings_password1));
        assertEquals(settings.getText(R.string.validation_password), error(R.id.settings_password2));

        // Gives background work a chance to run. Then the absence of a toast, and a name still
        // null on the server, show that neither save sent a request.
        TestApp.waitUntil("background work", () -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(((User) ServerManager.getInstance().doRequest(new GetMyUserRequest(UserManager.getInstance().getMyUserID()))).name);
    }

    private CharSequence error(int id) {
        return ((EditText) settings.findViewById(id)).getError();
    }

    /** A picture in external storage, as the gallery hands it back. */
    private static Uri galleryImage(int width, int height) throws Exception {
        // Each call writes the same file name, so it overwrites the previous picture with a
        // quality-100 PNG.
        File file = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
