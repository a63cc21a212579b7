// A stand-in for the parts of an Android device that Robolectric lacks; not part of the app.
package my.tangent.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's side of a run under Robolectric, for the tests and the start command: what a device
 * has and Robolectric lacks (an installed WebView package, a ServiceWorkerController), a record of
 * each script handed to the WebView, which runs no JavaScript, and another app's provider that
 * shares files by path.
 */
public final class Host {
    private Host() {}

    /** One evaluateJavascript call; answering it stands for the page's hook returning. */
    public static final class Call {
        public final String script;
        private final ValueCallback<String> callback;
        private boolean answered;

        Call(String script, ValueCallback<String> callback) {
            this.script = script;
            this.callback = callback;
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(new Call(script, callback));
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Another app's provider: content://AUTHORITY/PATH serves the file at /PATH. */
    public static class SharedFiles extends ContentProvider {
        static final String AUTHORITY = "my.tangent.test.files";
        /** Whether a file was opened on the main thread since install(). */
        static boolean openedOnMainThread;

        static Uri uriOf(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(uri.getPath());
            openedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Installs the host's parts; call it before an activity is built. */
    public static void install() {
        calls.clear();
        SharedFiles.openedOnMainThread = false;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
    }

    /** Creates, starts and resumes MainActivity as Android does for this intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs what is due on the background loopers, such as share copies, then on the main looper,
     * such as the scripts that the bridge posts.
     */
    public static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper, running what falls due, such as retries. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The scripts handed to the WebView so far that call one of MainActivity's page hooks. */
    public static List<Call> hookCalls() {
        List<Call> hooks = new ArrayList<>();
        for (Call call : calls) {
            if (call.script.contains("window.TangentNative") || call.script.contains("window.handleTangentNative")) {
                hooks.add(call);
            }
        }
        return hooks;
    }

    /** Answers every hook call not yet answered with this value, then runs what that posts. */
    public static List<Call> answer(String value) {
        List<Call> answered = new ArrayList<>();
        for (Call call : hookCalls()) {
            if (!call.answered) {
                call.answered = true;
                answered.add(call);
                call.callback.onReceiveValue(value);
            }
        }
        idle();
        return answered;
    }
}
