// The start: Unity, the host that loads this code, can't run here, so this example plays its part
// under Robolectric. It starts the app from its manifest, then makes some of the calls that the
// game's scripts make and prints what comes back.
//   mvn -q test-compile exec:exec -Dexample.args="BASE_URL FILE..."

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.backgrounddownload.BackgroundDownload;
import com.unity3d.backgrounddownload.CompletionReceiver;
import com.unity3d.backgrounddownload.DownloadService;
import com.unity3d.player.UnityPlayer;
import com.valvirio.hoshinodq.EarthUnityPlayerActivity;
import com.valvirio.hoshinodq.ExternalStorage;
import com.valvirio.hoshinodq.GCMRegistration;
import com.valvirio.hoshinodq.SystemScreenInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs under Robolectric's runner so that the Android classes the plugins touch resolve to a
 * simulated framework, which is why main hands this class to JUnit instead of calling run itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * Exits with 0 only when every test in the class passed, after printing each failure's stack
     * trace, so a shell script can check the outcome.
     */
    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the arguments go through a property.
        System.setProperty("startgame.args", String.join(" ", args));
        Result result = JUnitCore.runClasses(StartGame.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // args[0] is the base URL and the rest are file names under it; with no arguments the
        // property is "", which splits to one empty element, so args.length is 1 and the download
        // part is skipped.
        String[] args = System.getProperty("startgame.args", "").trim().split("\\s+");

        // setup() takes the activity through create, start and resume, so the player is running
        // and UnityPlayer.currentActivity is set before the plugin calls below.
        Activity activity = Robolectric.buildActivity(EarthUnityPlayerActivity.class).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity: " + UnityPlayer.currentActivity.getClass().getName());
        System.out.println("screen: " + SystemScreenInfo.GetDisplayWidth(activity) + " x "
                + SystemScreenInfo.GetDisplayHeight(activity) + ", navigation bar: " + SystemScreenInfo.hasNavBar(activity));

        ExternalStorage.SaveText("save/", "note.txt", "line one\nline two");
        // LoadText joins lines with CRLF, so "line one\nline two" comes back with "\r\n"; the
        // replace escapes it to keep the printed result on one line.
        System.out.println("text saved and loaded: " + ExternalStorage.LoadText("save/", "note.txt").replace("\r\n", "\\r\\n"));

        if (args.length >= 2) {
            File folder = new File(Environment.getExternalStorageDirectory(), "download");
            folder.mkdirs();
            // 1 << 20 gives 1048576 blocks each for total, free and available, so the service's
            // free-space check passes; with too few blocks it reports STORAGE_SPACE_LOW instead.
            ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20);
            // Synchronized because the callback and the polling loop below may run on different
            // threads.
            final List<String> done = Collections.synchronizedList(new ArrayList<String>());
            // Each report reads "name: status error"; a success has status s and an empty error,
            // e.g. "a.txt: s ".
            CompletionReceiver.setCallback((file, status, err) -> done.add(file + ": " + status + " " + err));
            for (int i = 1; i < args.length; i++) {
                BackgroundDownload.addDownloadInfo(args[i]);
            }
            BackgroundDownload.setParallelNum(2);
            BackgroundDownload.startDownload(activity, args[0], folder.getPath());
            // startDownload only asks for the service, and Robolectric records that request
            // without running it, so the intent is taken here and the service built and started by
            // hand.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            // Caps the wait at 60 seconds so a download that never finishes doesn't keep the
            // example running.
            long until = System.currentTimeMillis() + 60000;
            // One report is expected per file name, args.length - 1 in all; for "BASE a b" that is
            // 2.
            while (done.size() < args.length - 1 && System.currentTimeMillis() < until) {
                // Runs work posted to the main looper, where pending broadcasts such as the
                // completion reports get delivered.
                shadowOf(Looper.getMainLooper()).idle();
                // After a failure the run holds every task until the scripts resume it.
                BackgroundDownload.ResumeDownload();
                Thread.sleep(50);
            }
            // Ends the run whether or not every file reported before the deadline.
            BackgroundDownload.EndDownload();
            for (String line : done) {
                System.out.println("download reported " + line);
            }
            for (int i = 1; i < args.length; i++) {
                File file = new File(folder, args[i]);
                // A file that failed, for example on a 404 or low storage, shows as absent.
                System.out.println("in " + folder + ": " + args[i] + " " + (file.exists() ? file.length() + " bytes" : "absent"));
            }
        }

        GCMRegistration.RegisterDevice(activity, "example-sender", "PushObject");
        // Registration answers asynchronously, so the looper is run and the thread waits before
        // the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        // getDeviceToken gives "fcm:", the package, the sender ID and the token joined by colons,
        // or "" when the sender ID is empty.
        System.out.println("FCM token: " + EarthUnityPlayerActivity.getDeviceToken("example-sender"));

        // UnityPlayer logs each UnitySendMessage under its TAG as "UnitySendMessage(object,
        // method, message)", so these lines replay every message the scripts would have received.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("to Unity: " + item.msg);
        }
    }
}
