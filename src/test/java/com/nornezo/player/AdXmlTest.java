/*
 * Checks the ad XML path from end to end: ADXMLBuilder turns a raw list of Ad elements into the
 * player's ad XML, AdXmlParser reads that back into AdInfoList slots of AdItem entries, and
 * selectAdsAt picks the slots that apply for a given programme length. The build helper writes the
 * raw ads to one temporary file, builds into a second file and parses that one, so every builder
 * case is seen through the parser. Other tests cover the multisource address from buildURL and
 * parse failures on a malformed or missing file.
 */
package com.nornezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.arcsoft.cacheserver.ADXMLBuilder;
import com.arcsoft.cacheserver.BuildRequestSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class AdXmlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds one raw Ad element; more and less go in as whole elements or as empty strings, and
     * VerID becomes v- plus the start time, which a cache source later receives.
     */
    static String ad(String start, String src, String timeUrl, String playTime, String more, String less) {
        return "<Ad><StartTime>" + start + "</StartTime><ID>i</ID><VerTYPE>video</VerTYPE><VerID>v-" + start
                + "</VerID><VerSRC>" + src + "</VerSRC><PlaceID>p</PlaceID><PvURL>pv</PvURL><TimeURL>" + timeUrl
                + "</TimeURL><PlayTime>" + playTime + "</PlayTime>" + more + less + "</Ad>";
    }

    /** The ads, built into the player's ad XML by ADXMLBuilder and parsed back by AdXmlParser. */
    AdXmlParser.AdInfoList build(int offset, boolean includePic, BuildRequestSource source, String... ads)
            throws Exception {
        // The user id is always U7, offset goes to the builder unchanged, includePic decides
        // whether picture ads may stay, and source may be null when there is no cache server.
        File src = folder.newFile();
        File dst = folder.newFile();
        Files.write(src.toPath(), ("<root>" + String.join("", ads) + "</root>").getBytes(StandardCharsets.UTF_8));
        new ADXMLBuilder().buildXML("U7", src.getPath(), dst.getPath(), offset, includePic, source);
        return new AdXmlParser().parse(dst.getPath());
    }

    /**
     * Collects the start time of each slot in list order, and the parser returns that order
     * sorted.
     */
    static List<Integer> startTimes(AdXmlParser.AdInfoList list) {
        List<Integer> times = new ArrayList<>();
        for (AdXmlParser.AdInfo info : list.infos) {
            times.add(info.startTime);
        }
        return times;
    }

    @Test
    public void theBuilderKeepsPlayableAdsAndShiftsThem() throws Exception {
        // Four ads out of order: a 60 s ad whose TimeURL already holds a userid, one at 0, a jpg
        // picture at 30 s, and one at -1 with a fractional play time.
        String[] ads = {
            ad("60", "http://a/2.mp4", "a;userid=old;b", "15", "<moretime></moretime>", "<lesstime></lesstime>"),
            ad("0", "http://a/0.mp4", "a;b;c", "5", "", ""),
            ad("30", "http://a/pic.jpg", "", "5", "", ""),
            ad("-1", "http://a/1.mp4", "x", "1.5", "", ""),
        };
        // With includePic false only the -1 and 60 s ads remain; -1 is not shifted, and 62000
        // shows that the 2500 offset added 2 whole seconds to 60 s.
        AdXmlParser.AdInfoList withoutPic = build(2500, false, null, ads);
        assertEquals(List.of(-1, 62000), startTimes(withoutPic));

        AdXmlParser.AdInfoList list = build(2500, true, null, ads);
        // With includePic true the 0 s ad also stays, unshifted, while the jpg ad at 30 s is still
        // left out.
        assertEquals(List.of(-1, 0, 62000), startTimes(list));
        AdXmlParser.AdItem preRoll = list.infos.get(1).ads.get(0);
        assertEquals("http://a/0.mp4", preRoll.src);
        // The builder puts userid=U7 into the TimeURL, so a;b;c becomes a;b;userid=U7;c.
        assertEquals("a;b;userid=U7;c", preRoll.url);
        // PlayTime is read in seconds and stored in milliseconds: 5 gives 5000, and the 1.5 below
        // gives 1500.
        assertEquals(5000, preRoll.playTime);
        AdXmlParser.AdItem later = list.infos.get(2).ads.get(0);
        // An existing userid=old is replaced in place rather than added a second time.
        assertEquals("a;userid=U7;b", later.url);
        // An empty lesstime element parses as -1.
        assertEquals(-1, later.lessTime);
        assertEquals(1500, list.infos.get(0).ads.get(0).playTime);

        // A cache source that reports itself ready gives the ad a new src built from VerID and
        // play time, and its media duration replaces the play time.
        BuildRequestSource server = new BuildRequestSource() {
            @Override public boolean isInited() { return true; }
            @Override public String buildRequestSource(String verId, String verSrc, int playTimeMs) {
                return "http://cache/" + verId + "?ms=" + playTimeMs;
            }
            @Override public int getMediaDuration(String verId) { return 15500; }
        };
        AdXmlParser.AdItem cached = build(0, false, server, ads[0]).infos.get(0).ads.get(0);
        // VerID v-60 with 15 s becomes ms=15000 in the cache address, then the duration 15500
        // overrides the 15000 that PlayTime gave.
        assertEquals("http://cache/v-60?ms=15000", cached.src);
        assertEquals(15500, cached.playTime);
    }

    @Test
    public void theUrlCarriesTheMediaTheAdsAndTheTimes() {
        ADXMLBuilder builder = new ADXMLBuilder();
        // The media URL is percent-encoded and the ad path is left as it is; mediaduration and
        // mediaresumetime are left out when both are 0.
        assertEquals("multisource://mediaurl=http%3A%2F%2Fm%2Fa.mp4;advpath=/x/1.xml",
                builder.buildURL("http://m/a.mp4", "/x/1.xml", 0, 0));
        assertEquals("multisource://mediaurl=http%3A%2F%2Fm%2Fa.mp4;advpath=/x/1.xml;mediaduration=9;mediaresumetime=4",
                builder.buildURL("http://m/a.mp4", "/x/1.xml", 9, 4));
        // An empty media URL yields null instead of an address.
        assertNull(builder.buildURL("", "/x/1.xml", 0, 0));
    }

    @Test
    public void slotsAreOrderedAndSelectedByTheirWindows() throws Exception {
        File xml = folder.newFile();
        StringBuilder infos = new StringBuilder("<root><InfoList>");
        // Each row is start seconds, moretime and lesstime; the rows are written out of order so
        // that the sort shows.
        String[][] slots = {{"90", "", "1"}, {"30", "2", ""}, {"60", "", ""}, {"10", "", "0"}};
        for (String[] slot : slots) {
            infos.append("<Info><StartTime>").append(slot[0]).append("</StartTime><AdList><Ad><VerSRC>s")
                    .append(slot[0]).append("</VerSRC><PlayTime>5</PlayTime><moretime>").append(slot[1])
                    .append("</moretime><lesstime>").append(slot[2]).append("</lesstime></Ad></AdList></Info>");
        }
        // An ad with no PlayTime or window elements still yields a slot, here at 45 s.
        infos.append("<Info><StartTime>45</StartTime><AdList><Ad><VerSRC>no-window</VerSRC></Ad></AdList></Info>");
        // A second slot at 30 s goes beside the first; a slot with no ad list offers nothing.
        infos.append("<Info><StartTime>30</StartTime><AdList><Ad><VerSRC>no-window</VerSRC></Ad></AdList></Info>");
        infos.append("<Info><StartTime>20</StartTime></Info>");
        Files.write(xml.toPath(), infos.append("</InfoList></root>").toString().getBytes(StandardCharsets.UTF_8));
        AdXmlParser parser = new AdXmlParser();
        AdXmlParser.AdInfoList list = parser.parse(xml.getPath());
        // All seven slots come back sorted in milliseconds, the 30 s duplicate and the slot at 20
        // s with no ad list included.
        assertEquals(List.of(10000, 20000, 30000, 30000, 45000, 60000, 90000), startTimes(list));

        // A 50 s programme: the 60 s and 90 s slots are not due, marked -1 and put first, the
        // later one ahead; the 30 s slot wants 2 min at least; the 10 s slot's window ends at
        // 0 min; an absent lesstime never matches.
        AdXmlParser.AdInfoList short50 = parser.selectAdsAt(50000, list);
        assertEquals(List.of(-1, -1), startTimes(short50));
        assertEquals("s90", short50.infos.get(0).ads.get(0).src);
        assertEquals("s60", short50.infos.get(1).ads.get(0).src);
        // 100 s: the 90 s slot's window (up to 1 min) is past. 150 s: the 30 s slot opens.
        assertEquals(List.of(60000), startTimes(parser.selectAdsAt(100000, list)));
        assertEquals(List.of(30000, 60000), startTimes(parser.selectAdsAt(150000, list)));
        // A programme length of 0 gives null rather than an empty list.
        assertNull(parser.selectAdsAt(0, list));
    }

    @Test
    public void aBadFileFailsTheParse() throws Exception {
        File xml = folder.newFile();
        Files.write(xml.toPath(), "<root><InfoList><Info><StartTime>soon</StartTime></Info></InfoList></root>"
                .getBytes(StandardCharsets.UTF_8));
        // A non-numeric StartTime and a file that does not exist both end in
        // XmlPullParserException.
        for (String path : new String[] {xml.getPath(), xml.getPath() + ".missing"}) {
            try {
                new AdXmlParser().parse(path);
                fail(path);
            } catch (XmlPullParserException expected) {
            }
        }
    }
}
