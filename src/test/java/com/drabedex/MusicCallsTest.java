/*
 * Exercises the music calls of the Drabedex client against the rule's server: playinfo and
 * scrobble create songs and artists on demand, and the tests then read back counts, charts, best
 * fans, badges, friends' songs, concerts, search and the video feed. The play helper scrobbles one
 * song a given number of times as the user logged in at that moment, so whoever joined or logged
 * in last decides whose plays are counted. Several tests build small listening histories for two
 * or three users and check the rankings that follow from them.
 */
package com.drabedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabedex.error.DrabedexError;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Artist;
import com.drabedex.types.Badge;
import com.drabedex.types.Chart;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.SearchResult;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.youtube.YouTube;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/** Drabedex against the API server's replacement: songs, artists, plays, charts, concerts and search. */
@RunWith(RobolectricTestRunner.class)
public class MusicCallsTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    private Drabedex api() {
        return rule.drabedex;
    }

    /**
     * Timestamps start at 1700000000 seconds and rise by one per play, so no two plays of one call
     * share a time; the song from the last scrobble carries the updated counts.
     */
    private Song play(String artist, String title, int times) throws Exception {
        Song song = null;
        for (int i = 0; i < times; i++) {
            song = api().scrobble(Long.toString(1700000000L + i), artist, "Album", title, "200", "0");
        }
        return song;
    }

    @Test
    public void playinfoFindsOrCreatesTheSongAndSetsNowPlaying() throws Exception {
        User ann = rule.join("ann1");
        Song first = api().playinfo("Lena Park", null, "Paper Moon", "212", "1", null, null);
        // Matching ignores case: the lower-case call returns the same song, keeps the artist's
        // first spelling, and still reports the ontour value 1 although it passes null there.
        Song again = api().playinfo("lena park", null, "paper moon", "212", null, null, null);
        assertEquals(first.id, again.id);
        assertEquals("Lena Park", again.artist.name);
        assertEquals(1, again.ontour);
        // The call also sets the user's now-playing song, which shows on their profile.
        assertEquals("Paper Moon", api().user(ann.id).song.title);
        // The five-argument form looks a song up by its id and fails with id_not_exist for an
        // unknown id.
        assertEquals(first.id, api().playinfo(Long.toString(first.id), 1, null, null, null).id);
        try {
            api().playinfo("999999", 1, null, null, null);
            fail();
        } catch (DrabedexError e) {
            assertEquals("id_not_exist", e.getMessage());
        }
    }

    @Test
    public void scrobblesCountOnSongArtistAndProfile() throws Exception {
        User ann = rule.join("ann1");
        Song song = play("Static Bloom", "Neon Fields", 3);
        assertEquals(3, song.myPlayCount);
        // Three named scrobbles plus this one by id make 4 plays from a single listener, who is
        // therefore the top listener.
        api().scrobble("1700000100", Long.toString(song.id), "0");
        Song page = api().song(song.id);
        assertEquals(4, page.playCount);
        assertEquals(1, page.listenerCount);
        assertEquals(ann.id, page.toplistener.id);
        Artist artist = api().artist(song.artist.id);
        assertEquals(4, artist.playCount);
        assertEquals("Neon Fields", artist.topSong.title);
        assertEquals(1, artist.ontour_count);
        assertEquals(1, artist.past_count);
        User profile = api().user(ann.id);
        assertEquals("Neon Fields", profile.topSongs.get(0).title);
        // The scrobble time of 1700000100 seconds comes back as a date of 1700000100000
        // milliseconds.
        assertEquals(1700000100000L, api().userListenedSong(ann.id).get(0).date.getTime());
    }

    @Test
    public void songAndArtistCommentsLyricsAndAlbumart() throws Exception {
        rule.join("ann1");
        Song song = play("Lena Park", "Slow Train", 1);
        api().songCommentAdd(song.id, "lovely", "0");
        api().artistCommentAdd(song.artist.id, "great band", "0");
        assertEquals("lovely", api().songComment(song.id, 0).commentsList.get(0).comment);
        assertEquals("lovely", api().songCommentPlayer(song.id).comments.commentsList.get(0).comment);
        assertEquals("great band", api().artist(song.artist.id).comments.commentsList.get(0).comment);
        // The feed is newest first, so the song comment, posted before the artist comment, sits at
        // index 1 with meta_link_type S.
        assertEquals("S", api().feed(0).commentsList.get(1).meta_link_type);

        // There are no lyrics at first; after they are set, the next read returns the text.
        assertEquals(0, api().songLyrics(song.id).hasLyrics);
        api().songLyricsSet(song.id, "la la");
        assertEquals("la la", api().songLyrics(song.id).lyrics);

        ByteArrayOutputStream art = new ByteArrayOutputStream();
        art.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        api().setAlbumart(Long.toString(song.id), art);
        // After the upload, the song's photo address ends in the albumart path named by the song
        // id.
        assertTrue(api().song(song.id).photo.endsWith("/albumart/" + song.id + ".jpg"));
    }

    @Test
    public void chartsAndTopListenersRankByPlays() throws Exception {
        User ann = rule.join("ann1");
        // Plays: the first user plays the first song twice; the second user plays the second song
        // 4 times and the first song once. The second song leads the chart with score 4 and the
        // second user as its top listener.
        play("Lena Park", "Paper Moon", 2);
        User bob = rule.join("bob1");
        play("Static Bloom", "Neon Fields", 4);
        Song paper = play("Lena Park", "Paper Moon", 1);
        api().userFriendAdd(ann.id);
        rule.loginAs("ann1");
        api().userFriendAdd(bob.id);

        Chart chart = api().chart();
        assertEquals("Neon Fields", chart.songs.get(0).title);
        assertEquals(bob.id, chart.songs.get(0).toplistener.id);
        assertNull(chart.songs.get(1).toplistener);
        // Seen by the first user, the friends chart counts only the friend's plays, so the first
        // song there has one listener and score 1.
        Song friendsPaper = api().chartFriendSong().get(1);
        assertEquals(bob.id, friendsPaper.toplistener.id);
        assertEquals(1, friendsPaper.listenerCount);
        assertEquals("Static Bloom", chart.artists.get(0).name);
        assertEquals(4, chart.songs.get(0).score);
        assertEquals("Static Bloom", api().chartFriendArtist().get(0).name);
        assertEquals(1, api().chartFriendSong().get(1).score);
        // The first song's top listener is the first user (2 plays against 1), but among friends
        // only the second user remains, as the single entry.
        assertEquals(ann.id, api().songTopListener(paper.id).get(0).id);
        assertEquals(bob.id, api().songFriendTopListener(paper.id).get(0).id);
        assertEquals(1, api().songFriendTopListener(paper.id).size());
        assertEquals(ann.id, api().artistTopListener(paper.artist.id).get(0).id);
    }

    @Test
    public void bestFansSimilarityAndBadges() throws Exception {
        User ann = rule.join("ann1");
        // The first user plays the first song 10 times and the second song once; the second user
        // plays those songs 1 and 2 times plus a third song once. The second user, logged in last,
        // views the first user's best songs and artists.
        play("Lena Park", "Paper Moon", 10);
        play("Static Bloom", "Neon Fields", 1);
        User bob = rule.join("bob1");
        play("Lena Park", "Paper Moon", 1);
        play("Static Bloom", "Neon Fields", 2);
        play("The Quiet Rivers", "Harbour Lights", 1);

        User best = api().userBestFan(ann.id);
        assertTrue(best.bestfan);
        assertEquals("Paper Moon", best.bestSongs.get(0).title);
        assertEquals("Lena Park", best.bestArtists.get(0).name);
        Group<Song> sig = api().artistToplisterSigsong(best.bestArtists.get(0).id);
        assertEquals(ann.id, sig.get(0).toplistener.id);

        User similar = api().userSimilarity(ann.id);
        assertEquals(2, similar.sSongCount);
        assertEquals(66, similar.similarity);
        User seen = api().user(ann.id);
        // Viewed by the second user, the first user's profile shows 2 shared songs and 2 shared
        // artists; the second user's own profile shows 0 shared songs.
        assertEquals(2, seen.maniaCount);
        assertEquals(2, seen.sSongCount);
        assertEquals(2, seen.sArtistCount);
        User own = api().user(bob.id);
        assertEquals(4, own.maniaCount);
        assertEquals(0, own.sSongCount);

        Group<Badge> badges = api().badge(ann.id);
        assertEquals("First Play", badges.get(0).name);
        assertEquals("Ten Plays", badges.get(1).name);
        assertEquals("Best Fan", badges.get(2).name);
        assertEquals("Lena Park", badges.get(0).song.artist.name);
        assertEquals(2, api().badge(bob.id).size());
        // A comment on a badge shows first in the feed with subtype B.
        api().badgeCommentAdd(Long.toString(badges.get(0).id), "yay", "0");
        assertEquals("B", api().feed(0).commentsList.get(0).subtype);
    }

    @Test
    public void friendsListNamesEachFriendsLastSongAndLeavesOutThoseWhoPlayedNothing() throws Exception {
        User ann = rule.join("ann1");
        User bob = rule.join("bob1");
        // The second user, logged in after joining, plays twice and asks the first for friendship;
        // a third user who never plays also asks, and the first user adds both back.
        play("Lena Park", "Paper Moon", 2);
        api().userFriendAdd(ann.id);
        User cat = rule.join("cat1");
        api().userFriendAdd(ann.id);
        rule.loginAs("ann1");
        api().userFriendAdd(bob.id);
        api().userFriendAdd(cat.id);
        Group<User> friends = api().friend();
        assertEquals("Paper Moon", friends.get(0).song.title);
        // Only the friend who played is listed, with the second scrobble's timestamp, 1700000001
        // seconds, as 1700000001000 milliseconds; the friend list itself still holds both.
        assertEquals(1700000001000L, friends.get(0).date.getTime());
        assertEquals(1, friends.size());
        assertEquals(2, api().userFriend(ann.id).size());

        rule.loginAs("bob1");
        api().playinfo("Lena Park", null, "Slow Train", "198", "1", null, null);
        rule.loginAs("ann1");
        // A now-playing call made after the scrobbles replaces the last song shown for that
        // friend.
        assertEquals("Slow Train", api().friend().get(0).song.title);
    }

    @Test
    public void concertsWithLikesAndComments() throws Exception {
        User ann = rule.join("ann1");
        Song song = play("Lena Park", "Paper Moon", 1);
        // The test creates no concerts, so the listed concerts and the nearby results come from
        // concert data the server already holds.
        Group<Concert> list = api().concertList(song.artist.id);
        assertEquals(2, list.size());
        Concert first = list.get(0);
        assertEquals("Northern Lights Tour", first.name);
        // Liking and commenting show on the concert page as liked 1 and like_count 1; deleting the
        // like brings like_count back to 0.
        api().concertLikeAdd(first.id);
        api().concertCommentAdd(first.id, "see you there", "0");
        Concert page = api().concert(first.id);
        assertEquals(1, page.liked);
        assertEquals(1, page.like_count);
        assertEquals("see you there", page.comments.commentsList.get(0).comment);
        assertEquals(ann.id, api().concertLikeList(first.id).get(0).id);
        assertEquals(first.id, api().userConcertLikes(ann.id).get(0).id);
        api().concertLikeDel(first.id);
        assertEquals(0, api().concert(first.id).like_count);

        Group<Concert> near = api().concertNearby(35.18, 129.07);
        assertEquals("Summer Sound Festival", near.get(0).name);
        assertEquals(2, near.size());
    }

    @Test
    public void searchFindsEachKind() throws Exception {
        User ann = rule.join("lena1");
        rule.join("bob1");
        play("Lena Park", "Paper Moon", 1);
        api().userFriendAdd(ann.id);
        rule.loginAs("lena1");
        // This relies on the user who joined right after the logged-in one having an id exactly
        // one higher, which makes the two users friends.
        api().userFriendAdd(Preferences.getUserId() + 1);
        rule.join("lenafan");

        // Searched as the user who joined last, who has no friends, so userFriends is empty while
        // the matching user still appears.
        SearchResult all = api().search("lena");
        assertEquals("Lena Park", all.artists.get(0).name);
        assertEquals("lena1", all.users.get(0).username);
        assertTrue(all.userFriends.isEmpty());
        rule.loginAs("bob1");
        // The search ignores case; the friend appears both among the friends and first among the
        // users.
        SearchResult asBob = api().search("LENA");
        assertEquals("lena1", asBob.userFriends.get(0).username);
        assertEquals("lena1", asBob.users.get(0).username);
        assertEquals("lenafan", asBob.users.get(1).username);
        // Passes when either of the two searches finds a concert.
        assertFalse(asBob.concerts.isEmpty() && api().search("harbour").concerts.isEmpty());

        SearchResult songs = api().searchSongArtist("paper");
        assertEquals("Paper Moon", songs.songs.get(0).title);
        // searchSongArtist leaves users null, not empty.
        assertNull(songs.users);
    }

    @Test
    public void videoFeedOfAnArtistIsReadByYouTube() throws Exception {
        rule.join("ann1");
        Song song = play("Lena Park", "Paper Moon", 1);
        // The song's youtube field goes straight to YouTube.retrieveVideos, which reads that feed
        // into two videos, the first 212 long.
        Group<com.drabedex.types.YouTubeVideo> videos = YouTube.retrieveVideos(api().song(song.id).youtube);
        assertEquals(2, videos.size());
        assertEquals(212, videos.get(0).duration);
        assertTrue(videos.get(0).url.endsWith("/lp1"));
    }
}
