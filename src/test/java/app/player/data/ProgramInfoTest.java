/*
 * Checks how ProgramInfo parses a program response and handles its clips. The clip helper builds
 * one rate entry with a source per CDN string, and response wraps clips under a successful program
 * item. Each test resets the singletons and starts from a fresh ProgramInfo. The tests cover clip
 * ordering by rate, the failure exception, twice-encrypted play URLs, speed settings and shortcut
 * URL joining.
 */
package app.player.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nornezo.module.datafetch.DataFetchException;
import com.nornezo.tvplayersdk.player.UrlProperty;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.UrlCipher;
import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class ProgramInfoTest {
    ProgramInfo program;

    @Before
    public void setUp() throws Exception {
        // Resets shared singletons so state left by other test classes cannot change these
        // results.
        Singletons.reset();
        program = new ProgramInfo(new UrlProperty().setResourceId("r0"));
    }

    static JSONObject clip(long rate, String... cdns) throws Exception {
        JSONArray sources = new JSONArray();
        for (String cdn : cdns) {
            // Every source gets fileName "f" and length 90, which getLengthMs later reads back.
            sources.put(new JSONObject().put("cdn", cdn).put("fileName", "f").put("length", 90));
        }
        return new JSONObject().put("rate", rate).put("tag", "t" + rate).put("source", sources);
    }

    String response(JSONObject... clips) throws Exception {
        JSONObject item = new JSONObject().put("id", "r1").put("name", "Movie").put("module", "2")
                .put("ppvPath", "/p").put("nodeId", "n1").put("cpCode", "cp7");
        return new JSONObject().put("success", true).put("data",
                new JSONObject().put("program", item).put("tag", new JSONArray(java.util.Arrays.asList(clips))))
                .toString();
    }

    @Test
    public void aResponseGivesTheProgramAndItsClipsByRate() throws Exception {
        program.createFromResponse(response(clip(2000, "a"), clip(800, "b")));
        assertEquals("r1", program.getResourceId());
        assertEquals("cp7", program.getCpCode());
        // Two clips in the response give three: a clip with rate 0 comes first, then the rest
        // ascending, 800 before 2000, although 2000 was listed first.
        assertEquals(3, program.getClips().size());
        assertEquals(0, program.getClips().get(0).getRate());
        assertEquals(800, program.getClips().get(1).getRate());
        assertEquals(2000, program.getClips().get(2).getRate());
        assertEquals("b", program.getClips().get(1).getCurrentSource().getCdn());
        assertEquals(90, program.getClips().get(1).getCurrentSource().getLengthMs());
        // The 800 clip has one source, so index 1 is rejected and the current source stays "b".
        program.getClips().get(1).setIndexIfValid(1);
        assertEquals("b", program.getClips().get(1).getCurrentSource().getCdn());

        ProgramInfo refused = new ProgramInfo(new UrlProperty());
        try {
            refused.createFromResponse(new JSONObject().put("success", false).put("message", "no such program").toString());
            fail();
        } catch (DataFetchException e) {
            // A response with success false becomes a DataFetchException with code 3 and the
            // server's message.
            assertEquals(3, e.errorCode);
            assertEquals("no such program", e.errorMessage);
        }
    }

    @Test
    public void thePlayUrlIsDecryptedTwice() throws Exception {
        // The inner URL is encrypted once and then wrapped in a second encryption, so getPlayUrl
        // has to undo both layers to return the plain address.
        String inner = UrlCipher.encrypt("2", "x|http://media.example/vod/a.mp4");
        String cdn = UrlCipher.encrypt("1", "x|" + inner);
        program.createFromResponse(response(clip(800, "skip", cdn), clip(2000, "junk")));
        // Clip 1 is the 800 clip and source 1 is its second CDN, so the "skip" source is passed
        // over; the call also makes clip 1 current.
        assertEquals("http://media.example/vod/a.mp4", program.getPlayUrl(1, 1, 0, false));
        assertEquals(1, program.getCurrentClipIndex());
        // Clip 2's only source does not decrypt and source index 5 is out of range; both give
        // null.
        assertNull(program.getPlayUrl(2, 0, 0, false));
        assertNull(program.getPlayUrl(1, 5, 0, false));

        // setFirstSourceCdn fills the rate-0 clip's source; the undecryptable 2000 clip reports an
        // empty URL from getUrl rather than null.
        program.setFirstSourceCdn(UrlCipher.encrypt("1", "x|http://media.example/vod/b.mp4"));
        assertEquals("http://media.example/vod/b.mp4", program.getClips().get(0).getCurrentSource().getUrl());
        assertEquals("", program.getClips().get(2).getCurrentSource().getUrl());
    }

    @Test
    public void speedGoesToTheClipsOfTheRateOrToAll() throws Exception {
        program.createFromResponse(response(clip(800, "a"), clip(2000, "b")));
        // A rate of 800 changes only that clip, leaving the others at their initial -1; rate 0
        // then sets every clip and the program's own speed.
        program.applySpeed(800, 1.5);
        assertEquals(1.5, program.getClips().get(1).getSpeed(), 0);
        assertEquals(-1, program.getClips().get(2).getSpeed(), 0);
        program.applySpeed(0, 2);
        for (Clip clip : program.getClips()) {
            assertEquals(2, clip.getSpeed(), 0);
        }
        assertEquals(2, program.getSpeed(), 0);
    }

    @Test
    public void shortcutUrlsAreJoinedToTheBaseUnlessAbsolute() throws Exception {
        // Relative names are appended to the base as given, absolute URLs are kept, and a missing
        // jsonurl yields the base alone.
        ShortcutItem relative = new ShortcutItem(new JSONObject().put("jsonurl", "list.json").put("picUrl", "p.png"));
        assertEquals("http://base/list.json", relative.getJsonUrl("http://base/"));
        assertEquals("http://base/p.png", relative.getPicUrl("http://base/"));
        ShortcutItem absolute = new ShortcutItem(new JSONObject().put("jsonurl", "http://x/l.json").put("picUrl", "http://x/p.png"));
        assertEquals("http://x/l.json", absolute.getJsonUrl("http://base/"));
        assertEquals("http://x/p.png", absolute.getPicUrl("http://base/"));
        assertEquals("http://base/", new ShortcutItem(new JSONObject()).getJsonUrl("http://base/"));
    }
}
