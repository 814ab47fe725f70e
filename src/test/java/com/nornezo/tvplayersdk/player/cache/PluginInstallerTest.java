/*
 * Checks the two singletons in the cache package against a Robolectric Application.
 * PluginInstaller copies the MV3Plugin.ini asset into the files directory once and leaves an
 * existing copy alone. CacheServerManager starts its server when created and answers a cache path
 * under external storage.
 */
package com.nornezo.tvplayersdk.player.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest {
    Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void thePluginSettingsAreCopiedOnce() throws Exception {
        PluginInstaller installer = PluginInstaller.getInstance(context);
        File ini = new File(installer.getIniPath(context));
        // The copy is named after the asset and placed in the app's files directory, with the same
        // content.
        assertEquals(new File(context.getFilesDir(), "MV3Plugin.ini"), ini);
        try (InputStream asset = context.getAssets().open("MV3Plugin.ini")) {
            assertEquals(new String(asset.readAllBytes()), Files.readString(ini.toPath()));
        }

        // The file is changed and the singleton is rebuilt; since the text stays "changed", an
        // existing file is never copied over again.
        Files.writeString(ini.toPath(), "changed");
        Singletons.reset();
        PluginInstaller.getInstance(context);
        assertEquals("changed", Files.readString(ini.toPath()));
    }

    @Test
    public void theCacheServerStartsOnItsCachePath() {
        CacheServerManager manager = CacheServerManager.getInstance(context);
        // The path ends with a slash, so callers can append file names directly.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.adcache/",
                manager.getCachePath(context));
        assertTrue(manager.getServer().isInited());
        // getInstance alone leaves the server started; stopServer is what un-inits it.
        manager.stopServer();
        assertTrue(!manager.getServer().isInited());
    }
}
