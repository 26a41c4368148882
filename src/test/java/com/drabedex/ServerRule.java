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
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

/**
 * The API server's replacement on this machine, with HttpApi pointed at it. The application's start
 * already calls the server, so a test class starts it from @BeforeClass, which Robolectric runs before
 * it creates the application; after each test the rule leaves a fresh server on the same port.
 */
public class ServerRule extends ExternalResource {

    private static final File DATA = new File("stubs/server");

    public static ApiServer server;
    public final Drabedex drabedex = new Drabedex("api.musicapp.example");

    public static void start() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new ApiServer(0, DATA);
        server.start();
        System.setProperty(HttpApi.API_SERVER_PROPERTY, server.url());
    }

    @Override
    protected void before() {
        Preferences.setupDefaults(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        signOut();
    }

    @Override
    protected void after() {
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        try {
            server = new ApiServer(port, DATA);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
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

    /** Measures and lays the view out at that size, as a frame does. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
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
