/*
 * Passes raw reply strings to JSONUtils.consume with a parser and checks either the objects built
 * or the exception thrown. The replies cover an error key, empty objects, malformed text, a data
 * array or grouped object read by GroupParser, nested objects, a reply whose first value is an
 * integer, and typed replies such as settings, comments, concerts, search results and notices.
 * USER and SONG are reused as embedded fragments so nested parsing is checked inside other
 * replies.
 */
package com.drabedex.parsers.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabedex.error.DrabedexError;
import com.drabedex.error.DrabedexException;
import com.drabedex.types.Comment;
import com.drabedex.types.Comments;
import com.drabedex.types.Concert;
import com.drabedex.types.Group;
import com.drabedex.types.Notice;
import com.drabedex.types.SearchResult;
import com.drabedex.types.Setting;
import com.drabedex.types.Song;
import com.drabedex.types.User;
import com.drabedex.util.JSONUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Replies of the API as they go through JSONUtils.consume and the parsers. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

    /**
     * The photo value is the string "null", which the array test expects to parse as no photo.
     */
    private static final String USER = "{\"id\":1,\"username\":\"u1\",\"nickname\":\"U1\",\"photo\":\"null\"}";
    /**
     * date_scrobbled counts seconds; the parsed date is 1370000000 × 1000 = 1370000000000 ms.
     */
    private static final String SONG = "{\"id\":100,\"title\":\"T\",\"length\":200,\"date_scrobbled\":1370000000,"
            + "\"artist\":{\"id\":10,\"name\":\"A\"},\"toplistener\":" + USER + "}";

    @Test
    public void errorReplyThrowsItsCode() throws Exception {
        try {
            // A reply with an error key throws DrabedexError with the error's code as its message.
            JSONUtils.consume(new UserParser(), "{\"error\":\"username_exist\"}");
            fail();
        } catch (DrabedexError e) {
            assertEquals("username_exist", e.getMessage());
        }
    }

    @Test
    public void emptyReplyIsNullOnlyWhenExactlyEmpty() throws Exception {
        // Exactly "{}" gives null with a parser, and with a null parser even "{ }" gives null.
        // With a parser, "{ }" with a space is rejected just like text that is not JSON.
        assertNull(JSONUtils.consume(new UserParser(), "{}"));
        assertNull(JSONUtils.consume(null, "{ }"));
        try {
            JSONUtils.consume(new UserParser(), "{ }");
            fail();
        } catch (DrabedexException expected) {
        }
        try {
            JSONUtils.consume(new UserParser(), "not json");
            fail();
        } catch (DrabedexException expected) {
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void arrayReplyGoesThroughGroupParserOnly() throws Exception {
        Group<User> users = (Group<User>) JSONUtils.consume(new GroupParser(new UserParser()),
                "{\"data\":[" + USER + ",{\"id\":2,\"gender\":\"F\"}]}");
        assertEquals(2, users.size());
        assertEquals("U1", users.get(0).nickname);
        assertNull(users.get(0).photo);
        assertEquals(2, users.get(1).id);
        try {
            // A data array handed to a plain object parser is rejected.
            JSONUtils.consume(new UserParser(), "{\"data\":[" + USER + "]}");
            fail();
        } catch (DrabedexException expected) {
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void groupObjectJoinsItsArraysAndKeepsType() throws Exception {
        // An object under data has its arrays joined into one group, so a and b give two songs,
        // and its type string is kept.
        Group<Song> songs = (Group<Song>) JSONUtils.consume(new GroupParser(new SongParser()),
                "{\"data\":{\"type\":\"chart\",\"a\":[" + SONG + "],\"b\":[" + SONG + "]}}");
        assertEquals("chart", songs.getType());
        assertEquals(2, songs.size());
        try {
            // A key holding a number instead of an array fails the whole group.
            JSONUtils.consume(new GroupParser(new SongParser()), "{\"data\":{\"a\":1}}");
            fail();
        } catch (DrabedexException expected) {
        }
    }

    @Test
    public void objectReplyParsesNestedObjects() throws Exception {
        Song song = (Song) JSONUtils.consume(new SongParser(), "{\"data\":" + SONG + "}");
        assertEquals("T", song.title);
        assertEquals("A", song.artist.name);
        assertEquals("u1", song.toplistener.username);
        // The object_desc and content_type of a comment are read independently of each other.
        assertEquals(1370000000000L, song.date.getTime());
        // A wall post names its page's owner in object_desc, beside its own content type.
        Comment post = (Comment) JSONUtils.consume(new CommentParser(),
                "{\"data\":{\"id\":5,\"object_desc\":\"U1\",\"content_type\":\"T\"}}");
        assertEquals("U1", post.object_desc);
        assertEquals("T", post.content_type);
    }

    @Test
    public void integerFirstValueParsesTheWholeReply() throws Exception {
        // A reply whose first value is an integer goes whole to the parser, so both top-level keys
        // are read without a data wrapper.
        Setting badge = (Setting) JSONUtils.consume(new NewsBadgeParser(), "{\"badge\":3,\"notice\":5}");
        assertEquals(3, badge.newsBadge);
        assertEquals(5, badge.notice_id);
    }

    @Test
    public void loginSettingCarriesMashups() throws Exception {
        // share_loc 1 and share_sns 0 become true and false, and the mashup entries become a list.
        Setting s = (Setting) JSONUtils.consume(new SettingParser(), "{\"data\":{\"id\":7,\"nickname\":\"N\","
                + "\"share_loc\":1,\"share_sns\":0,\"mashup\":[{\"site\":\"F\",\"site_userid\":9}]}}");
        assertEquals(7, s.id);
        assertTrue(s.share_loc);
        assertFalse(s.shareSNS);
        assertEquals("F", s.mashUp.get(0).site);
    }

    @Test
    public void commentsPageWithRepliesAndPreview() throws Exception {
        // like 1 sets me_liked, preview becomes its own object, and replies are parsed as nested
        // comments.
        Comments c = (Comments) JSONUtils.consume(new CommentsParser(), "{\"data\":{\"hasnext\":1,\"comments\":[{"
                + "\"id\":5,\"comment\":\"hi\",\"submit_date\":1370000000,\"like\":1,\"like_count\":2,\"user\":" + USER
                + ",\"preview\":{\"preview_a\":\"p\"},\"replies\":[{\"id\":6,\"comment\":\"re\",\"user\":" + USER + "}]}]}}");
        assertTrue(c.hasnext);
        Comment first = c.commentsList.get(0);
        assertEquals("hi", first.comment);
        assertTrue(first.me_liked);
        assertEquals("p", first.preview.preview_a);
        assertEquals("re", first.replies.get(0).comment);
    }

    @Test
    public void concertAndSearchReplies() throws Exception {
        // The venue coordinates and the artists list are parsed alongside the concert's name.
        Concert concert = (Concert) JSONUtils.consume(new ConcertParser(), "{\"data\":{\"id\":7,\"name\":\"C\","
                + "\"vname\":\"V\",\"date\":1370000000,\"venue_lat\":37.5,\"venue_lng\":127.0,"
                + "\"artists\":[{\"id\":10,\"name\":\"A\"}]}}");
        assertEquals("C", concert.name);
        assertEquals("A", concert.artists.get(0).name);

        // An empty users array gives an empty list, but the absent artists key leaves that field
        // null.
        SearchResult r = (SearchResult) JSONUtils.consume(new SearchResultParser(),
                "{\"data\":{\"songs\":[" + SONG + "],\"friends\":[" + USER + "],\"users\":[]}}");
        assertEquals(1, r.songs.size());
        assertEquals(1, r.userFriends.size());
        assertEquals(0, r.users.size());
        assertNull(r.artists);
    }

    @Test
    public void noticeNeedsBothKeysOfEachPart() throws Exception {
        // time 10 becomes a date of 10000 ms, and the update part yields its minimum version from
        // the key as written here.
        Notice n = (Notice) JSONUtils.consume(new NoticeParser(), "{\"data\":{\"maintenace\":{\"on\":1,\"time\":10},"
                + "\"update\":{\"latest\":\"1.8\",\"mininum\":\"1.7\"},"
                + "\"message\":[{\"id\":3,\"type\":\"T\",\"en\":\"Hello\"}]}}");
        assertEquals(1, n.maintenanceOn);
        assertEquals(10000L, n.time.getTime());
        assertEquals("1.7", n.minimumVer);
        assertEquals("Hello", n.messages.get(0).en);
        assertEquals(3, n.messages.get(0).id);
        try {
            // An update part that has latest but not the minimum key is rejected.
            JSONUtils.consume(new NoticeParser(), "{\"data\":{\"update\":{\"latest\":\"1.8\"}}}");
            fail();
        } catch (DrabedexException expected) {
        }
    }
}
