/*
 * Drives the app's activities under Robolectric against the local ApiServer that ServerRule
 * manages. Each test seeds data through the rule's Drabedex client. It then starts a screen from
 * an intent and acts on it through menu items, dialogs or views, polling with waitFor until
 * asynchronous work lands. The result is checked either on the screen's fields and views or by
 * reading it back from the server. The rule resets preferences and signs out before each test and
 * restarts the server on the same port after it, so tests do not share a session.
 */
package com.drabedex.activity;

import static com.drabedex.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.drabedex.Drabedex;
import com.drabedex.R;
import com.drabedex.ServerRule;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Song;
import com.drabedex.types.User;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

/** The screens the first commit starts, against the API server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Must run before Robolectric creates the application, because the application's start already
     * calls the server whose URL this sets.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    private Drabedex api() {
        return rule.drabedex;
    }

    /**
     * setClass mutates and returns the given intent, so an intent captured from another screen is
     * redirected to the screen class and then run through the full setup lifecycle.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * The activities take ActionBarSherlock menu items, so a Robolectric menu item carrying only
     * the id action_post is wrapped to fit.
     */
    private static com.actionbarsherlock.view.MenuItem post() {
        return new MenuItemWrapper(new RoboMenuItem(R.id.action_post));
    }

    /**
     * Records one play through the rule's client, so it must follow a join or login; callers use
     * the returned song's id and artist id.
     */
    private Song scrobbled() throws Exception {
        return api().scrobble("1700000000", "Lena Park", "Moons", "Paper Moon", "212", "0");
    }

    @Test
    public void songScreenLoadsTheSongAndPostsAboutIt() throws Exception {
        // join signs out first and then logs ann1 in, so the scrobble and every screen after it
        // act as that user.
        rule.join("ann1");
        Song song = scrobbled();
        SongActivity screen = start(SongActivity.class, new Intent()
                .putExtra("com.drabedex.SONG_ID", song.id).putExtra("com.drabedex.SONG_TITLE", "Paper Moon"));
        // Polls the screen's flag while idling the main looper, failing after about five seconds.
        waitFor(() -> screen.isAsyncComplete);
        assertEquals("Lena Park", screen.mSong.artist.name);

        screen.onOptionsItemSelected(post());
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would not return it again.
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals("song", post.getStringExtra("com.drabedex.MODE"));
        CommentWriteActivity composer = start(CommentWriteActivity.class, post);
        ((EditText) composer.findViewById(R.id.comment_edittext)).setText("what a song");
        // Lays the composer out at 320 by 470 so the next line can check that the edit box still
        // gets a positive height at that size.
        ServerRule.layout(composer.getWindow().getDecorView(), 320, 470);
        assertTrue(composer.findViewById(R.id.comment_edittext).getHeight() > 0);
        composer.onOptionsItemSelected(post());
        waitFor(composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        // Only one comment exists on this song, so the first entry of page 0 must be the one just
        // posted.
        assertEquals("what a song", api().songComment(song.id, 0).commentsList.get(0).comment);
    }

    @Test
    public void reportFromASongPageReachesTheServer() throws Exception {
        rule.join("ann1");
        Song song = scrobbled();
        SongActivity screen = start(SongActivity.class, new Intent()
                .putExtra("com.drabedex.SONG_ID", song.id).putExtra("com.drabedex.SONG_TITLE", "Paper Moon"));
        waitFor(() -> screen.isAsyncComplete);
        // Selects navigation item 1, and the wait for the SONG_INFO fragment to disappear confirms
        // the tab switch finished before the report item is used.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("SONG_INFO") == null);
        screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.report)));
        // Picks the first entry in the list of the dialog that the report item opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals("report", report.getStringExtra("com.drabedex.MODE"));
        CommentWriteActivity composer = start(CommentWriteActivity.class, report);
        ((EditText) composer.findViewById(R.id.comment_edittext)).setText("the second verse is missing");
        composer.onOptionsItemSelected(post());
        waitFor(composer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
    }

    @Test
    public void composerRepliesAndWritesOnUserPages() throws Exception {
        User ann = rule.join("ann1");
        Song song = scrobbled();
        // Posts to ann's own page so that feed(0) has a comment whose id the reply screen can
        // target.
        api().userCommentArtistAdd(ann.id, 0, "first", "0");
        Comment first = api().feed(0).commentsList.get(0);

        CommentWriteActivity reply = start(CommentWriteActivity.class, new Intent()
                .putExtra("com.drabedex.MODE", "reply").putExtra("com.drabedex.COMMENT_ID", first.id));
        ((EditText) reply.findViewById(R.id.comment_edittext)).setText("a reply");
        reply.onOptionsItemSelected(post());
        waitFor(reply::isFinishing);
        assertEquals("a reply", api().comment(first.id).replies.get(0).comment);

        CommentUserWriteActivity wall = start(CommentUserWriteActivity.class, new Intent()
                .putExtra("com.drabedex.MODE", "user").putExtra("com.drabedex.USER_ID", ann.id)
                .putExtra("com.drabedex.SONG_ID", song.id));
        ((EditText) wall.findViewById(R.id.comment_edittext)).setText("listen to this");
        wall.onOptionsItemSelected(post());
        waitFor(wall::isFinishing);
        Comment onPage = api().userComment(ann.id, 0).commentsList.get(0);
        assertEquals("listen to this", onPage.comment);
        // Because the intent carried SONG_ID, the page post is linked to that song with link type
        // S.
        assertEquals("S", onPage.meta_link_type);
        assertEquals(song.id, onPage.meta_link_id);

        // A song picked through the search screen stays a song, whatever words its title holds.
        Song named = api().scrobble("1700000100", "Lena Park", "Moons", "Portrait of an artist", "200", "0");
        CommentUserWriteActivity picked = start(CommentUserWriteActivity.class, new Intent()
                .putExtra("com.drabedex.MODE", "user").putExtra("com.drabedex.USER_ID", ann.id));
        picked.findViewById(R.id.song_select).performClick();
        ((com.drabedex.Mironid) picked.getApplication()).userCommentSearch =
                "song," + named.id + ",Portrait of an artist,Lena Park,null";
        // The pick is handed over through the application's userCommentSearch string set just
        // before; the result itself carries RESULT_OK and no data.
        shadowOf(picked).receiveResult(shadowOf(picked).getNextStartedActivity(), Activity.RESULT_OK, null);
        ((EditText) picked.findViewById(R.id.comment_edittext)).setText("this one");
        picked.onOptionsItemSelected(post());
        waitFor(picked::isFinishing);
        // Ann's page now holds two posts, and the test expects the newest one at index 0 of page
        // 0.
        Comment chosen = api().userComment(ann.id, 0).commentsList.get(0);
        assertEquals("S", chosen.meta_link_type);
        assertEquals(named.id, chosen.meta_link_id);
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly; unlike
     * Start.print, it also looks inside hidden views.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void userPageShowsTheProfileWithTopSongs() throws Exception {
        User ann = rule.join("ann1");
        scrobbled();
        api().concertLikeAdd(1);
        UserActivity page = start(UserActivity.class, new Intent()
                .putExtra("com.drabedex.USER_ID", ann.id).putExtra("com.drabedex.USER_NAME", "ann1"));
        // Passes once any text in the window equals the scrobbled song's title, which the page
        // shows among the user's songs.
        waitFor(() -> shows(page.getWindow().getDecorView(), "Paper Moon"));
    }

    @Test
    public void concertScreenPostsOnlyOnceTheConcertIsLoaded() throws Exception {
        rule.join("ann1");
        // Only create runs here, so the post item is tried before start, resume and the concert
        // load; the test expects it to neither finish the screen nor start anything.
        org.robolectric.android.controller.ActivityController<ConcertActivity> page = Robolectric.buildActivity(
                ConcertActivity.class, new Intent(RuntimeEnvironment.getApplication(), ConcertActivity.class)
                        .putExtra("com.drabedex.CONCERT_ID", 1L).putExtra("com.drabedex.CONCERT_NAME", "Live")).create();
        ConcertActivity screen = page.get();
        screen.onOptionsItemSelected(post());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Finishes the lifecycle so the concert loads; after isAsyncComplete the same item must
        // open the composer in concert mode.
        page.start().resume().visible();
        waitFor(() -> screen.isAsyncComplete);
        screen.onOptionsItemSelected(post());
        assertEquals("concert", shadowOf(screen).getNextStartedActivity().getStringExtra("com.drabedex.MODE"));
    }

    @Test
    public void joinScreenCreatesTheAccountAndGoesOnToAddFriends() throws Exception {
        JoinActivity join = start(JoinActivity.class, new Intent());
        ((EditText) join.findViewById(R.id.username_edittext)).setText("cat1");
        ((EditText) join.findViewById(R.id.password_edittext)).setText("secret1");
        ((EditText) join.findViewById(R.id.password_retype_edittext)).setText("secret1");
        ((EditText) join.findViewById(R.id.email_edittext)).setText("cat1@mail.example");
        join.onOptionsItemSelected(post());
        // Confirms the dialog the post item opens after the form passes its checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(AddFriendsActivity.class.getName(),
                shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.isLoggedIn());
        // The rule's client reports cat1 as the current user's name, which shows the account
        // really exists on the server.
        assertEquals("cat1", api().setting().username);
    }

    @Test
    public void joinScreenChecksTheUsernameBeforeAskingToConfirm() throws Exception {
        JoinActivity join = start(JoinActivity.class, new Intent());
        // With an empty form the post item opens no confirmation dialog at all.
        join.onOptionsItemSelected(post());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) join.findViewById(R.id.username_edittext)).setText("ab");
        // A two-letter name raises the username_error toast, and still no dialog appears, so the
        // name is checked before confirmation is asked.
        join.onOptionsItemSelected(post());
        assertEquals(join.getString(R.string.username_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void settingsOpenTheTwitterLinkPage() throws Exception {
        rule.join("ann1");
        PreferenceActivity settings = start(PreferenceActivity.class, new Intent());
        CheckBoxPreference twitter = (CheckBoxPreference) settings.findPreference("twitter");
        // The preference is polled until enabled before it is checked and clicked.
        waitFor(twitter::isEnabled);
        twitter.setChecked(true);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), twitter);
        // The intent the settings screen started is replayed into MashupViewActivity, which must
        // still be open after its setup.
        MashupViewActivity link = start(MashupViewActivity.class, shadowOf(settings).getNextStartedActivity());
        assertFalse(link.isFinishing());
    }

    @Test
    public void tappingABadgeOpensIt() throws Exception {
        User ann = rule.join("ann1");
        scrobbled();
        UserBadgeGridActivity grid = start(UserBadgeGridActivity.class, new Intent()
                .putExtra("com.drabedex.USER_ID", ann.id).putExtra("com.drabedex.USER_NAME", "ann1"));
        android.widget.GridView badges = (android.widget.GridView) grid.findViewById(R.id.gridview);
        waitFor(() -> badges.getAdapter() != null && badges.getAdapter().getCount() > 0);
        // Clicks position 0 with no row view and id 0, which is enough to make the grid start the
        // badge screen.
        badges.performItemClick(null, 0, 0);
        UserBadgeActivity badge = start(UserBadgeActivity.class, shadowOf(grid).getNextStartedActivity());
        assertTrue(shows(badge.getWindow().getDecorView(), "First Play"));
        assertTrue(((ImageView) badge.findViewById(R.id.badge_photo)).getDrawable() != null);
    }

    @Test
    public void artistScreenLoadsTheArtist() throws Exception {
        rule.join("ann1");
        Song song = scrobbled();
        ArtistActivity screen = start(ArtistActivity.class, new Intent()
                .putExtra("com.drabedex.ARTIST_ID", song.artist.id).putExtra("com.drabedex.ARTIST_NAME", "Lena Park"));
        waitFor(() -> screen.isArtistExist);
        // Ann's one scrobble makes the artist's play count 1.
        assertEquals(1, screen.mArtist.playCount);
        // No friend of ann's listens, and the row of all listeners still shows.
        waitFor(() -> {
            // The layout is redone inside each poll, so every check sees the view tree after a
            // fresh layout pass.
            ServerRule.layout(screen.getWindow().getDecorView(), 480, 800);
            return screen.findViewById(R.id.listener_count_text_desc) != null;
        });
        assertEquals("1", ((TextView) screen.findViewById(R.id.listener_count_text_desc)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.listener_count_layout).getVisibility());
    }

    @Test
    public void searchScreenShowsWhatTheServerFinds() throws Exception {
        rule.join("ann1");
        scrobbled();
        SearchActivity screen = start(SearchActivity.class, new Intent().putExtra("QUERY", "paper"));
        waitFor(() -> screen.mResult != null);
        assertEquals("MENU_SEARCH", screen.mMode);
        assertEquals("Paper Moon", screen.mResult.songs.get(0).title);
        // The song list is the fragment placed in realtabcontent; its adapter must end up with
        // exactly the one matching song.
        ListFragment songs = (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        waitFor(() -> songs.getListAdapter() != null && songs.getListAdapter().getCount() == 1);
    }

    @Test
    public void listScreensOfLikesAndNews() throws Exception {
        User ann = rule.join("ann1");
        api().userCommentArtistAdd(ann.id, 0, "like me", "0");
        Comment c = api().feed(0).commentsList.get(0);
        // Joining as bob signs ann out, so the like below comes from bob on ann's comment.
        rule.join("bob1");
        api().commentLike(c.id);
        ActivityController<UserLikeListActivity> likes = Robolectric.buildActivity(UserLikeListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserLikeListActivity.class).putExtra("com.drabedex.COMMENT_ID", c.id)).setup();
        ListView likers = (ListView) likes.get().findViewById(android.R.id.list);
        waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() > 0);
        // Turned, the screen rebuilds the list of the same comment's likers.
        ListView turned = (ListView) likes.recreate().get().findViewById(android.R.id.list);
        waitFor(() -> turned.getAdapter() != null && turned.getAdapter().getCount() > 0);

        // Switches back to ann so the news list is hers and contains bob's like.
        rule.loginAs("ann1");
        NewsListMoreActivity news = start(NewsListMoreActivity.class, new Intent());
        ListView rows = (ListView) news.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        assertEquals("bob1 likes your comment.", ((com.drabedex.types.News) rows.getAdapter().getItem(0)).content);
        // After the news list was opened, the server reports a badge count of 0.
        assertEquals(0, api().newsBadge().newsBadge);
    }

    @Test
    public void webViewShowsTheLink() {
        WebViewActivity web = start(WebViewActivity.class, new Intent()
                .putExtra(WebViewActivity.INTENT_EXTRA_URL, "http://songhub.example/m/terms"));
        android.view.ViewGroup content = (android.view.ViewGroup) web.findViewById(android.R.id.content);
        // The WebView is the first child of the content frame, and its shadow records the last URL
        // it was asked to load.
        assertEquals("http://songhub.example/m/terms",
                shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void deepLinksOpenTheirPages() throws Exception {
        rule.join("ann1");
        // A VIEW intent with an artist deep link for id 42 must make the activity start
        // ArtistActivity with that id as a long extra.
        Activity link = Robolectric.buildActivity(com.drabedex.app.CustomUrlSchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("drabedex://artist/42"))).setup().get();
        Intent next = shadowOf(link).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("com.drabedex.ARTIST_ID", 0));
    }
}
