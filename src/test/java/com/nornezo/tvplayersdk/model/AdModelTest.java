/*
 * Checks how three response models are filled: AdBootData from the boot JSON, whose addresses
 * carry parameter slots; VideoAdResponse from ad XML, which builds a query from its first ad; and
 * OrderPlan from a JSON subscribes array. Each test also covers a failure or empty case, where a
 * DataFetchException carries an error code or the list stays null.
 */
package com.nornezo.tvplayersdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nornezo.module.datafetch.DataFetchException;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdModelTest {

    @Test
    public void bootUrlsGetSlotsThatTheParamsFill() throws Exception {
        AdBootData boot = new AdBootData();
        boot.createFromResponse(HttpStandIn.bootJson());
        // The address carries empty name= slots between semicolons, and replaceParams fills them.
        assertEquals("http://ad.example/videoad;userid=;columnid=;programid=;featureid=;PPV=;stateTV=;rate=;/?",
                boot.getAdVideo1());
        Map<String, String> params = new HashMap<>();
        params.put("userid", "D:1");
        params.put("programid", "r1");
        params.put("rate", "800");
        // Only the slots named in params are filled, in the boot address as well as the video-ad
        // one, and the others stay empty.
        boot.replaceParams(params);
        assertEquals("http://ad.example/videoad;userid=D:1;columnid=;programid=r1;featureid=;PPV=;stateTV=;rate=800;/?",
                boot.getAdVideo1());
        assertEquals("http://ad.example/ad;userid=D:1;columnid=;programid=r1;featureid=;PPV=;stateTV=;rate=800;/?",
                boot.getBoot());

        try {
            // A boot JSON whose adUrls is empty is refused with error code 3.
            new AdBootData().createFromResponse("{\"adUrls\":{}}");
            fail();
        } catch (DataFetchException e) {
            assertEquals(3, e.errorCode);
        }
    }

    @Test
    public void videoAdsAreReadInOrderAndTheFirstBecomesTheQuery() throws Exception {
        VideoAdResponse response = new VideoAdResponse();
        // The StartTime " 1 0 " reads back as 10, so whitespace is removed inside the value and
        // not only at its ends.
        response.createFromResponse("<root><Ad><StartTime> 1 0 </StartTime><ID>a1</ID><VerSRC>http://a/1.mp4</VerSRC>"
                + "<PlayTime>5</PlayTime></Ad><Ad><StartTime>0</StartTime><ID>a2</ID></Ad></root>");
        assertEquals(2, response.getAds().size());
        VideoAdResponse.VideoAd first = response.getAds().get(0);
        assertEquals("10", first.startTime);
        assertEquals("a1", first.id);
        assertEquals("5", first.playTime);
        // A TimeURL that is absent stays null, not empty.
        assertNull(first.timeUrl);
        assertEquals("a2", response.getAds().get(1).id);
        String query = response.buildQueryString();
        assertEquals("ad=", query.substring(0, 3));
        assertEquals("http://a/1.mp4&StartTime=10", URLDecoder.decode(query.substring(3), "UTF-8"));
        assertEquals("ad=", new VideoAdResponse().buildQueryString());

        try {
            // An ID outside any Ad element fails with error code 1.
            new VideoAdResponse().createFromResponse("<root><ID>outside</ID></root>");
            fail();
        } catch (DataFetchException e) {
            assertEquals(1, e.errorCode);
        }
    }

    @Test
    public void orderPlansComeFromTheSubscribes() throws Exception {
        OrderPlan plan = new OrderPlan();
        // Only two of the four entries become plans: the full one and the one whose price "free"
        // reads as 0; the bare 7 and the entry with only planBizId are not kept.
        plan.createFrom(new JSONObject("{\"subscribes\":[{\"planBizId\":\"p1\",\"planName\":\"Month\",\"price\":30,"
                + "\"effectTime\":\"e\",\"expireTime\":\"x\",\"status\":\"1\"},{\"price\":\"free\"},7,{\"planBizId\":\"p3\"}]}"));
        assertEquals(2, plan.mPlanList.size());
        assertEquals("Month", plan.mPlanList.get(0).planName);
        assertEquals(30, plan.mPlanList.get(0).price);
        assertEquals("x", plan.mPlanList.get(0).expireTime);
        assertEquals(0, plan.mPlanList.get(1).price);

        OrderPlan none = new OrderPlan();
        // With no subscribes key the list stays null, not empty.
        none.createFrom(new JSONObject());
        assertNull(none.mPlanList);
    }
}
