/*
 * Robolectric tests drive MainActivity through its buttons and check the status line in text1 and
 * the intents the activity starts. setUp registers one mounted, non-removable volume in the shadow
 * StorageManager and then launches the activity. The unpacking test adds a removable and an
 * unmounted volume, starts the copy, polls the main looper until the expected files match the
 * bundled assets byte for byte and the status reads 完成, and then checks that the install button
 * opens the copied apk.
 */
package com.zensatra.etsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File volume;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The volume is registered before the activity is built, so it is already in the shadow
        // StorageManager when the activity is created.
        volume = addVolume("sdcard", Environment.MEDIA_MOUNTED, false);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest declares no launcher activity, instead of building the
        // activity from a null intent.
        assertNotNull(launch);
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Makes a temporary folder, registers it as a volume for the current user with the given name,
     * state and removable flag, and returns the folder so a test can inspect what was written
     * there; reusing a name makes newFolder throw.
     */
    private File addVolume(String name, String state, boolean removable) throws Exception {
        File dir = tmp.newFolder(name);
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(name, dir, name,
                Process.myUserHandle(), state).setIsRemovable(removable).build());
        return dir;
    }

    private TextView text1() {
        return activity.findViewById(R.id.text1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void startShowsStatusLineAndFourButtons() {
        assertNotNull(text1());
        assertEquals("安装数据包", ((Button) activity.findViewById(R.id.btn1)).getText().toString());
        assertEquals("安装程序", ((Button) activity.findViewById(R.id.btn2)).getText().toString());
        assertEquals("官网", ((Button) activity.findViewById(R.id.btn4)).getText().toString());
        assertEquals("QQ群", ((Button) activity.findViewById(R.id.btn5)).getText().toString());
    }

    @Test
    public void installBeforeDataPackageShowsError() {
        click(R.id.btn2);
        assertEquals("错误！请先安装数据包！", text1().getText().toString());
        // Besides the error text, no intent may be started when the data package is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void websiteButtonOpensSite() {
        click(R.id.btn4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://downloads.example/"), intent.getData());
    }

    @Test
    public void qqButtonOpensGroupCard() {
        click(R.id.btn5);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1"
                + "&card_type=group&source=qrcode&uin=100000000"), intent.getData());
    }

    @Test
    public void dataPackageIsUnpackedThenProgramInstalls() throws Exception {
        // Volumes listed after the right one would win, were they not passed over.
        File removable = addVolume("usb", Environment.MEDIA_MOUNTED, true);
        File unmounted = addVolume("card", Environment.MEDIA_UNMOUNTED, false);
        // Targets sit on the mounted, non-removable volume from setUp; the volumes added just
        // above must stay untouched.
        File obbDir = new File(volume, "Android/obb/com.eltechs.et");
        // Each pair is {asset name, directory it must end up in}: the obb and both apks go to the
        // obb folder and saolei.exe goes to ExaGear.
        String[][] expected = {
                {"main.41.com.eltechs.et.obb", obbDir.getPath()},
                {"et.apk", obbDir.getPath()},
                {"pj.apk", obbDir.getPath()},
                {"saolei.exe", new File(volume, "ExaGear").getPath()}};

        click(R.id.btn1);
        // The copy posts its progress back to the main looper, so each pass idles the looper to
        // handle those messages and sleeps 50 ms to let the worker move on; both conditions are
        // needed because the files can be complete before 完成 is shown. The loop gives up after 20
        // s.
        long end = System.currentTimeMillis() + 20000;
        while (!(done(expected) && "完成".equals(text1().getText().toString()))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("files copied byte for byte", done(expected));
        assertEquals("完成", text1().getText().toString());
        // Empty folders on the removable and unmounted volumes show that neither was chosen as the
        // target.
        assertEquals(0, removable.list().length);
        assertEquals(0, unmounted.list().length);

        click(R.id.btn2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File(obbDir, "et.apk")), intent.getData());
        // The install intent has to carry the apk MIME type together with the file URI of et.apk.
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    /**
     * Returns false at the first file that is missing or differs, so done(expected) is true only
     * when all four match their assets; a missing file reads as null rather than throwing, which
     * lets the polling loop call it before the copy finishes.
     */
    private boolean done(String[][] files) throws Exception {
        for (String[] file : files) {
            byte[] got = read(new File(file[1], file[0]));
            if (got == null || !Arrays.equals(asset(file[0]), got)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] asset(String name) throws Exception {
        // The relative path is resolved against the working directory, so the tests must run from
        // the module root.
        return Files.readAllBytes(new File("src/main/assets", name).toPath());
    }

    private static byte[] read(File file) throws Exception {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
