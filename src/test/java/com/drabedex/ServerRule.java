package com.drabedex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;
import com.drabedex.api.HttpApi;
import com.drabedex.preferences.Preferences;
import com.drabedex.server.ApiServer;
import com.drabedex.types.User;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

/** Starts the API server's replacement on this machine and points HttpApi at it. */
public class ServerRule extends ExternalResource {

    public ApiServer server;
    public final Drabedex drabedex = new Drabedex("api.musicapp.example");

    @Override
    protected void before() throws Exception {
        server = new ApiServer(0, new File("stubs/server"));
        server.start();
        System.setProperty(HttpApi.API_SERVER_PROPERTY, server.url());
        Preferences.setupDefaults(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        signOut();
    }

    @Override
    protected void after() {
        System.clearProperty(HttpApi.API_SERVER_PROPERTY);
        server.stop();
    }

    /** Forgets the session, as the app's login screens do. */
    public void signOut() {
        Preferences.logout();
        CookieManager.getInstance().removeAllCookie();
    }

    /** Joins a new user, who is then logged in. */
    public User join(String username) throws Exception {
        signOut();
        return drabedex.join(username, "secret1", username + "@mail.example", "F", "1990-01-02", null, null,
                null, null, null, null, null);
    }

    public void loginAs(String username) throws Exception {
        signOut();
        drabedex.login(username, "secret1");
    }

    /** Runs the main looper until done holds, failing after five seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited in vain", done.call());
    }

    /** Logs the user in from the welcome screen, as the app starts, and opens the main screen it leads to. */
    public MainActivity logInFromWelcome(String username) throws Exception {
        signOut();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor(() -> welcome.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        welcome.findViewById(R.id.login_button).performClick();
        ((EditText) welcome.findViewById(R.id.username_edittext)).setText(username);
        EditText password = (EditText) welcome.findViewById(R.id.password_edittext);
        password.setText("secret1");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }
}
