/*
 * Robolectric tests that drive MainActivity through intents and check the scripts it hands the
 * page, recorded by Host since no JavaScript runs. setUp calls Host.install first, so each test
 * starts with no recorded calls. A test builds an intent (routed checks the manifest sends it to
 * MainActivity), launches or feeds it through onNewIntent, then answers hook calls through
 * Host.answer so queued items move on. Shared audio comes from files written to outbox and served
 * by the SharedFiles provider, and lands in the tangent-shares cache. Sparse files give large
 * lengths and backdated ages to the sweep and size tests.
 */
package my.tangent.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final long MIB = 1024L * 1024L;
    /**
     * Captures five groups: a 32-hex-digit id, a path, a display name, a MIME type and a decimal
     * byte count; the tests expect the path to be the file named by the id inside shares.
     */
    private static final Pattern AUDIO_REF = Pattern.compile(
            "handleTangentNativeSharedAudioRef\\('([0-9a-f]{32})','([^']*)','([^']*)','([^']*)',(\\d+)\\)");

    private Context app;
    private File shares;
    private File outbox;

    @Before
    public void setUp() {
        // Must run before any activity is built: it clears the recorded calls and the main-thread
        // flag and registers the provider.
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Not created here; the too-large test relies on it not existing unless the app creates
        // it.
        shares = new File(app.getCacheDir(), "tangent-shares");
        outbox = new File(app.getFilesDir(), "outbox");
        outbox.mkdirs();
    }

    /** The intent, after checking that the manifest routes it to MainActivity. */
    private Intent routed(Intent intent) {
        // If no activity matches, resolveActivity returns null and this line throws, failing the
        // test as surely as a wrong target.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        return intent;
    }

    private static Intent capture(String word) {
        return new Intent("my.tangent.app.ACTION_CAPTURE").putExtra("tangent_action", word);
    }

    private Intent shareAudio(Uri... streams) {
        // One stream goes as ACTION_SEND with a single Uri extra and a concrete type; two or more
        // go as ACTION_SEND_MULTIPLE with a list.
        if (streams.length == 1) {
            return routed(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, streams[0]));
        }
        return routed(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(streams))));
    }

    /** Another app's file, shared through its provider. */
    private Uri offered(String name, byte[] bytes) throws Exception {
        File file = new File(outbox, name);
        Files.write(file.toPath(), bytes);
        return Host.SharedFiles.uriOf(file);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so the same length always gives the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** A sparse file: its length without its bytes on disk. */
    private static File sparse(File dir, String name, long length, long ageMs) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Extends the file without writing data, so a 600 MiB length costs no copying here.
            raf.setLength(length);
        }
        // Backdates the modification time by ageMs, which the sweep reads as the file's age.
        file.setLastModified(System.currentTimeMillis() - ageMs);
        return file;
    }

    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (Host.Call call : Host.hookCalls()) scripts.add(call.script);
        return scripts;
    }

    /** The scripts handed to the page until the queues are empty, every hook answering true. */
    private static List<String> answerAll() {
        // answer skips calls already answered, so an empty result means idling posted no new hook
        // call and every queue has drained.
        while (!Host.answer("true").isEmpty()) {
            // Each answer lets the next queued item through.
        }
        return scripts();
    }

    private static String last() {
        List<String> scripts = scripts();
        return scripts.get(scripts.size() - 1);
    }

    private static List<Matcher> audioRefs(List<String> scripts) {
        List<Matcher> refs = new ArrayList<>();
        for (String script : scripts) {
            Matcher ref = AUDIO_REF.matcher(script);
            // find takes the first match only; scripts without an audio ref, such as the too-large
            // call, are skipped.
            if (ref.find()) refs.add(ref);
        }
        return refs;
    }

    @Test
    public void startLoadsTheAppPageFromTheAssetsWithTheLaunchTheme() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("my.tangent.app");
        MainActivity activity = Host.launch(launcher).get();

        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("public/index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("window.TangentNativeAction = function"));
        }
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                app.getPackageManager().getActivityInfo(launcher.getComponent(), PackageManager.GET_META_DATA).theme);
        // A plain launch carries no action, so nothing is handed to the page.
        assertTrue(Host.hookCalls().isEmpty());
    }

    @Test
    public void sweepAtStartDeletesFilesOlderThanAnHourAndKeepsNewOnes() throws Exception {
        // 61 and 59 minutes straddle the one-hour limit from either side.
        File old = sparse(shares, "old", 10, 61 * 60 * 1000L);
        File fresh = sparse(shares, "fresh", 10, 59 * 60 * 1000L);

        Host.launch(null);

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void sweepOverTheSoftCapDeletesTheOldestFirst() throws Exception {
        // Three 100 MiB files, all under an hour old: only the size cap applies, and since
        // removing the oldest is enough, the cap lies at 200 MiB or more but below 300 MiB.
        File oldest = sparse(shares, "a", 100 * MIB, 30 * 60 * 1000L);
        File middle = sparse(shares, "b", 100 * MIB, 20 * 60 * 1000L);
        File newest = sparse(shares, "c", 100 * MIB, 10 * 60 * 1000L);

        Host.launch(null);

        assertFalse(oldest.exists());
        assertTrue(middle.exists() && newest.exists());
    }

    @Test
    public void eachShortcutAndADeepLinkReachTheActionHookInOrder() throws Exception {
        List<Intent> shortcuts = new ArrayList<>();
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            // Each intent tag starts a new Intent; each extra tag that follows attaches to the
            // latest one.
            if (xml.getName().equals("intent")) {
                shortcuts.add(new Intent(xml.getAttributeValue(ANDROID, "action")).setClassName(
                        xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass")));
            } else if (xml.getName().equals("extra")) {
                shortcuts.get(shortcuts.size() - 1).putExtra(xml.getAttributeValue(ANDROID, "name"), xml.getAttributeValue(ANDROID, "value"));
            }
        }
        // Guards the order assumed below: the first shortcut gives 'react', the second 'clip'.
        assertEquals(2, shortcuts.size());

        // The first arrives at cold start, the others through onNewIntent.
        ActivityController<MainActivity> controller = Host.launch(routed(shortcuts.get(0)));
        controller.newIntent(routed(shortcuts.get(1)));
        String link = app.getString(R.string.custom_url_scheme) + "://capture?action=mark";
        controller.newIntent(routed(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)));
        Host.idle();
        // The queue hands out one item at a time; the second waits until the first hook answers
        // true.
        assertEquals("the others wait behind the unanswered first", 1, scripts().size());

        List<String> scripts = answerAll();
        assertEquals(3, scripts.size());
        // The full wrapper is checked once here: the hook's result counts only when it is exactly
        // true.
        assertTrue(scripts.get(0).contains("return window.TangentNativeAction('react') === true;"));
        assertTrue(scripts.get(1).contains("window.TangentNativeAction('clip')"));
        assertTrue(scripts.get(2).contains("window.TangentNativeAction('mark')"));
    }

    @Test
    public void unknownWordsAndTheSameIntentWithinASecondAreIgnored() {
        ActivityController<MainActivity> controller = Host.launch(routed(capture("dance")));
        // Not routed, and with an unknown action word, so it must also give no script.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("my.tangent.app://capture?action=jump")));
        Host.idle();
        assertTrue(Host.hookCalls().isEmpty());

        controller.newIntent(capture("mark"));
        answerAll();
        // 999 ms after the first 'mark', the same intent is dropped, so the running total of
        // scripts stays 1.
        Host.idleFor(999);
        controller.newIntent(capture("mark"));
        assertEquals(1, answerAll().size());
        // At 1000 ms the same intent counts again and the total rises to 2; answerAll returns
        // every script so far, not just new ones.
        Host.idleFor(1);
        controller.newIntent(capture("mark"));
        assertEquals(2, answerAll().size());
    }

    @Test
    public void anAnswerOtherThanTrueIsRetriedAfter250msAndTheHeadDroppedAfter60Retries() {
        ActivityController<MainActivity> controller = Host.launch(capture("react"));
        controller.newIntent(capture("clip"));

        // Any answer other than true leaves 'react' at the head; its retry is due 250 ms later,
        // not at 249.
        Host.answer("false");
        Host.idleFor(249);
        assertEquals(1, scripts().size());
        Host.idleFor(1);
        assertEquals(2, scripts().size());

        // Counts the 'react' scripts seen: the first try plus the retry at 250 ms make 2; each
        // loop answers null and waits one retry interval until 'clip' takes over.
        int tries = 2;
        while (tries < 100) {
            Host.answer("null");
            Host.idleFor(250);
            if (!last().contains("('react')")) break;
            tries++;
        }
        assertEquals("the first try and 60 retries", 61, tries);
        assertTrue(last().contains("('clip')"));
    }

    @Test
    public void sharedTextReachesTheShareHookAsAnEscapedStringLiteral() {
        // Holds a quote, a backslash, a newline and U+2028, each of which must be escaped to keep
        // the JavaScript string literal intact.
        String text = "it's a \\ path\nnext\u2028line";
        Host.launch(routed(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)));

        List<String> scripts = answerAll();
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).contains("window.TangentNativeShare('it\\'s a \\\\ path\\nnext\\u2028line') === true"));
    }

    @Test
    public void sharedAudioIsCopiedToTheShareCacheAndHandedOverOnce() throws Exception {
        byte[] bytes = randomBytes(200_000);
        Host.launch(shareAudio(offered("song.mp3", bytes)));

        List<Matcher> refs = audioRefs(answerAll());
        // One hook call means the file was handed over exactly once.
        assertEquals(1, Host.hookCalls().size());
        Matcher ref = refs.get(0);
        assertEquals(new File(shares, ref.group(1)).getAbsolutePath(), ref.group(2));
        assertEquals("song.mp3", ref.group(3));
        assertEquals("audio/mpeg", ref.group(4));
        assertEquals("200000", ref.group(5));
        assertArrayEquals(bytes, Files.readAllBytes(new File(ref.group(2)).toPath()));
        // The provider sets this flag if it is opened on the main looper, so false shows the copy
        // ran on a background looper.
        assertFalse("copied off the main thread", Host.SharedFiles.openedOnMainThread);
    }

    @Test
    public void severalStreamsAreEachCopiedAndAnEmptyStreamGivesNothing() throws Exception {
        byte[] first = randomBytes(3000);
        byte[] second = randomBytes(5000);
        // The empty stream sits in the middle to show it is skipped without stopping the streams
        // after it.
        Host.launch(shareAudio(offered("a.wav", first), offered("empty.mp3", new byte[0]), offered("b.ogg", second)));

        List<Matcher> refs = audioRefs(answerAll());
        assertEquals(2, Host.hookCalls().size());
        assertEquals("a.wav", refs.get(0).group(3));
        // audio/x-wav is the type the provider guesses from the .wav name, so the MIME type comes
        // from the provider.
        assertEquals("audio/x-wav", refs.get(0).group(4));
        assertArrayEquals(first, Files.readAllBytes(new File(refs.get(0).group(2)).toPath()));
        assertEquals("b.ogg", refs.get(1).group(3));
        assertEquals("5000", refs.get(1).group(5));
        assertArrayEquals(second, Files.readAllBytes(new File(refs.get(1).group(2)).toPath()));
        // Two files, so the empty stream left no file in the cache.
        assertEquals(2, shares.list().length);
    }

    @Test
    public void aStreamDeclaredOver500MiBGivesTheTooLargeCallOnceAndNoFile() throws Exception {
        // 600 MiB exceeds the limit of 524288000 bytes, which is 500 × 1024 × 1024, the number the
        // expected script passes.
        Host.launch(shareAudio(Host.SharedFiles.uriOf(sparse(outbox, "concert.mp3", 600 * MIB, 0))));

        assertEquals(Arrays.asList(
                "(function(){if(window.handleTangentNativeSharedAudioTooLarge){return window.handleTangentNativeSharedAudioTooLarge('concert.mp3',524288000) === true;}return false;})()"),
                answerAll());
        // The cache folder does not even exist, so the size was refused before any copy began.
        assertFalse("not even a partial copy was begun", shares.exists());
    }

    @Test
    public void audioSharedWhileTheFirstIsUnansweredIsQueuedBehindIt() throws Exception {
        // Launched without an intent, so both shares arrive through onNewIntent.
        ActivityController<MainActivity> controller = Host.launch(null);
        controller.newIntent(shareAudio(offered("a.mp3", randomBytes(10))));
        controller.newIntent(shareAudio(offered("b.mp3", randomBytes(20))));
        Host.idle();
        assertEquals(1, Host.hookCalls().size());

        List<Matcher> refs = audioRefs(answerAll());
        assertEquals(2, refs.size());
        assertEquals("a.mp3", refs.get(0).group(3));
        assertEquals("b.mp3", refs.get(1).group(3));
    }
}
