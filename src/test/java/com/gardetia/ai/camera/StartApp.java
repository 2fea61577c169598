package com.gardetia.ai.camera;

import static com.gardetia.ai.camera.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.gardetia.ai.camera.activity.DetailActivity;
import com.gardetia.ai.camera.activity.DownloadActivity;
import com.gardetia.ai.camera.activity.WelcomeActivity;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as a new user: the update server serves stubs/update-server,
 * the launcher activity shows the agreement, and the run agrees and follows the app's screens
 * (README: mvn -B test -Dtest=StartApp). Not one of the tests: its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    private static void show(Activity screen, int textId)
    {
        System.out.println("[" + screen.getClass().getSimpleName() + "] " + ((TextView) screen.findViewById(textId)).getText());
    }

    @Test
    public void start() throws Exception
    {
        MockWebServer server = serve(config());
        try {
            WelcomeActivity welcome = launch();
            show(welcome, R.id.ProtocolText);
            welcome.findViewById(R.id.clause_submit).performClick();
            System.out.println("[dialog] " + message(dialog()));
            ok(dialog());
            Intent next = nextStarted();
            while (DownloadActivity.class.getName().equals(next.getComponent().getClassName())) {
                DownloadActivity download = open(DownloadActivity.class, next);
                next = nextStarted();
                show(download, R.id.progressBarText);
            }
            DetailActivity detail = open(DetailActivity.class, next);
            show(detail, R.id.freeCollectBtn);
            System.out.println("[DetailActivity] plugin RemoteCamera version " + com.qihoo360.replugin.RePlugin.getPluginInfo("RemoteCamera").getVersion());
        } finally {
            server.shutdown();
        }
    }
}
