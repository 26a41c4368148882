package com.drabedex;

import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import com.drabedex.api.HttpApi;
import com.drabedex.preferences.Preferences;
import com.drabedex.server.ApiServer;
import com.drabedex.types.User;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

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
}
