/*
 * Round-trips AdBootData through the application Context: load gives null before anything is
 * saved, and after save the boot address and the first video-ad address come back unchanged.
 */
package com.nornezo.tvplayersdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdBootDataTest {

    @Test
    public void savedDataLoadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been saved in this test's application yet, so load returns null rather than
        // an empty object.
        assertNull(AdBootData.load(context));

        AdBootData data = new AdBootData();
        data.setBoot("http://ad.example/boot/?");
        data.setAdVideo1("http://ad.example/video/?");
        data.save(context);

        AdBootData loaded = AdBootData.load(context);
        assertEquals("http://ad.example/boot/?", loaded.getBoot());
        assertEquals("http://ad.example/video/?", loaded.getAdVideo1());
    }
}
