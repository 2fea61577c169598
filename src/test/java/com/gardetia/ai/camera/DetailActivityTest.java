/*
 * Robolectric tests of DetailActivity, opened directly by an explicit intent, which skips the
 * welcome screen and the update check. The notice state persists as showNotice in "appShare", so a
 * second open of the activity sees the first one's click. Permissions are requested in a fixed
 * order, camera first and storage only after camera is granted. The start button launches an
 * activity of the installed RemoteCamera plugin, so that test installs the built apk first.
 */
package com.gardetia.ai.camera;

import static com.gardetia.ai.camera.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardetia.ai.camera.activity.DetailActivity;
import com.gardetia.ai.camera.utils.CommonUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** The notice, the permissions and the remote camera, on the screen that the app opens. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest
{
    private static DetailActivity openDetail()
    {
        return open(DetailActivity.class, new Intent(app(), DetailActivity.class));
    }

    @Test
    public void noticeHidesOnceCollectedAndStaysHidden()
    {
        DetailActivity detail = openDetail();
        // On a fresh install the notice is visible and the cutoff text is hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.noticeView).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.cutoff_time_text).getVisibility());

        // The click swaps the two views and stores showNotice as false.
        detail.findViewById(R.id.freeCollectBtn).performClick();
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.noticeView).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cutoff_time_text).getVisibility());
        assertFalse(app().getSharedPreferences("appShare", Context.MODE_PRIVATE).getBoolean("showNotice", true));

        // A new instance reads the stored flag, so the notice stays hidden without another click.
        DetailActivity again = openDetail();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.noticeView).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.cutoff_time_text).getVisibility());
    }

    @Test
    public void asksForCameraThenStorage()
    {
        DetailActivity detail = openDetail();
        // The camera request is made during setup, before any result is delivered.
        PermissionsRequest camera = shadowOf(detail).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);

        // Granting camera triggers the storage request for both read and write.
        detail.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        PermissionsRequest storage = shadowOf(detail).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, storage.requestedPermissions);

        detail.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("存储卡读写权限被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCameraShowsItsToast()
    {
        DetailActivity detail = openDetail();
        PermissionsRequest camera = shadowOf(detail).getLastRequestedPermission();
        detail.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera权限被拒绝", ShadowToast.getTextOfLatestToast());
        // After a camera denial no further request is made, so the last request is still the same
        // object.
        assertSame(camera, shadowOf(detail).getLastRequestedPermission());
    }

    @Test
    public void startCameraOpensTheRemoteCameraPlugin() throws Exception
    {
        File apk = new File(app().getFilesDir(), "RemoteCamera.apk");
        // Needs the built apk under target/update-server; it is copied into filesDir, where
        // InstallExternalPlugin takes its path.
        Files.copy(new File("target/update-server/RemoteCamera.apk").toPath(), apk.toPath());
        // Installing before opening lets the start button find the plugin.
        assertTrue(CommonUtil.InstallExternalPlugin(apk.getAbsolutePath()));

        openDetail().findViewById(R.id.startCamera).performClick();
        Intent camera = nextStarted();
        // A plugin intent carries the plugin name as its component package.
        assertEquals("RemoteCamera", camera.getComponent().getPackageName());
        assertEquals("com.gardetia.ai.camera.activity.QrScannerActivity", camera.getComponent().getClassName());
    }
}
