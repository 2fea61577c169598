/*
 * Static helpers for Robolectric tests. They read the stub config, start a MockWebServer that the
 * app reaches through its own configured url, launch or open activities, and pump the main looper
 * until a condition holds. A test usually calls serve before launch, so the app's first request
 * finds the server. waitFor is the base of nextStarted and dialog. The helpers share global test
 * state with the app: the "appShare" preferences, the shadow's queue of started intents and the
 * latest shown AlertDialog.
 */
package com.gardetia.ai.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gardetia.ai.camera.activity.WelcomeActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app under Robolectric against the update server's stub data in stubs/update-server. */
public class AppDriver
{
    public static String config() throws IOException
    {
        return read("stubs/update-server/update_config.xml");
    }

    /** Serves update_config.xml with the given text and the built apks, on the port of host.xml's url. */
    public static MockWebServer serve(final String config) throws IOException
    {
        // Takes the first url="..." attribute in host.xml; only its port is used below, so the
        // server answers on whatever port the app itself calls.
        Matcher url = Pattern.compile("url=\"([^\"]+)\"").matcher(read("src/main/assets/host.xml"));
        // If host.xml has no such attribute, group(1) below throws IllegalStateException.
        url.find();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                // The first path segment picks the reply. For example, /RemoteCamera.apk gives
                // "RemoteCamera.apk", which is read from target/update-server.
                String name = request.getRequestUrl().pathSegments().get(0);
                if (name.equals("update_config.xml")) {
                    // Any request whose first segment is update_config.xml gets the given text at
                    // once, without throttling.
                    return new MockResponse().setBody(config);
                }
                try {
                    // At 128 bytes per 50 ms, a 12,800-byte apk takes 100 chunks, about 5 s, so
                    // the download screen shows intermediate percentages before it finishes.
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(Paths.get("target/update-server", name))))
                            .throttleBody(128, 50, TimeUnit.MILLISECONDS);
                } catch (IOException e) {
                    // Any file that cannot be read becomes a 404, which the download error tests
                    // depend on.
                    return new MockResponse().setResponseCode(404).setBody("Not Found");
                }
            }
        });
        // Binds to loopback only; a port already in use makes start throw.
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(url.group(1)).port());
        return server;
    }

    public static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the manifest's launcher activity, as a tap on the app's icon does. */
    public static WelcomeActivity launch()
    {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** A later start: the agreement was agreed to before. */
    public static WelcomeActivity launchAgreed()
    {
        // WelcomeActivity reads this flag to skip the agreement; it is written before launch so
        // onCreate sees it.
        app().getSharedPreferences("appShare", Context.MODE_PRIVATE).edit().putBoolean("isShowProtocol", false).apply();
        return launch();
    }

    public static <T extends Activity> T open(Class<T> activity, Intent intent)
    {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // A 15-second wall-clock deadline. A condition that already holds returns without idling
        // the looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // idleFor moves the paused main looper's clock forward by 100 ms, firing delayed
            // posts. The sleep gives background threads, such as network calls, real time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    public static Intent nextStarted() throws Exception
    {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next start. The array carries the lambda's result out.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    public static AlertDialog dialog() throws Exception
    {
        // Only the latest dialog counts. If an earlier dialog is still showing, it is returned at
        // once, so tests press ok before waiting for the next one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message(AlertDialog dialog)
    {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    public static void ok(AlertDialog dialog)
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, such as finish() or the next request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(String path) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
