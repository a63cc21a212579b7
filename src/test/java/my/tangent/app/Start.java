package my.tangent.app;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README.md): runs MainActivity in Robolectric from the launcher intent, or
 * from the intent that -Dtext, -Daudio (paths, comma-separated), -Daction or -Dlink describes,
 * prints each script it hands the page and answers it with "true", as the page's hook does, then
 * lists the share cache. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.install();
        MainActivity activity = Host.launch(intentFromOptions()).get();
        System.out.println("Page: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (int quiet = 0; quiet < 8; quiet++) {
            for (Host.Call call : Host.answer("true")) {
                System.out.println("JS> " + call.script);
                quiet = 0;
            }
            Host.idleFor(250);
        }
        File[] cached = new File(activity.getCacheDir(), "tangent-shares").listFiles();
        if (cached == null) cached = new File[0];
        System.out.println("Share cache: " + cached.length + " file(s)");
        for (File file : cached) {
            System.out.println("  " + file + " (" + file.length() + " bytes)");
        }
    }

    private static Intent intentFromOptions() {
        String text = System.getProperty("text");
        String audio = System.getProperty("audio");
        String action = System.getProperty("action");
        String link = System.getProperty("link");
        if (text != null) {
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }
        if (audio != null) {
            ArrayList<Uri> streams = new ArrayList<>();
            for (String path : audio.split(",")) {
                streams.add(Host.SharedFiles.uriOf(new File(path.trim())));
            }
            if (streams.size() == 1) {
                return new Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, streams.get(0));
            }
            return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        }
        if (action != null) {
            return new Intent("my.tangent.app.ACTION_CAPTURE").putExtra("tangent_action", action);
        }
        if (link != null) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("my.tangent.app");
    }
}
