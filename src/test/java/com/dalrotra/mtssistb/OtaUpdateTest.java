/*
 * Checks the OTA screen against the stub provider: the up-to-date case, a full download handed to
 * RecoverySystem, cancel, a checksum mismatch, and the XML and MD5 helpers. setUp redirects the
 * download path to a temporary file and serves a 300000-byte firmware as version 101. The tests
 * wait on the screen's title, button and progress text and read the RSET log tags to see how each
 * run ended.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.Host;
import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private File update;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        update = new File(folder.getRoot(), "update.zip");
        // The download is written to a file in the temporary folder instead of the default path.
        OtaUpdateActivity.FILE_PATH = update.getPath();
        byte[] firmware = new byte[300_000];
        Arrays.fill(firmware, (byte) 7);
        host.provider.files.put("fw-101.zip", firmware);
        host.provider.otaFile = "fw-101.zip";
        host.provider.otaVersion = 101L;
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    private OtaUpdateActivity open() {
        return Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
    }

    @Test
    public void currentFirmwareShowsNewestVersionAndCloses() throws Exception {
        // The provider announces version 100, and the request shows the device reporting firmware
        // "100", so the screen finds nothing newer.
        host.provider.otaVersion = 100L;
        OtaUpdateActivity ota = open();
        waitFor(1000, () -> ota.mBtn.getVisibility() == View.VISIBLE);
        assertEquals("KORISTITE NAJNOVIJU VERZIJU SOFTVERA", ota.mOtaTitle.getText().toString());
        assertEquals("ZATVORI", ota.mBtn.getText().toString());
        assertEquals("100", host.provider.lastOta.get("firmware"));
        assertEquals("SN0001", host.provider.lastOta.get("sn"));
        assertEquals("MTS-STB-1", host.provider.lastOta.get("model"));
        ota.mBtn.performClick();
        assertTrue(ota.isFinishing());
    }

    @Test
    public void updateDownloadsWithProgressAndIsHandedToRecovery() throws Exception {
        OtaUpdateActivity ota = open();
        waitFor(1000, () -> ota.mOtaTitle.getText().toString().equals("NADOGRADNJA SOFTVERA"));
        assertEquals("OTKAŽI", ota.mBtn.getText().toString());
        // The button turns from cancel to finish when the download is done, and the file then
        // holds all 300000 bytes.
        waitFor(1000, () -> ota.mBtn.getText().toString().equals("ZAVRŠI"));
        assertEquals("100%", ota.mProgressText.getText().toString());
        assertEquals(300_000, update.length());
        ota.mBtn.performClick();
        // size and md5 match, so the file reaches RecoverySystem, which refuses its missing signature
        assertTrue(ShadowLog.getLogsForTag("RSET").stream().anyMatch(l -> l.msg.equals("PACKAGE SIGNATURE NOT VALID")));
        assertTrue(ota.isFinishing());
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesTheFile() throws Exception {
        // The download is slowed to 50000 bytes per second, so it is still running when cancel is
        // pressed.
        host.provider.bytesPerSecond = 50_000;
        OtaUpdateActivity ota = open();
        waitFor(1000, () -> update.length() > 0 && ota.mProgressText.getText().length() > 0);
        SecurityManager previous = System.getSecurityManager();
        // the cancel ends the process with System.exit, which the test has to survive
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            ota.mBtn.performClick();
        } finally {
            System.setSecurityManager(previous);
        }
        assertFalse(update.exists());
        // After cancel, the partial file is gone and otaState is back to 0.
        assertEquals(0, ota.otaState);
        assertTrue(ota.isFinishing());
    }

    @Test
    public void badMd5ClosesTheScreenWithoutRecovery() throws Exception {
        OtaUpdateActivity ota = open();
        // Once mInitCheck reaches 2 the file is swapped for zero bytes of the same size. The
        // downloaded bytes then fail the MD5 check, as the log line confirms.
        waitFor(1000, () -> ota.mInitCheck == 2);
        byte[] corrupted = new byte[300_000];
        host.provider.files.put("fw-101.zip", corrupted);
        waitFor(1000, () -> ota.mBtn.getText().toString().equals("ZAVRŠI"));
        ota.mBtn.performClick();
        assertTrue(ShadowLog.getLogsForTag("RSET").stream().anyMatch(l -> l.msg.equals("THERE IS ERROR HERE MD5OK: false")));
        assertTrue(ota.isFinishing());
    }

    @Test
    public void parseXmlReadsTheFieldsAndMd5IsCheckedWithoutLeadingZeros() throws Exception {
        OtaUpdateActivity ota = Robolectric.buildActivity(OtaUpdateActivity.class).get();
        assertEquals(1, ota.parseXml("<update><version>7</version><url>https://x/fw.zip</url><size>12</size>"
                + "<md5sum>0abc</md5sum><desc>New</desc></update>"));
        assertEquals(Arrays.asList("7", "https://x/fw.zip", "12", "0abc", "New"), Arrays.asList(ota.otaRespArr).subList(0, 5));
        assertEquals(12, ota.mFileSize);
        // An unclosed tag makes parseXml return 0.
        assertEquals(0, ota.parseXml("<update><size>12</size"));

        File file = folder.newFile("f.bin");
        Files.write(file.toPath(), "firmware".getBytes());
        String md5 = ProviderServer.md5("firmware".getBytes());
        assertTrue(OtaUpdateActivity.checkMd5(md5.toUpperCase(), file));
        // Every copy of the character at index 5 is replaced by a different hex letter, so the
        // checksum no longer matches and checkMd5 must fail.
        assertFalse(OtaUpdateActivity.checkMd5(md5.replace(md5.charAt(5), md5.charAt(5) == 'a' ? 'b' : 'a'), file));
    }
}
