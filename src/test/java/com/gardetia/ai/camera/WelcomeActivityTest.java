/*
 * Robolectric tests of the launcher activity. On a first launch the agreement is shown, with the
 * loading text hidden. Cancel finishes the screen. Agreeing stores isShowProtocol as false in
 * "appShare", swaps the views and shows the build-type notice. A later launch skips straight to
 * that notice. The config request is only sent after the notice's ok, which the server's request
 * count confirms.
 */
package com.gardetia.ai.camera;

import static com.gardetia.ai.camera.AppDriver.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gardetia.ai.camera.activity.WelcomeActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user agreement and the build-type notice, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest
{
    @Test
    public void firstLaunchShowsAgreementAndCancelClosesTheScreen()
    {
        WelcomeActivity welcome = launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.ProtocolView).getVisibility());
        assertTrue(((TextView) welcome.findViewById(R.id.ProtocolText)).getText().toString().contains("用户协议"));
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.loadingText).getVisibility());

        welcome.findViewById(R.id.clause_cancel).performClick();
        // Cancelling the agreement finishes the activity.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void agreeingStoresItThenTheNoticeLeadsToTheConfigDownload() throws Exception
    {
        MockWebServer server = serve(config());
        try {
            WelcomeActivity welcome = launch();
            welcome.findViewById(R.id.clause_submit).performClick();
            // This is the flag that launchAgreed writes directly to simulate a later start.
            assertFalse(app().getSharedPreferences("appShare", Context.MODE_PRIVATE).getBoolean("isShowProtocol", true));
            assertEquals(View.INVISIBLE, welcome.findViewById(R.id.ProtocolView).getVisibility());
            assertEquals(View.VISIBLE, welcome.findViewById(R.id.loadingText).getVisibility());

            // host.xml says type="test"
            assertEquals(app().getString(R.string.test_version), message(dialog()));
            // No request is sent while the notice is showing.
            assertEquals(0, server.getRequestCount());
            ok(dialog());
            // The request comes from a background thread; takeRequest waits up to 10 s for it.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/update_config.xml", request.getPath());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void laterLaunchSkipsTheAgreement() throws Exception
    {
        WelcomeActivity welcome = launchAgreed();
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.ProtocolView).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.loadingText).getVisibility());
        // Without a server the notice still appears, and since ok is never pressed, no request is
        // made.
        assertEquals(app().getString(R.string.test_version), message(dialog()));
    }
}
