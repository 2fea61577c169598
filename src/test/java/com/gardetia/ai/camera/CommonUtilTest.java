/*
 * Checks two things the update check depends on. GetHttpErrorMsg maps null and known exception
 * texts to short error codes and passes other text through. ReadUpdateConfig parses the XML file
 * in the app's files dir into host and plugin entries, looked up by list and entry name. The
 * config test writes the file before parsing, because the parser reads only from there.
 */
package com.gardetia.ai.camera;

import static org.junit.Assert.*;

import com.gardetia.ai.camera.utils.CommonUtil;
import com.gardetia.ai.camera.utils.PluginUpdateInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the update check rests on: the error codes and the config's parsing. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest
{
    @Test
    public void httpErrorsMapToTheirCodes()
    {
        assertEquals("Error-Unknown", CommonUtil.GetHttpErrorMsg(null));
        assertEquals("Error-NoSpace", CommonUtil.GetHttpErrorMsg("java.io.IOException: write failed: ENOSPC (No space left on device)"));
        assertEquals("Error-InvalidNet", CommonUtil.GetHttpErrorMsg("java.net.ConnectException: Failed to connect to localhost/127.0.0.1:8765"));
        assertEquals("Error-NetTimeOut", CommonUtil.GetHttpErrorMsg("java.net.SocketTimeoutException: timeout"));
        assertEquals("Error-NetReset", CommonUtil.GetHttpErrorMsg("java.net.SocketException: recvfrom failed: ECONNRESET"));
        assertEquals("Error-FileNotFound", CommonUtil.GetHttpErrorMsg("java.io.FileNotFoundException: /x"));
        // A message matching no known case comes back unchanged, as the code shown to the user.
        assertEquals("java.io.IOException: unexpected end of stream", CommonUtil.GetHttpErrorMsg("java.io.IOException: unexpected end of stream"));
    }

    @Test
    public void updateConfigIsReadByListAndEntryNames() throws Exception
    {
        // The XML has a list named notes, which is neither HOST nor Plugin. It also has a
        // non-numeric version ("v5") and a plugin with no ApkVersion.
        String xml = "<update><notes><Skipped ApkVersion=\"9\" ApkUrl=\"n\" ApkSize=\"1\"/></notes>"
                + "<HOST><NewHost ApkVersion=\"v5\" ApkUrl=\"http://h/host.apk\" ApkSize=\"10\"/></HOST>"
                + "<Plugin><FirstPlugin ApkUrl=\"http://h/first.apk\" ApkSize=\"20\"/>"
                + "<SecondPlugin ApkVersion=\"7\" ApkUrl=\"http://h/second.apk\" ApkSize=\"30\"/></Plugin></update>";
        // The file takes CommonUtil.UpdateConfigName in the files dir, where ReadUpdateConfig
        // looks for it.
        Files.write(new File(AppDriver.app().getFilesDir(), CommonUtil.UpdateConfigName).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        assertTrue(CommonUtil.ReadUpdateConfig());

        PluginUpdateInfo host = CommonUtil.getHostUpdateInfo();
        assertEquals("NewHost", host.getPluginName());
        // The non-numeric "v5" parses as version 0.
        assertEquals(0, host.getPluginVersion());
        assertEquals("http://h/host.apk", host.getPluginDownloadUrl());
        assertEquals(10, host.getPluginSize());
        // A missing ApkVersion also gives 0.
        assertEquals(0, CommonUtil.getPluginUpdateInfo("FirstPlugin").getPluginVersion());
        PluginUpdateInfo second = CommonUtil.getPluginUpdateInfo("SecondPlugin");
        assertEquals(7, second.getPluginVersion());
        assertEquals("http://h/second.apk", second.getPluginDownloadUrl());
        // Entries outside the HOST and Plugin lists are not found by name.
        assertNull(CommonUtil.getPluginUpdateInfo("Skipped"));
    }
}
