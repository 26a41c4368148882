/*
 * Robolectric tests that drive the app's social screens against a server that ServerRule starts
 * once for the class. Each test joins users and seeds plays, posts and settings through the rule's
 * API client, logs in from the welcome screen, then builds or opens screens and uses waitFor to
 * poll until their background loads land. Assertions read list adapters through rows, find
 * laid-out row views through row, and check the intents each screen starts. The layout, swipe and
 * longPress helpers stand in for a real window and finger, so the lists hold child views and get
 * touch events.
 */
package com.drabedex.activity;

import static com.drabedex.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.drabedex.Drabedex;
import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.ServerRule;
import com.drabedex.main.MainTabChartActivity;
import com.drabedex.types.Artist;
import com.drabedex.types.Comment;
import com.drabedex.types.Concert;
import com.drabedex.types.Shortcut;
import com.drabedex.types.Song;
import com.drabedex.types.User;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The friends list, the feeds, people, songs and charts, and the screens they lead to, used after logging in from the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test, so every test in the class talks to the same server; the
        // per-test rule is what the tests use to join and log in.
        ServerRule.start();
    }

    /**
     * Each call reads the rule's client afresh, so API calls act for whoever the rule last joined
     * or logged in as.
     */
    private Drabedex api() {
        return rule.drabedex;
    }

    private User ann, bob;
    private Song song;

    /** Ann with two friends: Bob, who played a song three hours ago, and Cat, who has played nothing. */
    private void friends() throws Exception {
        // Each join is followed by the calls that user makes, so the order of these lines decides
        // who scrobbles and who adds whom.
        ann = rule.join("ann1");
        bob = rule.join("bob1");
        // The play time is in epoch seconds, three hours before now: if now were 100,000 seconds,
        // the scrobble would be stamped 89,200.
        song = api().scrobble(Long.toString(System.currentTimeMillis() / 1000 - 3 * 3600), "Lena Park", "Moons",
                "Paper Moon", "212", "0");
        // Bob and then Cat each add Ann right after joining, and Ann adds both after loginAs, so
        // each friendship is made from both sides.
        api().userFriendAdd(ann.id);
        User cat = rule.join("cat1");
        api().userFriendAdd(ann.id);
        rule.loginAs("ann1");
        api().userFriendAdd(bob.id);
        api().userFriendAdd(cat.id);
    }

    /** Lays the screen out in its window, as a frame does, so that its lists hold their rows. */
    private static void layout(Activity screen) {
        // Runs pending main-thread work first, so adapters set by finished loads are in place
        // before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        // The decor view has zero size until something lays it out, so a 480 by 800 frame is used
        // then; once it has a size, that size is kept.
        ServerRule.layout(root, root.getWidth() > 0 ? root.getWidth() : 480, root.getHeight() > 0 ? root.getHeight() : 800);
    }

    /** The row of the list whose view of that id shows the text. */
    private static View row(Activity screen, ListView list, int id, String text) {
        // Lays out first because a ListView creates child rows only during layout; before that
        // getChildCount is zero.
        layout(screen);
        // Only rows on screen are searched, so a row scrolled out of the 800-pixel frame fails
        // here even if the adapter holds it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView && ((TextView) t).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test instead of returning null, so callers can chain findViewById on the
        // result.
        throw new AssertionError("no row shows " + text);
    }

    /** What the list holds: section titles, users by nickname, posts by text. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows off screen count too, and a null
        // adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Section titles and any other item type fall through to String.valueOf, which is how
            // headers such as "Today" appear among the names.
            rows.add(item instanceof User ? ((User) item).nickname : item instanceof Comment ? ((Comment) item).comment
                    : item instanceof Shortcut ? ((Shortcut) item).title : item instanceof Song ? ((Song) item).title
                    : String.valueOf(item));
        }
        return rows;
    }

    /** Opens the left menu's row on the main screen and gives the list of the fragment it shows. */
    private static ListView open(MainActivity main, int menuRow, String tag) throws Exception {
        ((ListView) main.findViewById(R.id.leftMenuList)).performItemClick(null, menuRow, menuRow);
        // getListView needs the fragment's view, so the wait covers both the fragment being added
        // under its tag and its view being created.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    private static ListView feed(MainActivity main) {
        // Unlike open, this does not wait: it relies on the feeds fragment being in place once
        // logInFromWelcome returns.
        return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("FEEDS")).getListView();
    }

    private static void tapRow(ListView list, String label) {
        // indexOf picks the first match, so with a name listed twice the upper row is tapped; a
        // missing label gives position -1.
        list.performItemClick(null, rows(list).indexOf(label), 0);
    }

    private static com.actionbarsherlock.view.MenuItem item(int id) {
        // Wraps a bare item with only an id into the ActionBarSherlock type, so
        // onOptionsItemSelected can be called without building a menu.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    @Test
    public void friendsListGroupsFriendsByWhenTheyPlayedAndShowsFavouritesFirst() throws Exception {
        // Cat has played nothing and is absent from the expected rows below; Dan is added with a
        // play at a fixed, older timestamp.
        friends();
        User dan = rule.join("dan1");
        api().scrobble("1700000000", "Static Bloom", "Neon", "Neon Fields", "263", "0");
        api().userFriendAdd(ann.id);
        rule.loginAs("ann1");
        api().userFriendAdd(dan.id);
        MainActivity main = rule.logInFromWelcome("ann1");
        ListView list = open(main, 5, "FRIENDS");
        // The four rows are two section titles and two users, so the count alone tells that the
        // load has finished.
        waitFor(() -> rows(list).size() == 4);
        assertEquals(Arrays.asList("Today", "bob1", "Earlier", "dan1"), rows(list));
        View bobRow = row(main, list, R.id.username, "bob1");
        assertEquals("Paper Moon", ((TextView) bobRow.findViewById(R.id.songTitle)).getText().toString());
        // A width above zero shows the title view was actually laid out inside the row, not just
        // filled with text.
        assertTrue(bobRow.findViewById(R.id.songTitle).getWidth() > 0);

        tapRow(list, "bob1");
        // The fifth dialog item marks Bob as a favourite, which adds a Favourites section with its
        // own copy of his row, giving six rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitFor(() -> rows(list).size() == 6);
        assertEquals(Arrays.asList("Favourites", "bob1", "Today", "bob1", "Earlier", "dan1"), rows(list));

        // Bob now appears twice, and tapRow taps the first entry, the one under Favourites; the
        // same dialog item then takes him out again.
        tapRow(list, "bob1");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        waitFor(() -> rows(list).size() == 4);
        assertEquals("Today", rows(list).get(0));
    }

    @Test
    public void friendRowLeadsToTheConversationAndTheShortcuts() throws Exception {
        friends();
        // Ann is logged in at this point, so this is her post on Bob's page with no song attached.
        api().userCommentSongAdd(bob.id, 0, "hi bob", "0");
        MainActivity main = rule.logInFromWelcome("ann1");
        ListView list = open(main, 5, "FRIENDS");
        waitFor(() -> rows(list).contains("bob1"));

        tapRow(list, "bob1");
        // The third dialog item starts the conversation screen; its intent is then used to build
        // that screen, which must list Ann's post.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent talk = shadowOf(main).getNextStartedActivity();
        Activity conversation = Robolectric.buildActivity(UserConversationListActivity.class, talk).setup().get();
        ListView posts = (ListView) conversation.findViewById(android.R.id.list);
        waitFor(() -> rows(posts).equals(Arrays.asList("hi bob")));

        tapRow(list, "bob1");
        // The first dialog item opens the user screen, checked only by the class of the started
        // activity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(UserTabActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        UserActivity page = profile(bob);
        RoboMenu menu = new RoboMenu(page);
        // The page's options menu is filled into a fake menu; its first item starts the composer
        // for the song Bob played, taken from the API result.
        page.onCreateOptionsMenu(new MenuWrapper(menu));
        ((RoboMenuItem) menu.getItem(0)).click();
        Intent post = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentUserWriteActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(song.id, post.getLongExtra("com.drabedex.SONG_ID", 0));
    }

    @Test
    public void plusOnAFeedRowOffersLikeAndReply() throws Exception {
        friends();
        rule.loginAs("bob1");
        // Bob posts about his song, and its id is read from the first entry of his feed so later
        // steps can check the like and the reply target.
        api().userCommentSongAdd(bob.id, song.id, "bob's news", "0");
        long id = api().feed(0).commentsList.get(0).id;
        // Ann is the target of this second post, and with "1" as the last argument its row is
        // asserted to show the private marker.
        api().userCommentSongAdd(ann.id, 0, "just for ann", "1");
        MainActivity main = rule.logInFromWelcome("ann1");
        ListView feed = feed(main);
        waitFor(() -> rows(feed).contains("bob's news"));
        View secret = row(main, feed, R.id.feed_comment, "just for ann");
        assertEquals(View.VISIBLE, secret.findViewById(R.id.private_button).getVisibility());
        assertEquals("ann1", ((TextView) secret.findViewById(R.id.feed_objname)).getText().toString());
        // A post about a song hides the generic object area and shows the song title in the
        // description instead.
        View post = row(main, feed, R.id.feed_comment, "bob's news");
        assertEquals(View.INVISIBLE, post.findViewById(R.id.private_button).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.object_layout).getVisibility());
        assertEquals(View.VISIBLE, post.findViewById(R.id.feed_desc).getVisibility());
        assertEquals("Paper Moon", ((TextView) post.findViewById(R.id.feed_desc1)).getText().toString());
        assertEquals(View.INVISIBLE, post.findViewById(R.id.button_layout).getVisibility());

        // The row is looked up again after each click because the list may rebuild its rows and
        // the old view may no longer be on screen.
        post.findViewById(R.id.plus_button).performClick();
        post = row(main, feed, R.id.feed_comment, "bob's news");
        assertEquals(View.VISIBLE, post.findViewById(R.id.button_layout).getVisibility());
        post.findViewById(R.id.like_button).performClick();
        // The like goes through the server, so the test polls the comment's like count rather than
        // the row.
        waitFor(() -> api().comment(id).likeCount == 1);

        post = row(main, feed, R.id.feed_comment, "bob's news");
        post.findViewById(R.id.plus_button).performClick();
        row(main, feed, R.id.feed_comment, "bob's news").findViewById(R.id.reply_button).performClick();
        Intent reply = shadowOf(main).getNextStartedActivity();
        // The reply starts the composer in reply mode with the original post's id, the one read
        // from Bob's feed.
        assertEquals("reply", reply.getStringExtra("com.drabedex.MODE"));
        assertEquals(id, reply.getLongExtra("com.drabedex.COMMENT_ID", 0));
    }

    /** A finger's sideways swipe over the list, starting on the view. */
    private static void swipe(ListView list, View on) {
        int[] at = new int[2], origin = new int[2];
        on.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Coordinates are relative to the list because the events go to the list: a view at window
        // x 50 in a list at x 0 starts the finger at x 60.
        float x = at[0] - origin[0] + 10, y = at[1] - origin[1] + on.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Four events 20 ms apart: down, two moves and up, each 100 pixels further right, so the
        // finger ends 300 pixels from its start.
        for (int step = 0; step <= 3; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, action, x + 100 * step, y, 0));
        }
    }

    /** A finger held on the middle of the view past the long-press time. */
    private static void longPress(ListView list, View on) {
        int[] at = new int[2], origin = new int[2];
        on.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The middle of the view is used so the touch lands on it and not on a neighbouring row.
        float x = at[0] - origin[0] + on.getWidth() / 2f, y = at[1] - origin[1] + on.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock past the long-press timeout lets the list's delayed
        // long-press check run while the finger is down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The up event is stamped with the advanced clock, so the press lasts longer than the
        // timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void swipeOverTheUsersOwnPostOffersItsDelete() throws Exception {
        User ann = rule.join("ann1");
        api().userCommentSongAdd(ann.id, 0, "my own post", "0");
        MainActivity main = rule.logInFromWelcome("ann1");
        ListView feed = feed(main);
        waitFor(() -> rows(feed).contains("my own post"));
        View post = row(main, feed, R.id.feed_comment, "my own post");
        swipe(feed, post.findViewById(R.id.feed_comment));
        View delete = row(main, feed, R.id.feed_comment, "my own post").findViewById(R.id.delete_button_new);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting asks for confirmation first; the positive button sends the delete, and the
        // server's feed is then polled until empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> api().feed(0).commentsList.isEmpty());

        api().userCommentSongAdd(ann.id, 0, "deleted in its thread", "0");
        // The feed is told to reload by broadcast, since nothing else here triggers a refresh
        // after the server changes.
        main.sendBroadcast(new Intent("com.drabedex.INTENT_FEED_UPDATE"));
        waitFor(() -> rows(feed).contains("deleted in its thread"));
        row(main, feed, R.id.feed_comment, "deleted in its thread").findViewById(R.id.feed_comment_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        CommentThreadActivity thread = Robolectric.buildActivity(CommentThreadActivity.class, open).setup().get();
        RoboMenu menu = new RoboMenu(thread);
        // The thread screen fills its menu only after loading, so the menu is cleared and rebuilt
        // on each poll until it holds exactly its one item.
        waitFor(() -> { menu.clear(); return thread.onCreateOptionsMenu(new MenuWrapper(menu)) && menu.size() == 1; });
        ((RoboMenuItem) menu.getItem(0)).click();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(thread::isFinishing);
        // The thread's result is handed back to the main screen by hand, as the system would on
        // return, and the main feed then drops the row.
        shadowOf(main).receiveResult(open, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
        waitFor(() -> !rows(feed).contains("deleted in its thread"));
    }

    @Test
    public void olderFeedScreenLikesAndDeletes() throws Exception {
        friends();
        rule.loginAs("bob1");
        api().userCommentSongAdd(bob.id, 0, "bob's news", "0");
        long id = api().feed(0).commentsList.get(0).id;
        rule.logInFromWelcome("ann1");
        api().userCommentSongAdd(bob.id, 0, "ann was here", "0");
        // The older feeds screen is built on its own rather than through the main screen's menu,
        // after Ann's login and her post on Bob's page.
        MainTabFeedsActivity screen = Robolectric.buildActivity(MainTabFeedsActivity.class).setup().get();
        ListView feed = screen.getListView();
        waitFor(() -> rows(feed).contains("bob's news"));
        row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.plus_button).performClick();
        row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.like_button).performClick();
        // The like count is shown in the row as text, so the test polls for "1" there.
        waitFor(() -> "1".equals(((TextView) row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.like_desc)).getText().toString()));
        row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.reply_button).performClick();
        Intent reply = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentWriteActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("reply", reply.getStringExtra("com.drabedex.MODE"));
        assertEquals(id, reply.getLongExtra("com.drabedex.COMMENT_ID", 0));
        // The reply is written straight through the API, then RESULT_OK with no data tells the
        // screen to reload, and the comment count shows "1".
        api().commentCommentAdd(id, "nice", 0);
        shadowOf(screen).receiveResult(reply, Activity.RESULT_OK, null);
        waitFor(() -> "1".equals(((TextView) row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.comment_desc)).getText().toString()));
        row(screen, feed, R.id.feed_comment, "bob's news").findViewById(R.id.feed_comment_layout).performClick();
        Intent thread = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentThreadActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(id, thread.getLongExtra("com.drabedex.COMMENT_ID", 0));

        waitFor(() -> rows(feed).contains("ann was here"));
        swipe(feed, row(screen, feed, R.id.feed_comment, "ann was here").findViewById(R.id.feed_comment));
        // On this screen the delete button removes the post without a confirmation being clicked,
        // and only Bob's post stays on the server.
        row(screen, feed, R.id.feed_comment, "ann was here").findViewById(R.id.delete_button_new).performClick();
        waitFor(() -> !rows(feed).contains("ann was here"));
        assertEquals(1, api().feed(0).commentsList.size());
    }

    private static List<ListView> lists(View view, List<ListView> found) {
        // ListView is checked before ViewGroup so the search does not descend into a list's own
        // rows.
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static String first(List<ListView> lists, Class<?> type) {
        for (ListView list : lists) {
            // Picks the first list whose first item has the given type, so the order of pages does
            // not matter.
            if (list.getAdapter() != null && type.isInstance(list.getAdapter().getItem(0))) {
                Object item = list.getAdapter().getItem(0);
                // The last branch casts to Concert, so the type passed must be Song, Artist or
                // Concert.
                return item instanceof Song ? ((Song) item).title
                        : item instanceof Artist ? ((Artist) item).name : ((Concert) item).name;
            }
        }
        // Null when no list shows an item of that type, which makes the assertEquals below fail
        // with a readable message.
        return null;
    }

    @Test
    public void whatsHotShowsTheChartsOfAllListenersAndSharesTheUsersOwn() throws Exception {
        friends();
        rule.loginAs("bob1");
        // Bob likes concert 1, so the concert chart has an entry; Dan then plays one song twice.
        api().concertLikeAdd(1);
        rule.join("dan1");
        for (int i = 0; i < 2; i++) {
            api().scrobble(Long.toString(1700000000L + i), "Static Bloom", "Neon", "Neon Fields", "263", "0");
        }
        rule.logInFromWelcome("ann1");
        MainTabChartActivity chart = Robolectric.buildActivity(MainTabChartActivity.class).setup().get();
        // The chart screen loads songs, artists and concerts separately, and each sets its own
        // flag when done.
        waitFor(() -> chart.songChartAsyncCheck && chart.artistChartAsyncCheck && chart.concertChartAsyncCheck);
        layout(chart);
        List<ListView> pages = lists(chart.findViewById(R.id.chart_pager), new ArrayList<>());
        assertTrue(pages.get(0).getHeight() > 0);
        // Dan's two plays beat Bob's one, so his song and its artist head the charts.
        assertEquals("Neon Fields", first(pages, Song.class));
        assertEquals("Static Bloom", first(pages, Artist.class));
        assertEquals(api().concert(1).name, first(pages, Concert.class));

        // Posting from the chart starts the composer in "chart" mode; the composer's own post
        // action then sends the text and finishes.
        chart.onOptionsItemSelected(item(R.id.action_post));
        Intent share = shadowOf(chart).getNextStartedActivity();
        assertEquals("chart", share.getStringExtra("com.drabedex.MODE"));
        CommentWriteActivity composer = Robolectric.buildActivity(CommentWriteActivity.class, share).setup().get();
        ((TextView) composer.findViewById(R.id.comment_edittext)).setText("my week");
        composer.onOptionsItemSelected(item(R.id.action_post));
        waitFor(composer::isFinishing);
        assertEquals("my week", api().feed(0).commentsList.get(0).comment);
    }

    @Test
    public void shortcutAddedOnASongPageIsListedAndOpensThePage() throws Exception {
        friends();
        rule.logInFromWelcome("ann1");
        SongActivity page = Robolectric.buildActivity(SongActivity.class, new Intent()
                .putExtra("com.drabedex.SONG_ID", song.id).putExtra("com.drabedex.SONG_TITLE", "Paper Moon")).setup().get();
        waitFor(() -> page.isAsyncComplete);
        // A shortcut is added to the song page and then to Bob's page, each from its options menu
        // once that page has loaded.
        page.onOptionsItemSelected(item(R.id.add_shortcut));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent()
                .putExtra("com.drabedex.USER_ID", bob.id).putExtra("com.drabedex.USER_NAME", "bob1")).setup().get();
        waitFor(() -> user.mUser != null);
        user.onOptionsItemSelected(item(R.id.add_shortcut));

        UserTabActivity shortcuts = Robolectric.buildActivity(UserTabActivity.class).setup().get();
        ListView list = shortcuts.getListView();
        // Shortcuts are grouped under section titles, songs before users, each section holding the
        // shortcuts added.
        assertEquals(Arrays.asList("Songs", "Paper Moon", "Users", "bob1"), rows(list));
        // Song shortcuts are found by the artist shown in their second line, user shortcuts by the
        // nickname with "@".
        row(shortcuts, list, R.id.text2, "Lena Park").findViewById(R.id.shortcutarea).performClick();
        Intent open = shadowOf(shortcuts).getNextStartedActivity();
        assertEquals(SongActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(song.id, open.getLongExtra("com.drabedex.SONG_ID", 0));
        row(shortcuts, list, R.id.text2, "@bob1").findViewById(R.id.shortcutarea).performClick();
        assertEquals(bob.id, shadowOf(shortcuts).getNextStartedActivity().getLongExtra("com.drabedex.USER_ID", 0));

        longPress(list, row(shortcuts, list, R.id.text2, "@bob1").findViewById(R.id.shortcutarea));
        // A long press must not open the page; it shows a popup whose item removes the shortcut.
        assertEquals(null, shadowOf(shortcuts).getNextStartedActivity());
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1); // below its title
        shadowOf(Looper.getMainLooper()).idle();
        // With Bob's shortcut gone, the Users section goes as well, not just its row.
        assertEquals(Arrays.asList("Songs", "Paper Moon"), rows(list));
    }

    @Test
    public void nearbyWithLocationSharingOffOpensTheSettings() throws Exception {
        rule.join("ann1");
        api().settingsShareLoc("0");
        MainActivity main = rule.logInFromWelcome("ann1");
        ListView list = open(main, 7, "USER_NEARBY");
        // With location sharing off, the list holds a single row that explains this and carries a
        // button.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        Button settings = (Button) row(main, list, R.id.emptyText,
                main.getString(R.string.sharelocdisabled)).findViewById(R.id.addfriend_button);
        settings.performClick();
        assertEquals(PreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The device's address book: one contact, Bob, by e-mail. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes the columns the caller asks for, and the single value added below
            // means the caller must ask for one column.
            MatrixCursor c = new MatrixCursor(projection);
            // Only the e-mail table returns a row; any other URI gets an empty cursor with the
            // requested columns.
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c.addRow(new Object[] {"bob1@mail.example"});
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started, so Robolectric can register it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void addingTheLastPersonFromTheAddressBookEmptiesTheList() throws Exception {
        User bob = rule.join("bob1");
        rule.join("ann1");
        // The fake provider is registered under the contacts authority, so the app's address-book
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        rule.logInFromWelcome("ann1");
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("MY_ADDRESS") != null);
        ListFragment address = (ListFragment) screen.getSupportFragmentManager().findFragmentByTag("MY_ADDRESS");
        // Bob's e-mail matches a joined user, so the address list shows exactly him.
        waitFor(() -> address.getListAdapter() != null && address.getListAdapter().getCount() == 1);
        row(screen, address.getListView(), R.id.username, "bob1").findViewById(R.id.add_button).performClick();
        // Adding the only listed person leaves the fragment with no adapter at all, not an empty
        // one.
        waitFor(() -> address.getListAdapter() == null);
        assertEquals("R", api().user(bob.id).relation);
    }

    private Song play(String artist, String title, int times) throws Exception {
        Song played = null;
        for (int i = 0; i < times; i++) {
            // Each play is stamped a minute ago plus i seconds, so three plays get three distinct
            // times; the last song is returned, or null for zero times.
            played = api().scrobble(Long.toString(System.currentTimeMillis() / 1000 - 60 + i), artist, "Album", title, "200", "0");
        }
        return played;
    }

    private static String text(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Null when the screen has no such view yet, which lets waitFor poll on it.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static UserActivity profile(User user) throws Exception {
        UserActivity page = Robolectric.buildActivity(UserActivity.class, new Intent()
                .putExtra("com.drabedex.USER_ID", user.id).putExtra("com.drabedex.USER_NAME", user.nickname)).setup().get();
        // The profile counts as loaded once the best-fan text exists; layout runs on each poll so
        // the views are measured.
        waitFor(() -> {
            layout(page);
            return page.findViewById(R.id.bestfan_text_desc) != null;
        });
        return page;
    }

    @Test
    public void nearbyListenersShowWhatEachPlayedLast() throws Exception {
        rule.join("bob1");
        play("Lena Park", "Paper Moon", 1);
        // Bob and then Cat report a position, Bob's nearer to the one later given to the app.
        api().nearby(37.51, 127.02, "");
        rule.join("cat1");
        api().nearby(37.53, 127.04, "");
        rule.join("ann1");
        MainActivity main = rule.logInFromWelcome("ann1");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        ((Mironid) main.getApplication()).requestLocationUpdates(true).onLocationChanged(here);
        ListView list = open(main, 7, "USER_NEARBY");
        waitFor(() -> rows(list).equals(Arrays.asList("bob1", "cat1")));
        assertEquals("Paper Moon", ((TextView) row(main, list, R.id.username, "bob1").findViewById(R.id.songTitle)).getText().toString());
        // Cat has played nothing, so her row's song text is empty.
        assertEquals("", ((TextView) row(main, list, R.id.username, "cat1").findViewById(R.id.songTitle)).getText().toString());

        // With no location yet, the concerts nearby wait for one and then show an empty list, not an error.
        ((Mironid) main.getApplication()).clearLastKnownLocation();
        int toasts = ShadowToast.shownToastCount();
        main.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CONCERT_NEARBY") != null
                && main.getSupportFragmentManager().findFragmentByTag("CONCERT_NEARBY").getView() != null);
        // Four seconds of looper time let the wait for a location run out; the real sleeps below
        // let background work post back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No new toast means the missing location did not surface as an error message.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(null, ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("CONCERT_NEARBY")).getListAdapter());
    }

    @Test
    public void profilesShowTheBestFanAndSharedTasteTilesThatOpenTheirLists() throws Exception {
        User ann = rule.join("ann1");
        // Ann plays the song three times and Bob once, and Bob also plays a second song that Ann
        // never played.
        play("Lena Park", "Paper Moon", 3);
        User bob = rule.join("bob1");
        play("Lena Park", "Paper Moon", 1);
        play("Static Bloom", "Neon Fields", 1);
        // Bob links an account, so his profile gets a working tile for it while Ann's own tile is
        // shown but disabled.
        api().settingsMashupFacebookSet("bob-token");
        rule.logInFromWelcome("ann1");

        UserActivity mine = profile(ann);
        assertEquals("2", text(mine, R.id.bestfan_text_desc));
        // On one's own profile the shared-taste tile is hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.friend_both_layout).getVisibility());
        assertTrue(mine.findViewById(R.id.facebook).isShown() && !mine.findViewById(R.id.facebook).isEnabled());

        UserActivity theirs = profile(bob);
        assertEquals("2", text(theirs, R.id.bestfan_text_desc));
        // Ann and Bob share one song by one artist; Bob's other play does not count.
        assertEquals("1 artist, 1 song", text(theirs, R.id.both_text_desc));
        assertTrue(theirs.findViewById(R.id.twitter).isShown() && !theirs.findViewById(R.id.twitter).isEnabled());
        theirs.findViewById(R.id.facebook).performClick();
        assertTrue(shadowOf(theirs).getNextStartedActivity().getDataString().startsWith("http://m.facebook.com/profile.php?id="));
        theirs.findViewById(R.id.friend_both_layout).performClick();
        assertEquals(UserSimilarityActivity.class.getName(), shadowOf(theirs).getNextStartedActivity().getComponent().getClassName());
        theirs.findViewById(R.id.bestfan_layout).performClick();
        assertEquals(UserBestFanActivity.class.getName(), shadowOf(theirs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void songPageShowsTheLyricsSetForTheSong() throws Exception {
        rule.join("ann1");
        Song played = play("Lena Park", "Paper Moon", 1);
        api().songLyricsSet(played.id, "paper moon over the sea");
        rule.logInFromWelcome("ann1");
        ActivityController<SongActivity> screen = Robolectric.buildActivity(SongActivity.class, new Intent()
                .putExtra("com.drabedex.SONG_ID", played.id).putExtra("com.drabedex.SONG_TITLE", "Paper Moon")).setup();
        SongActivity page = screen.get();
        waitFor(() -> {
            layout(page);
            return "paper moon over the sea".equals(text(page, R.id.lyric_desc));
        });
        assertEquals(View.VISIBLE, page.findViewById(R.id.lyric_layout).getVisibility());

        // Turned while the lyrics are open, the page rebuilds its fragments and still knows its song:
        // Back shows the song again, and its lyrics row opens the lyrics.
        page.findViewById(R.id.lyric_layout).performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("SONG_LYRIC") != null);
        // Recreating rebuilds the activity and its fragments, as on a turn of the screen, while
        // the lyrics fragment is on top.
        SongActivity turned = screen.recreate().get();
        // Back pops the lyrics, and the first fragment left in the manager is the rebuilt song
        // view, which must still load its song's lyrics.
        turned.onBackPressed();
        Fragment rebuilt = turned.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> {
            layout(turned);
            View lyrics = rebuilt.getView().findViewById(R.id.lyric_desc);
            return lyrics != null && "paper moon over the sea".equals(((TextView) lyrics).getText().toString());
        });
        rebuilt.getView().findViewById(R.id.lyric_layout).performClick();
        waitFor(() -> {
            layout(turned);
            return "paper moon over the sea".equals(text(turned, R.id.lyrics));
        });
    }

    @Test
    public void topSongsCountTheUsersOwnPlays() throws Exception {
        User ann = rule.join("ann1");
        play("Lena Park", "Paper Moon", 2);
        rule.join("bob1");
        // Bob plays the same song five times, but Ann's list shows only her own two plays.
        play("Lena Park", "Paper Moon", 5);
        rule.logInFromWelcome("ann1");
        UserActivity mine = profile(ann);
        mine.findViewById(R.id.topsong_layout).performClick();
        waitFor(() -> {
            layout(mine);
            ListFragment top = (ListFragment) mine.getSupportFragmentManager().findFragmentById(R.id.main_content);
            return top.getView() != null && rows(top.getListView()).contains("Paper Moon");
        });
        ListView list = ((ListFragment) mine.getSupportFragmentManager().findFragmentById(R.id.main_content)).getListView();
        assertEquals("2 plays", ((TextView) row(mine, list, R.id.text1, "Paper Moon").findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void friendsChartCreditsTheFriendWhoListened() throws Exception {
        friends();
        MainActivity main = rule.logInFromWelcome("ann1");
        // The seventh menu row opens the friends' song chart, which holds Bob's song.
        ListView chart = open(main, 6, "SONG_CHART");
        waitFor(() -> rows(chart).equals(Arrays.asList("Paper Moon")));
        assertEquals("bob1 has listened", ((TextView) row(main, chart, R.id.text1, "Paper Moon").findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void searchListsAMatchingFriendAmongTheUsers() throws Exception {
        friends();
        rule.logInFromWelcome("ann1");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("QUERY", "bob")).setup().get();
        // The search result loads first; navigation item 2 then shows the users tab, which must
        // list only Bob.
        waitFor(() -> search.mResult != null);
        search.getSupportActionBar().setSelectedNavigationItem(2);
        waitFor(() -> {
            ListFragment users = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            return users.getView() != null && rows(users.getListView()).equals(Arrays.asList("bob1"));
        });
    }
}
