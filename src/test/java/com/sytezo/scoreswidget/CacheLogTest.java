/*
 * Checks three cache-backed managers through the app's factory. PersistentData is checked for its
 * last-update age, including a corrupt cache file. CacheManager's cleanup deletes old files and is
 * itself rate-limited by a time kept in PersistentData. The file logger is checked for rotation
 * into a single archive and for its disable notice, and LogoManager for cached team logos, their
 * one-day reuse and its fallbacks for an unknown team.
 */
package com.sytezo.scoreswidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.sytezo.scoreswidget.managers.CacheManager;
import com.sytezo.scoreswidget.managers.LogoManager;
import com.sytezo.scoreswidget.model.PersistentData;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

public class CacheLogTest extends ScoresTestBase {

    /**
     * Milliseconds, used to put file and cleanup times just either side of each limit.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    @Test
    public void persistentDataAndCacheCleanupAges() throws Exception {
        long now = System.currentTimeMillis();
        PersistentData data = factory.getPersistentData(context);
        assertEquals(Integer.MAX_VALUE, data.getSecondsSinceLastSuccessfulUpdate()); // never updated
        data.setLastSuccessfulUpdate(context, new Date(now - 90_000), true);
        // Read back from the cache file; the 90 to 100 s range leaves room for the time the test
        // takes.
        long seconds = PersistentData.createFromCache(context, factory).getSecondsSinceLastSuccessfulUpdate();
        assertTrue(seconds >= 90 && seconds < 100);
        // Three junk bytes make the file unreadable, which yields the never-updated value rather
        // than an error.
        Files.write(new File(context.getCacheDir(), "PersistentData").toPath(), new byte[]{1, 2, 3});
        assertEquals(Integer.MAX_VALUE, PersistentData.createFromCache(context, factory).getSecondsSinceLastSuccessfulUpdate());

        // files older than 5 days go, at most once every 2 days
        File old = file("old", now - 5 * DAY - HOUR), young = file("young", now - 5 * DAY + HOUR);
        // "old" is an hour past the 5-day limit and "young" an hour short of it; the folder is 9
        // days old yet survives cleanup.
        File folder = new File(context.getCacheDir(), "folder");
        assertTrue(folder.mkdir() && folder.setLastModified(now - 9 * DAY));
        CacheManager cache = new CacheManager(factory, data);
        cache.cleanupCache(context);
        assertFalse(old.exists());
        assertTrue(young.exists() && folder.exists());
        // A last cleanup 2 days less an hour ago is too recent, so even a 6-day-old file stays.
        data.setLastCacheCleanup(new Date(now - 2 * DAY + HOUR));
        old = file("old", now - 6 * DAY);
        cache.cleanupCache(context);
        assertTrue(old.exists());
        // 2 days and an hour ago is long enough, so the cleanup runs and stamps the current time.
        data.setLastCacheCleanup(new Date(now - 2 * DAY - HOUR));
        cache.cleanupCache(context);
        assertFalse(old.exists());
        assertTrue(data.getLastCacheCleanup().getTime() >= now);
    }

    @Test
    public void logFileRotatesAt128KB() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        File logs = new File(context.getExternalCacheDir(), "Logs");
        File log = new File(logs, "ScoresWidgetLog.txt"), archive = new File(logs, "ScoresWidgetLogArchive.txt");
        assertTrue(logs.mkdirs());
        // One byte short of 128 KiB.
        Files.write(log.toPath(), new byte[128 * 1024 - 1]);
        Files.writeString(archive.toPath(), "older archive");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LogFileEnabled", true).commit();
        factory.getPreferencesManager().updateLogFileEnabled(context);
        factory.getLogManager().logToFile(context, "first");
        // Writing past 128 KiB does not rotate at once, and the old archive is untouched.
        assertEquals("older archive", Files.readString(archive.toPath()));
        long full = log.length();
        assertTrue(full > 128 * 1024 && Files.readString(log.toPath()).contains("first"));

        // checked when the logger starts again: the full file becomes the one archive
        factory.getLogManager().setLoggerInitialize(false);
        factory.getLogManager().logToFile(context, "second");
        // The whole previous log replaces the archive.
        assertEquals(full, archive.length());
        assertTrue(Files.readString(log.toPath()).contains("second"));
        assertTrue(log.length() < 1024);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("LogFileEnabled", false).commit();
        factory.getPreferencesManager().updateLogFileEnabled(context);
        factory.getLogManager().logToFile(context, "third");
        String text = Files.readString(log.toPath());
        assertTrue(text.contains("Logging to file has been disabled"));
        // Disabling writes a notice and nothing after it.
        assertFalse(text.contains("third"));
    }

    @Test
    public void logoCacheAndBlankFallback() throws Exception {
        LogoManager logos = factory.getLogoManager();
        // Each served logo's pixel is matched against colour(team).
        assertEquals(colour("BAY"), pixel(logos.getTeamLogo(context, "BAY", null)));
        assertEquals(colour("LAK"), pixel(logos.getTeamLogo(context, "LAK", null)));
        File[] cached = context.getCacheDir().listFiles((dir, name) -> name.contains("LAK"));
        // Exactly one cache file per downloaded logo.
        assertEquals(1, cached.length);

        // a cached logo is used for a day, then downloaded again
        Files.write(cached[0].toPath(), logos.getTeamLogo(context, "BAY", null));
        // With BAY's bytes swapped into LAK's cache file, the LAK lookup returns BAY's colour, so
        // the cache was read.
        assertEquals(colour("BAY"), pixel(logos.getTeamLogo(context, "LAK", null)));
        assertTrue(cached[0].setLastModified(System.currentTimeMillis() - 25 * HOUR));
        // 25 hours is past a day, so LAK is downloaded again.
        assertEquals(colour("LAK"), pixel(logos.getTeamLogo(context, "LAK", null)));

        // an unknown team (404) falls back to its url, then to a blank 50x50 logo
        assertEquals(colour("BAY"), pixel(logos.getTeamLogo(context, "ZZZ", server.baseUrl() + "logo/BAY")));
        // With no url to fall back to, the blank logo is returned.
        byte[] blank = logos.getTeamLogo(context, "ZZZ", null);
        Bitmap bitmap = BitmapFactory.decodeByteArray(blank, 0, blank.length);
        assertEquals(50, bitmap.getWidth());
        // The centre pixel is fully transparent.
        assertEquals(0, Color.alpha(bitmap.getPixel(25, 25)));
        // The blank logo is also kept in the cache file "empty".
        assertArrayEquals(blank, Files.readAllBytes(new File(context.getCacheDir(), "empty").toPath()));
    }

    private File file(String name, long modified) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.writeString(file.toPath(), name);
        // Fails the test if the file's age cannot be set.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static int pixel(byte[] png) {
        assertNotNull(png);
        // Reads pixel (1, 1) of the decoded image; a null or undecodable logo fails here.
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1);
    }

    private static int colour(String teamID) {
        // Opaque, with the low 24 bits of the id's hashCode as the RGB.
        return 0xFF000000 | (teamID.hashCode() & 0xFFFFFF);
    }
}
