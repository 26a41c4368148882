/*
 * Drives the real activities under Robolectric against the rule's server. launch builds the
 * welcome activity from the package's launch intent and waits until its login button is visible.
 * logIn fills in the form and waits until either an activity is started or a toast appears. The
 * tests check the welcome buttons, that the right password leads to the main screen, and that a
 * wrong one shows the password error toast.
 */
package com.drabedex;

import static com.drabedex.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.drabedex.activity.MainActivity;
import com.drabedex.activity.WelcomeActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app as it starts: the welcome screen, and logging in from it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    private Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent from the package manager is used, so that the following assertion also
        // checks that the manifest's launcher entry is the welcome activity.
        final Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        // Polls with waitFor instead of asserting at once, so later clicks find the login button
        // visible.
        waitFor(() -> activity.findViewById(R.id.login_button).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void startsToTheWelcomeScreenWithJoinAndLogin() throws Exception {
        Activity welcome = launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.join_button).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_button).getVisibility());
    }

    private Intent logIn(Activity welcome, String password) throws Exception {
        // The login button is clicked before the fields are filled, and the form is then sent
        // through the password field's done action, not through a button.
        welcome.findViewById(R.id.login_button).performClick();
        ((EditText) welcome.findViewById(R.id.username_edittext)).setText("ann1");
        EditText pass = (EditText) welcome.findViewById(R.id.password_edittext);
        pass.setText(password);
        pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Either outcome ends the wait; when only a toast appeared, getNextStartedActivity returns
        // null.
        waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void joinedUserLogsInAndReachesTheMainScreen() throws Exception {
        rule.join("ann1");
        // The account is joined and then signed out, so that the login has to go through the form.
        rule.signOut();
        Intent next = logIn(launch(), "secret1");
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is fed into MainActivity to check that its main content view is
        // built.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.main_content));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        rule.join("ann1");
        rule.signOut();
        logIn(launch(), "wrong-pass");
        // The server's rejection appears as the app's own password_error string, not as the raw
        // error code.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.password_error),
                ShadowToast.getTextOfLatestToast());
    }
}
