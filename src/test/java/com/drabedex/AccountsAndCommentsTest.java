/*
 * Runs the Drabedex client's account and social calls against the server that ServerRule starts
 * once per class, working through the rule's client with users that each test joins. The rule's
 * join, loginAs and signOut helpers change which account the client acts as, so the order of those
 * calls in a test decides whose view each assertion checks. Failures arrive as DrabedexError,
 * whose message is the server's error code.
 */
package com.drabedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.drabedex.error.DrabedexError;
import com.drabedex.preferences.Preferences;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.types.Group;
import com.drabedex.types.News;
import com.drabedex.types.Notice;
import com.drabedex.types.Setting;
import com.drabedex.types.User;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Drabedex against the API server's replacement: accounts, friends, comments, news and the notice. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndCommentsTest {

    /**
     * Gives each test its client as rule.drabedex, along with the join, loginAs and signOut
     * helpers.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    private Drabedex api() {
        return rule.drabedex;
    }

    @Test
    public void joinLogsInAndLoginChecksThePassword() throws Exception {
        // Joining also logs in: the stored user id already matches, and the settings call succeeds
        // without a separate login, reporting an email built from the username.
        User ann = rule.join("ann1");
        assertTrue(ann.id > 0);
        assertEquals(ann.id, Preferences.getUserId());
        assertEquals("ann1@mail.example", api().setting().email);

        // After signing out, each failed login gives its own error code and leaves the client
        // logged out.
        rule.signOut();
        try {
            api().login("ann1", "wrong-password");
            fail();
        } catch (DrabedexError e) {
            assertEquals("password_invalid", e.getMessage());
        }
        assertFalse(Preferences.isLoggedIn());
        try {
            api().login("nobody", "secret1");
            fail();
        } catch (DrabedexError e) {
            assertEquals("username_not_exist", e.getMessage());
        }
        // The right password returns the account's settings, whose id is the joined user's id.
        Setting s = api().login("ann1", "secret1");
        assertEquals(ann.id, s.id);
    }

    @Test
    public void joinRejectsTakenAndInvalidAccounts() throws Exception {
        rule.join("ann1");
        try {
            rule.join("ann1");
            fail();
        } catch (DrabedexError e) {
            assertEquals("username_exist", e.getMessage());
        }
        try {
            // A name with a character the server refuses fails with username_invalid, a different
            // code from the duplicate case above.
            rule.join("a!");
            fail();
        } catch (DrabedexError e) {
            assertEquals("username_invalid", e.getMessage());
        }
    }

    @Test
    public void sessionIsTheCookieAndALostOneLogsInAgain() throws Exception {
        User ann = rule.join("ann1");
        CookieManager.getInstance().removeAllCookie();
        // Preferences still say logged in: the call fails, logs in again and is retried.
        assertEquals(ann.id, api().user(ann.id).id);
        // Afterwards a cookie for the server's address exists again, from the login that was
        // repeated.
        assertNotNull(CookieManager.getInstance().getCookie(ServerRule.server.url()));
    }

    @Test
    public void uploadedPhotoIsServedBack() throws Exception {
        rule.join("ann1");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9};
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        photo.write(jpeg);
        // The photo is read back from the address in the settings and must match the uploaded
        // bytes exactly.
        api().settingsPhotoSet(photo);
        String url = api().setting().photo;
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
    }

    @Test
    public void friendRequestIsPendingUntilAddedBack() throws Exception {
        User ann = rule.join("ann1");
        User bob = rule.join("bob1");
        // The user who joined last is the one logged in, so the second user sends the request:
        // relation R on the target's profile, and still no friends for the sender.
        api().userFriendAdd(ann.id);
        assertEquals("R", api().user(ann.id).relation);
        assertTrue(api().userFriend(bob.id).isEmpty());

        // On the receiving side the request is listed, the relation reads Q and the newest news
        // item has type F; adding back makes the relation F and empties the request list.
        rule.loginAs("ann1");
        Group<User> requests = api().userRequested();
        assertEquals(bob.id, requests.get(0).id);
        assertEquals("Q", api().user(bob.id).relation);
        assertEquals("F", api().news().get(0).content_type);
        api().userFriendAdd(bob.id);
        assertEquals(bob.id, api().userFriend(ann.id).get(0).id);
        assertEquals("F", api().user(bob.id).relation);
        assertTrue(api().userRequested().isEmpty());

        // Removing the friend also empties the other user's friend list, and a request to oneself
        // fails with id_me.
        api().userFriendDel(bob.id);
        assertTrue(api().userFriend(bob.id).isEmpty());
        try {
            api().userFriendAdd(ann.id);
            fail();
        } catch (DrabedexError e) {
            assertEquals("id_me", e.getMessage());
        }
    }

    /**
     * Leaves user a logged in and friends with b: b, logged in after joining last, sends the
     * request, and a adds back.
     */
    private void makeFriends(String a, String b) throws Exception {
        User userA = rule.join(a);
        User userB = rule.join(b);
        api().userFriendAdd(userA.id);
        rule.loginAs(a);
        api().userFriendAdd(userB.id);
    }

    @Test
    public void feedCommentsRepliesLikesAndDeletes() throws Exception {
        makeFriends("ann1", "bob1");
        // After makeFriends the first user is logged in, so the stored id is theirs.
        User ann = api().user(Preferences.getUserId());
        rule.loginAs("bob1");
        // A comment posted by the second user for the first user's id shows at the top of the
        // poster's feed, with object_id equal to that id.
        api().userCommentArtistAdd(ann.id, 0, "hello ann", "0");
        Comments feed = api().feed(0);
        Comment c = feed.commentsList.get(0);
        assertEquals("hello ann", c.comment);
        assertEquals(ann.id, c.object_id);

        rule.loginAs("ann1");
        assertEquals("hello ann", api().feed(0).commentsList.get(0).comment);
        // A reply and a like by the owner show in the comment's detail; unliking brings the like
        // count back to 0.
        api().commentCommentAdd(c.id, "hi bob", 0);
        api().commentLike(c.id);
        Comment full = api().comment(c.id);
        assertEquals("hi bob", full.replies.get(0).comment);
        assertEquals(1, full.replyCount);
        assertTrue(full.me_liked);
        assertEquals(ann.id, api().userLikeList(c.id).get(0).id);
        api().commentUnlike(c.id);
        assertEquals(0, api().comment(c.id).likeCount);

        rule.loginAs("bob1");
        // Back as the poster, the news lists the like (L) before the reply (R), the like having
        // been made after the reply, and the news badge reads 0 once the news has been fetched.
        Group<News> news = api().news();
        assertEquals("L", news.get(0).content_type);
        assertEquals("R", news.get(1).content_type);
        assertEquals(0, api().newsBadge().newsBadge);
        api().commentDel(c.id);
        assertTrue(api().feed(0).commentsList.isEmpty());
    }

    @Test
    public void privateCommentIsHiddenFromOthers() throws Exception {
        makeFriends("ann1", "bob1");
        long ann = Preferences.getUserId();
        rule.loginAs("bob1");
        // Posted with "1" as the last argument where the other tests pass "0"; a third user then
        // gets an empty list of the owner's comments, while the owner sees the comment both there
        // and in the conversation list.
        api().userCommentSongAdd(ann, 0, "just for you", "1");
        rule.join("cat1");
        assertTrue(api().userComment(ann, 0).commentsList.isEmpty());
        rule.loginAs("ann1");
        assertEquals("just for you", api().userComment(ann, 0).commentsList.get(0).comment);
        assertEquals("just for you", api().usersConversation(0).commentsList.get(0).comment);
    }

    @Test
    public void feedIsPagedByTheLastCommentId() throws Exception {
        User ann = rule.join("ann1");
        // Example of paging: 25 comments give a first page with the 20 newest, "note 24" first and
        // hasnext set; asking after the id of the 20th returns the remaining 5 with hasnext false.
        for (int i = 0; i < 25; i++) {
            api().userCommentArtistAdd(ann.id, 0, "note " + i, "0");
        }
        Comments first = api().feed(0);
        assertEquals(20, first.commentsList.size());
        assertTrue(first.hasnext);
        assertEquals("note 24", first.commentsList.get(0).comment);
        Comments second = api().feed(first.commentsList.get(19).id);
        assertEquals(5, second.commentsList.size());
        assertFalse(second.hasnext);
    }

    @Test
    public void nearbyListsOthersByDistance() throws Exception {
        rule.join("ann1");
        // Each user calls nearby with a position before the third one looks; from 37.58 the user
        // at 37.60 is 0.02 away and the one at 37.50 is 0.08, hence that order.
        api().nearby(37.50, 127.00, "");
        rule.join("bob1");
        api().nearby(37.60, 127.00, "");
        rule.join("cat1");
        Group<User> near = api().nearby(37.58, 127.00, "");
        assertEquals("bob1", near.get(0).username);
        assertEquals("ann1", near.get(1).username);
        assertTrue(api().nearby(37.58, 127.00, "M").isEmpty());
    }

    @Test
    public void noticeComesFromTheNoticeFile() throws Exception {
        // The expected values come from the notice file that the server reads, so changing that
        // file changes these assertions.
        Notice notice = api().notice();
        assertEquals("1.7.3", notice.latestVer);
        assertEquals(0, notice.maintenanceOn);
        assertEquals(1, notice.messages.get(0).id);
    }
}
