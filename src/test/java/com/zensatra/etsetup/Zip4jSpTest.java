/*
 * Tests Zip4jSp.Unzip against small zips built by zip(), where each entry's content is its own
 * name. recorder() collects the Message.what codes that Unzip posts to a main-looper handler, and
 * because extraction reports from another thread the tests idle the looper in a loop before
 * asserting. The tests cover full extraction with START, HANDLING and COMPLETED, a damaged archive
 * that ends in ERROR, and inputs that make Unzip throw at once.
 */
package com.zensatra.etsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Zip4jSpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipWithoutFilenameExtractsAllAndReportsProgress() throws Exception {
        // The nested entry checks that subdirectories are created under the output folder.
        File zip = zip("data.zip", "a.txt", "dir/b.txt");
        File outDir = tmp.newFolder("out");
        List<Integer> codes = new ArrayList<>();
        Handler handler = recorder(codes);

        Zip4jSp.Unzip(zip, outDir.getPath(), null, null, handler, false, null, null);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until COMPLETED is seen, idling the main looper so the posted codes
        // reach recorder.
        while (!codes.contains(CompressStatus.COMPLETED) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("a.txt", read(new File(outDir, "a.txt")));
        assertEquals("dir/b.txt", read(new File(outDir, "dir/b.txt")));
        assertEquals(CompressStatus.START, (int) codes.get(0));
        assertEquals(CompressStatus.HANDLING, (int) codes.get(1));
        // Only the first two codes and the last one are fixed; any number of progress codes may
        // come between them.
        assertEquals(CompressStatus.COMPLETED, (int) codes.get(codes.size() - 1));
    }

    @Test
    public void failedExtractionIsReportedAsErrorNotCompleted() throws Exception {
        // An archive whose entry lost its local header fails in zip4j's thread.
        File zip = zip("damaged.zip", "a.txt");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // Only the first byte changes, which spoils the first entry's local header signature while
        // the central directory at the end stays readable, so Unzip gets past its opening checks.
        bytes[0] = 'X';
        Files.write(zip.toPath(), bytes);
        List<Integer> codes = new ArrayList<>();
        Handler handler = recorder(codes);

        Zip4jSp.Unzip(zip, tmp.newFolder("out").getPath(), null, null, handler, false, null, null);
        // An output path that is a file fails before extraction starts: nothing is reported.
        assertThrows(Exception.class, () -> Zip4jSp.Unzip(zip, tmp.newFile("file").getPath(),
                null, null, handler, false, null, null));
        // A fixed 3 s wait is used instead of polling, because the test must show that COMPLETED
        // never arrives, and waiting for some end condition could not prove that.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(CompressStatus.ERROR, (int) codes.get(codes.size() - 1));
        assertFalse(codes.contains(CompressStatus.COMPLETED));
    }

    @Test
    public void unzipOfNonZipFileThrows() throws Exception {
        File notZip = tmp.newFile("plain.txt");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A null handler is enough here because Unzip throws before it would post anything.
        assertThrows(Exception.class, () -> Zip4jSp.Unzip(notZip, tmp.newFolder("out").getPath(),
                null, null, null, false, null, null));
    }

    /** Makes a zip whose entries each hold their own name. */
    private File zip(String zipName, String... entries) throws Exception {
        // try-with-resources closes the stream, which writes the central directory; without the
        // close the file would not read as a zip.
        File zip = tmp.newFile(zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : entries) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Messages are handled only while the test idles the main looper, which runs on the test's own
     * thread, so codes is filled and read on that one thread.
     */
    private static Handler recorder(List<Integer> codes) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
    }

    private static String read(File file) throws Exception {
        // Decodes as UTF-8 to match zip(), so an extracted file's text equals its entry name.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
