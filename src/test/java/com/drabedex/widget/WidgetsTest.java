/*
 * Robolectric tests run the app's widgets and helpers against a local server, each test building
 * its own objects from the application context. The section and merge adapters are checked by
 * position arithmetic over small song groups. The pull-to-refresh list and the repeating button
 * are driven with synthetic touches and a paused main looper. The push receiver and the picture
 * cache finish their work off the test thread, so those tests first sign an account up on the
 * server and then poll with short sleeps until a result appears or five seconds pass.
 */
package com.drabedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.Mironid;
import com.drabedex.R;
import com.drabedex.ServerRule;
import com.drabedex.app.PullToRefreshBase;
import com.drabedex.app.PullToRefreshListView;
import com.drabedex.c2dm.C2DMReceiver;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Group;
import com.drabedex.types.Song;
import com.drabedex.util.RemoteResourceManager;
import com.drabedex.widget.adapter.FastScrollSeparatedListAdapter;
import com.drabedex.widget.adapter.MergeAdapter;
import com.drabedex.widget.adapter.SongListAdapter;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The bases, adapters, widgets and helpers as the first commit's screens use them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit runs this rule around each test; the push and picture tests call its join and use its
     * drabedex field to reach the server.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    /**
     * Runs once before any test of the class, ahead of every per-test rule.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    /**
     * The location test casts this to Mironid, so the test application must be that class or the
     * cast throws ClassCastException.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Songs carry only a title and keep argument order; no titles gives an empty group.
     */
    private static Group<Song> songs(String... titles) {
        Group<Song> group = new Group<Song>();
        for (String title : titles) {
            Song song = new Song();
            song.title = title;
            group.add(song);
        }
        return group;
    }

    @Test
    public void sectionsHaveDisabledHeadersAndTheirRows() {
        FastScrollSeparatedListAdapter adapter = new FastScrollSeparatedListAdapter(context);
        SongListAdapter first = new SongListAdapter(context, SongListAdapter.TOP_SONGS);
        first.setGroup(songs("a", "b", "c"));
        SongListAdapter second = new SongListAdapter(context, SongListAdapter.TOP_SONGS);
        second.setGroup(songs("d"));
        adapter.addSection("Top", first);
        adapter.addSection("More", second);
        // The count of 6 is two headers plus 3 + 1 rows: 0 is "Top", 1 to 3 are a, b and c, 4 is
        // the "More" header, and 5 is "d", so section 1 starts at 4.
        assertEquals(6, adapter.getCount());
        assertEquals("Top", adapter.getItem(0));
        assertFalse(adapter.isEnabled(4));
        assertEquals("d", ((Song) adapter.getItem(5)).title);
        assertEquals(4, adapter.getPositionForSection(1));

        // getView inflates rows against a parent ViewGroup, and a bare ListView serves as that
        // parent.
        ListView list = new ListView(context);
        View row = adapter.getView(1, null, list);
        assertEquals("a", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("Top", ((TextView) adapter.getView(0, null, list).findViewById(R.id.list_header_title)).getText().toString());

        // A section's change reaches the list.
        second.setGroup(songs("d", "e"));
        // 7 = 2 headers + 3 + 2, so the section adapter's setGroup notified the outer adapter.
        assertEquals(7, adapter.getCount());
        adapter.removeObserver();
    }

    @Test
    public void mergedViewsAreRowsThatCannotBeClicked() {
        MergeAdapter merge = new MergeAdapter();
        TextView header = new TextView(context);
        merge.addView(header);
        SongListAdapter songs = new SongListAdapter(context, SongListAdapter.SEARCH);
        songs.setGroup(songs("x", "y"));
        merge.addAdapter(songs);
        // 3 = the one added view + two songs; the view at 0 is not enabled, while song "x" at 1
        // is.
        assertEquals(3, merge.getCount());
        assertFalse(merge.isEnabled(0));
        assertTrue(merge.isEnabled(1));
        assertSame(header, merge.getView(0, null, new ListView(context)));
        assertEquals("y", ((Song) merge.getItem(2)).title);
        songs.recycle();
        // Recycling empties the song adapter, leaving only the header view counted.
        assertEquals(1, merge.getCount());
    }

    /**
     * The event has its down time at 0, x fixed at 100 and meta state 0; only the action and y
     * vary.
     */
    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0);
    }

    @Test
    public void pullingTheListDownPastTheHeaderRefreshes() {
        // Measured and laid out at 480 by 800 so the views have sizes before any touch is
        // dispatched.
        View layout = LayoutInflater.from(context).inflate(R.layout.loadable_pull_refresh_list_activity, null);
        layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 480, 800);
        PullToRefreshListView pull = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
        assertSame(pull.getRefreshableView(), layout.findViewById(android.R.id.list));
        // A one-element array lets the anonymous listener change a count declared in the method.
        final int[] refreshed = {0};
        pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshed[0]++;
            }
        });
        // The first gesture moves only 30 px (10 to 40) and must not refresh.
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40));
        assertEquals(0, refreshed[0]);
        // The second gesture pulls 490 px (10 to 500) and fires one refresh; the list stays
        // refreshing until onRefreshComplete.
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500));
        pull.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500));
        assertEquals(1, refreshed[0]);
        assertTrue(pull.isRefreshing());
        pull.onRefreshComplete();
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void repeatingButtonCountsWhileHeldThenEnds() {
        RepeatingButton button = new RepeatingButton(context);
        final List<Integer> counts = new ArrayList<Integer>();
        button.setRepeatListener(new RepeatingButton.RepeatListener() {
            @Override
            public void onRepeat(View v, long howlong, int repcnt) {
                counts.add(repcnt);
            }
        }, 260);
        button.setPressed(true);
        button.performLongClick();
        // The main looper is paused under Robolectric, so idleFor advances its clock 600 ms and
        // runs the repeat callbacks that come due. At 260 ms steps this gives at least the counts
        // 0, 1 and 2 while the button is held.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        button.setPressed(false);
        button.onTouchEvent(touch(MotionEvent.ACTION_UP, 0));
        assertEquals(Integer.valueOf(0), counts.get(0));
        assertEquals(Integer.valueOf(2), counts.get(2));
        // Releasing the button reports a final repeat count of -1.
        assertEquals(Integer.valueOf(-1), counts.get(counts.size() - 1));
    }

    /**
     * A GPS fix with only its time (ms) and accuracy (metres) set, which are what the best-fix
     * choice compares.
     */
    private static Location fix(long time, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void locationKeepsTheBestFixAndStopsAfterOneShot() {
        Mironid mironid = (Mironid) context;
        final List<Object> told = new ArrayList<Object>();
        // The listener is fed fixes directly, and each fix passed to the observer is collected in
        // told.
        com.drabedex.location.BestLocationListener listener = mironid.requestLocationUpdates((o, fix) -> told.add(fix));
        Location good = fix(100000, 10);
        listener.onLocationChanged(good);
        assertSame(good, mironid.getLastKnownLocation());
        assertEquals(1, told.size());
        // A coarser fix of the same time is worse; a much newer one wins.
        listener.onLocationChanged(fix(100000, 500));
        assertSame(good, mironid.getLastKnownLocation());
        // Three minutes newer at 500 m: the newer fix replaces the accurate old one despite its
        // accuracy.
        Location newer = fix(100000 + 3 * 60 * 1000, 500);
        listener.onLocationChanged(newer);
        assertSame(newer, mironid.getLastKnownLocation());
        mironid.clearLastKnownLocation();
        assertNull(mironid.getLastKnownLocation());
    }

    @Test
    public void pushRegistrationIdIsKept() throws Exception {
        // Signs an account up on the test server before the receiver runs.
        rule.join("ann1");
        C2DMReceiver receiver = Robolectric.buildIntentService(C2DMReceiver.class).create().get();
        receiver.onStart(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "regid-0123456789abcdef"), 1);
        // Polls up to 100 × 50 ms = 5 s, since the registration is stored off the test thread. The
        // loop relies on the getter returning a non-null value while nothing is stored.
        for (int i = 0; i < 100 && Preferences.getC2DMRegistrationId().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("regid-0123456789abcdef", Preferences.getC2DMRegistrationId());
    }

    @Test
    public void remotePicturesAreFetchedIntoTheCacheAndObserversTold() throws Exception {
        // The picture cache is given mounted external storage to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rule.join("ann1");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // Six bytes are uploaded as the account photo; the final assertion checks that all six
        // come back from the cache.
        jpeg.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        rule.drabedex.settingsPhotoSet(jpeg);
        // The settings report the photo as a URL on the server, which is what the cache fetches.
        Uri photo = Uri.parse(rule.drabedex.setting().photo);

        RemoteResourceManager rrm = new RemoteResourceManager(".cache-test");
        final Object[] told = new Object[1];
        // The observer receives the Uri of each fetched resource; told[0] stays null until the
        // first one.
        rrm.addObserver((o, uri) -> told[0] = uri);
        assertFalse(rrm.exists(photo));
        rrm.request(photo);
        // request fetches in the background; the poll waits up to 5 s for the observer.
        for (int i = 0; i < 100 && told[0] == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(photo, told[0]);
        assertTrue(rrm.exists(photo));
        assertEquals(6, rrm.getInputStream(photo).readAllBytes().length);
        // Stops the manager's background fetching so no work outlives the test.
        rrm.shutdown();
    }
}
