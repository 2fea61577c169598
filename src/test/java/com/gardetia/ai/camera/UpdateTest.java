/*
 * Tests the path from launch through the update check to DownloadActivity and then to
 * installation. route starts a server with a given config, skips the agreement, confirms the
 * build-type notice and returns the next started intent. The server field holds the only running
 * server; route and the @After method shut it down, because every server binds the same port from
 * host.xml. Configs are variants of the stub config made by text replacement, so the tests depend
 * on the exact attribute text in update_config.xml.
 */
package com.gardetia.ai.camera;

import static com.gardetia.ai.camera.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetia.ai.camera.activity.DetailActivity;
import com.gardetia.ai.camera.activity.DownloadActivity;
import com.qihoo360.replugin.RePlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check, the download and the install, against the update server's stub data. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    /**
     * Null means no server is running, so the app's requests fail to connect.
     */
    private MockWebServer server = null;

    @After
    public void stopServer() throws Exception
    {
        if (server != null) {
            server.shutdown();
        }
    }

    /** A later start: the agreement is skipped, the build notice is confirmed, the config is read. */
    private Intent route(String config) throws Exception
    {
        // A new server uses the same port, so the previous one must stop first.
        if (server != null) {
            server.shutdown();
        }
        server = serve(config);
        launchAgreed();
        // The first dialog is the build-type notice; confirming it starts the config request.
        ok(dialog());
        return nextStarted();
    }

    /** The stub config with a host entry newer than the app. */
    private static String newerHostConfig() throws Exception
    {
        // Every attribute reading exactly ApkVersion="1" is changed. If the stub has none, the
        // config stays the same and the host route is not taken.
        return config().replace("ApkVersion=\"1\"", "ApkVersion=\"2\"");
    }

    private static String className(Intent intent)
    {
        return intent.getComponent().getClassName();
    }

    /** Opens the download screen that the route asks for and waits for the end of the download. */
    private DownloadActivity download(Intent intent, List<String> shown) throws Exception
    {
        final DownloadActivity download = open(DownloadActivity.class, intent);
        final TextView text = download.findViewById(R.id.progressBarText);
        final String done = app().getString(R.string.startgame);
        // add always returns true, so only the done text ends the wait; each poll records the
        // current text, building a history of the progress shown.
        waitFor(() -> shown.add(text.getText().toString()) && done.equals(text.getText().toString()));
        return download;
    }

    @Test
    public void routesByTheVersionsTheServerHolds() throws Exception
    {
        // A host entry newer than the app routes to a host download, with isHost set.
        Intent host = route(newerHostConfig());
        assertEquals(DownloadActivity.class.getName(), className(host));
        assertTrue(host.getBooleanExtra("isHost", false));
        assertTrue(host.getStringExtra("downloadUrl").endsWith("/GardetiaCamera.apk"));

        // With the unchanged config and no plugin installed, the route is a plugin download for
        // RemoteCamera.
        Intent plugin = route(config());
        assertEquals(DownloadActivity.class.getName(), className(plugin));
        assertFalse(plugin.getBooleanExtra("isHost", true));
        assertEquals("RemoteCamera", plugin.getStringExtra("downloadName"));
        assertTrue(plugin.getStringExtra("downloadUrl").endsWith("/RemoteCamera.apk"));
    }

    @Test
    public void failedUpdateCheckShowsTheError() throws Exception
    {
        // No server is running, so the config request fails to connect, which maps to
        // Error-InvalidNet.
        launchAgreed();
        ok(dialog());
        assertEquals("Error-InvalidNet", message(dialog()));
        ok(dialog());

        // Truncated XML is reported as Error-Config-Invalid.
        server = serve("<update><plugin>");
        launchAgreed();
        ok(dialog());
        assertEquals("Error-Config-Invalid", message(dialog()));
    }

    @Test
    public void downloadReplacesTheOldCopyAndShowsProgress() throws Exception
    {
        File apk = new File(app().getFilesDir(), "GardetiaCamera.apk");
        // An existing file must be replaced by the full download, not appended to.
        Files.write(apk.toPath(), "old".getBytes());
        List<String> shown = new ArrayList<>();
        DownloadActivity download = download(route(newerHostConfig()), shown);

        assertEquals(100, ((ProgressBar) download.findViewById(R.id.progressBar)).getProgress());
        // Expects progressText followed by a percentage such as "( 42 %)". progressText is used as
        // a regex without escaping.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches(app().getString(R.string.progressText) + "\\( \\d+ %\\)")));
        assertArrayEquals(Files.readAllBytes(new File("target/update-server/GardetiaCamera.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception
    {
        // With the plugin url pointing at a missing file, the server answers 404. The failure must
        // leave no partial apk behind.
        open(DownloadActivity.class, route(config().replace("RemoteCamera.apk", "missing.apk")));
        assertTrue(message(dialog()), message(dialog()).contains("404"));
        assertFalse(new File(app().getFilesDir(), "RemoteCamera.apk").exists());
        ok(dialog());

        Intent intent = route(config());
        // The server stops after routing but before the download, so the download fails to
        // connect. Pressing ok then finishes the screen.
        server.shutdown();
        server = null;
        DownloadActivity download = open(DownloadActivity.class, intent);
        assertEquals("Error-InvalidNet", message(dialog()));
        ok(dialog());
        assertTrue(download.isFinishing());
    }

    @Test
    public void hostUpdateHandsTheApkToTheInstaller() throws Exception
    {
        final DownloadActivity download = download(route(newerHostConfig()), new ArrayList<>());
        // A host download ends with the newApp dialog before the installer starts.
        assertEquals(app().getString(R.string.newApp), message(dialog()));
        ok(dialog());

        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.gardetia.ai.camera.fileProvider", install.getData().getAuthority());
        // The installer reads the apk through the app's FileProvider, so read permission on the
        // content uri must be granted.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        waitFor(download::isFinishing);
    }

    @Test
    public void pluginIsInstalledThenTheNextStartGoesToDetail() throws Exception
    {
        DownloadActivity download = open(DownloadActivity.class, route(config()));
        // A finished plugin download starts DetailActivity directly. The downloaded apk is then
        // removed from filesDir, and the built apk's version, 2, is installed.
        assertEquals(DetailActivity.class.getName(), className(nextStarted()));
        waitFor(download::isFinishing);
        assertEquals("[]", Arrays.toString(app().getFilesDir().list((dir, name) -> name.endsWith(".apk"))));
        assertEquals(2, RePlugin.getPluginInfo("RemoteCamera").getVersion());

        // When the installed version equals the server's, the route goes straight to
        // DetailActivity.
        assertEquals(DetailActivity.class.getName(), className(route(config())));
        // an entry newer than the installed plugin asks for it again
        assertEquals(DownloadActivity.class.getName(), className(route(config().replace("ApkVersion=\"2\"", "ApkVersion=\"3\""))));
    }

    @Test
    public void downloadThatIsNoApkInstallsNothing() throws Exception
    {
        // Serving the config XML as the apk lets the download complete but gives nothing
        // installable.
        DownloadActivity download = download(route(config().replace("RemoteCamera.apk", "update_config.xml")), new ArrayList<>());
        // Sleeping and idling give any background install time to finish before asserting that
        // nothing was started or installed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(download.isFinishing());
        assertNull(RePlugin.getPluginInfo("RemoteCamera"));
    }
}
