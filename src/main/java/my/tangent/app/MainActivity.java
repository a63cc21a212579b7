package my.tangent.app;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MainActivity extends BridgeActivity {
    private static final String EXTRA_TANGENT_ACTION = "tangent_action";
    private static final String ACTION_TANGENT_CAPTURE = "my.tangent.app.ACTION_CAPTURE";
    private static final long SHARE_CACHE_TTL_MS = 60L * 60L * 1000L;
    /**
     * 500 * 1024 * 1024 = 524,288,000, which stays within int range.
     */
    private static final int MAX_SHARED_AUDIO_BYTES = 500 * 1024 * 1024;
    private static final long SHARE_CACHE_SOFT_CAP_BYTES = 256L * 1024L * 1024L;
    private static final String SHARE_CACHE_DIR_NAME = "tangent-shares";
    /**
     * With the 250 ms retry delay, 60 attempts give each queued item about 15 s to find its JS
     * hook.
     */
    private static final int MAX_DISPATCH_ATTEMPTS = 60;

    /**
     * Shared audio payload that has been copied into our own cache directory.
     * The WebView receives the path plus metadata instead of the bytes.
     * Stale files are evicted by {@link #sweepOrphanShareCache} using a TTL
     * plus a soft total-size cap.
     */
    private static final class SharedAudioRef {
        final String token;
        final String absolutePath;
        final String name;
        final String mime;
        final long sizeBytes;

        SharedAudioRef(String token, String absolutePath, String name, String mime, long sizeBytes) {
            this.token = token;
            this.absolutePath = absolutePath;
            this.name = name;
            this.mime = mime;
            this.sizeBytes = sizeBytes;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<String> pendingTangentActions = new ArrayDeque<>();
    private String lastTangentIntentKey = null;
    private long lastTangentIntentAt = 0;

    private final ArrayDeque<String> pendingShareTexts = new ArrayDeque<>();
    private String lastShareKey = null;
    private long lastShareAt = 0;

    private final ArrayDeque<SharedAudioRef> pendingShareAudio = new ArrayDeque<>();
    private String lastShareAudioKey = null;
    private long lastShareAudioAt = 0;

    /** Display names of shared audio items that exceeded the byte cap,
     *  waiting to be reported to the WebView. */
    private final ArrayDeque<String> pendingTooLargeAudio = new ArrayDeque<>();
    /** Whether a dispatch chain for pendingTooLargeAudio runs; read and set on the main thread. */
    private boolean tooLargeChainRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Best-effort sweep of leftover files in the share cache before
        // handling the launch intent, which BridgeActivity.onCreate hands to onNewIntent.
        sweepOrphanShareCache();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        // Replacing the stored intent makes later getIntent() calls return the newest one rather
        // than the launch intent.
        setIntent(intent);
        // Each handler filters on action and type, so one intent reaches at most one path. Text
        // and audio shares are both ACTION_SEND and are told apart by the text/ or audio/ type
        // prefix.
        handleTangentIntent(intent);
        handleSendIntent(intent);
        handleSendAudioIntent(intent);
    }

    private void handleTangentIntent(Intent intent) {
        if (intent == null) return;
        String intentAction = intent.getAction();
        // A null action is let through, so an intent with no action is still checked for an action
        // extra or query parameter.
        if (intentAction != null && !Intent.ACTION_VIEW.equals(intentAction) && !Intent.ACTION_MAIN.equals(intentAction) && !ACTION_TANGENT_CAPTURE.equals(intentAction)) {
            return;
        }

        String action = readTangentAction(intent);
        if (action == null) return;

        // getDataString() or the extra may be null, in which case "null" becomes part of the key.
        // An extra-based action and a data-based action with the same word therefore get different
        // keys.
        String dedupKey = action + ":" + intent.getDataString() + ":" + intent.getStringExtra(EXTRA_TANGENT_ACTION);
        long now = SystemClock.uptimeMillis();
        // A repeat of the same key within 1000 ms is ignored. uptimeMillis is monotonic, so
        // changes to the wall clock cannot open or close this window.
        if (dedupKey.equals(lastTangentIntentKey) && now - lastTangentIntentAt < 1000) return;
        lastTangentIntentKey = dedupKey;
        lastTangentIntentAt = now;

        if (pendingTangentActions.size() < 16) {
            pendingTangentActions.addLast(action);
        }
        // A dispatch chain starts only when this entry is the sole one in the queue. Otherwise a
        // chain is already running and reaches this entry after the head is delivered or dropped.
        // When the queue is full at 16, the action is discarded, but its dedup key is still
        // recorded.
        if (pendingTangentActions.size() == 1) {
            dispatchPendingTangentAction(0);
        }
    }

    private String readTangentAction(Intent intent) {
        if (intent == null) return null;
        String action = intent.getStringExtra(EXTRA_TANGENT_ACTION);
        if (action == null) {
            Uri data = intent.getData();
            if (data != null) {
                action = data.getQueryParameter("action");
            }
        }
        // Anything outside the three accepted words returns null, and so does a null action,
        // because equals on a literal is false for null.
        if (!"react".equals(action) && !"clip".equals(action) && !"mark".equals(action)) {
            return null;
        }
        return action;
    }

    private void dispatchPendingTangentAction(int attempt) {
        final String action = pendingTangentActions.peekFirst();
        if (action == null) return;

        // Retry until the bridge is available.
        if (bridge == null) {
            retryDispatch(attempt);
            return;
        }

        // The action is always one of the three fixed words accepted by readTangentAction, so it
        // is placed inside quotes without going through jsStringLiteral.
        String js =
                "(function(){" +
                        "if(window.TangentNativeAction){" +
                        "return window.TangentNativeAction('" + action + "') === true;" +
                        "}return false;})()";

        // The callback gets the evaluated value as a string. Only the literal "true" counts as
        // delivered, so a missing hook or any other return value leads to a retry of the same head
        // item.
        bridge.eval(js, value -> {
            if ("true".equals(value)) {
                pendingTangentActions.pollFirst();
                if (!pendingTangentActions.isEmpty()) {
                    dispatchPendingTangentAction(0);
                }
            } else {
                retryDispatch(attempt);
            }
        });
    }

    /**
     * Each head item gets up to 60 retries 250 ms apart, about 15 s, before it is dropped. The
     * next item then starts again at attempt 0.
     */
    private void retryDispatch(int attempt) {
        if (attempt >= MAX_DISPATCH_ATTEMPTS) {
            pendingTangentActions.pollFirst();
            if (!pendingTangentActions.isEmpty()) {
                mainHandler.postDelayed(() -> dispatchPendingTangentAction(0), 250);
            }
            return;
        }
        mainHandler.postDelayed(() -> dispatchPendingTangentAction(attempt + 1), 250);
    }

    /**
     * Text share path: a single Intent.ACTION_SEND with MIME type text/*. Mirrors
     * handleTangentIntent's deduplication and dispatch-when-ready pattern.
     * Stored as a queue rather than a single slot so several shares are
     * delivered in order.
     */
    private void handleSendIntent(Intent intent) {
        if (intent == null) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        String baseType = intent.getType();
        if (baseType == null || !baseType.startsWith("text/")) return;
        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (raw == null) return;
        String text = raw.toString();
        if (text.length() == 0) return;

        String dedupKey = "send:" + text;
        long now = SystemClock.uptimeMillis();
        if (dedupKey.equals(lastShareKey) && now - lastShareAt < 1000) return;
        lastShareKey = dedupKey;
        lastShareAt = now;

        if (pendingShareTexts.size() < 16) {
            pendingShareTexts.addLast(text);
        }
        if (pendingShareTexts.size() == 1) {
            dispatchPendingShare(0);
        }
    }

    private void dispatchPendingShare(int attempt) {
        final String text = pendingShareTexts.peekFirst();
        if (text == null) return;
        if (bridge == null) {
            retryShareDispatch(attempt);
            return;
        }
        String js =
                "(function(){" +
                        "if(window.TangentNativeShare){" +
                        "return window.TangentNativeShare(" + jsStringLiteral(text) + ") === true;" +
                        "}return false;})()";
        bridge.eval(js, value -> {
            if ("true".equals(value)) {
                pendingShareTexts.pollFirst();
                if (!pendingShareTexts.isEmpty()) {
                    dispatchPendingShare(0);
                }
            } else {
                retryShareDispatch(attempt);
            }
        });
    }

    private void retryShareDispatch(int attempt) {
        if (attempt >= MAX_DISPATCH_ATTEMPTS) {
            // Drop the oldest queued text — holding it forever would keep the
            // queue alive. New retries kick off if more entries are present.
            pendingShareTexts.pollFirst();
            if (!pendingShareTexts.isEmpty()) {
                mainHandler.postDelayed(() -> dispatchPendingShare(0), 250);
            }
            return;
        }
        mainHandler.postDelayed(() -> dispatchPendingShare(attempt + 1), 250);
    }

    /**
     * Audio share path: a single Intent.ACTION_SEND with MIME type audio/*, or
     * Intent.ACTION_SEND_MULTIPLE with one or more audio URIs.
     *
     * Files are streamed into {@code getCacheDir()/tangent-shares/<token>} as
     * the bytes arrive, so peak Java heap stays bounded regardless of file
     * size. We hand the WebView a path + metadata.
     *
     * Files larger than {@link #MAX_SHARED_AUDIO_BYTES} are not kept and the
     * WebView receives a "too large" notice instead.
     */
    private void handleSendAudioIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        boolean isSingle = Intent.ACTION_SEND.equals(action);
        boolean isMulti = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!isSingle && !isMulti) return;
        String baseType = intent.getType();
        if (baseType == null || !baseType.startsWith("audio/")) return;

        final List<Uri> uris = new ArrayList<>();
        if (isSingle) {
            Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        } else {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) uris.addAll(many);
        }
        if (uris.isEmpty()) return;

        // A large file takes long to copy, so the copies run on the bridge's background thread, one
        // share after another, and the refs are queued back on the main thread, where the dispatch
        // chains run.
        bridge.execute(() -> {
            final List<SharedAudioRef> copies = new ArrayList<>();
            for (Uri uri : uris) copies.add(readSharedAudio(uri));
            mainHandler.post(() -> {
                // As in the other handlers, a dispatch chain starts only when its queue held nothing.
                boolean audioChainIdle = pendingShareAudio.isEmpty();
                for (int i = 0; i < uris.size(); i++) {
                    final Uri uri = uris.get(i);
                    SharedAudioRef sa = copies.get(i);
                    if (sa == null) continue;
                    // The copy is written before this check, so a duplicate, or an item that does not
                    // fit in the queue, must have its cache file deleted here. Including the size means
                    // a reshare of the same URI with a different length counts as new.
                    String dedupKey = "audio:" + uri.toString() + ":" + sa.sizeBytes;
                    long now = SystemClock.uptimeMillis();
                    if (dedupKey.equals(lastShareAudioKey) && now - lastShareAudioAt < 1000) {
                        // Delete the dup we just wrote — otherwise the cache leaks.
                        new File(sa.absolutePath).delete();
                        continue;
                    }
                    lastShareAudioKey = dedupKey;
                    lastShareAudioAt = now;
                    if (pendingShareAudio.size() < 16) {
                        pendingShareAudio.addLast(sa);
                    } else {
                        // Queue full — drop and free disk.
                        new File(sa.absolutePath).delete();
                    }
                }
                if (audioChainIdle && !pendingShareAudio.isEmpty()) {
                    dispatchPendingShareAudio(0);
                }
                // readSharedAudio may have queued too-large names on that thread, so they are
                // reported after the regular refs start dispatching, unless a chain already runs.
                synchronized (pendingTooLargeAudio) {
                    if (!tooLargeChainRunning && !pendingTooLargeAudio.isEmpty()) {
                        tooLargeChainRunning = true;
                        dispatchPendingTooLargeAudio(0);
                    }
                }
            });
        });
    }

    private SharedAudioRef readSharedAudio(Uri uri) {
        if (uri == null) return null;
        try {
            ContentResolver cr = getContentResolver();
            String mime = cr.getType(uri);
            // Cheap upfront size guard — many providers know the size before
            // we open the stream. Providers that don't report the length fall
            // through to the streaming size guard inside the read loop below.
            long declaredLen = -1;
            try {
                AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
                if (afd != null) {
                    // getDeclaredLength() returns -1 when the provider does not know the length,
                    // so the check below is skipped and the streaming guard applies instead.
                    try { declaredLen = afd.getDeclaredLength(); } finally { afd.close(); }
                }
            } catch (Exception ignored) { /* not a fatal error; continue */ }
            if (declaredLen > MAX_SHARED_AUDIO_BYTES) {
                String name = guessNameFromUri(cr, uri);
                synchronized (pendingTooLargeAudio) {
                    pendingTooLargeAudio.addLast(name);
                }
                return null;
            }

            File dir = new File(getCacheDir(), SHARE_CACHE_DIR_NAME);
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // A random UUID with the dashes removed gives a 32-character hex name. It serves both
            // as the cache file name and as the token handed to the WebView.
            String token = UUID.randomUUID().toString().replace("-", "");
            File out = new File(dir, token);
            long total = 0;
            InputStream in = null;
            try {
                try {
                    in = cr.openInputStream(uri);
                    if (in == null) return null;
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        // read() returns -1 at end of stream; the "> 0" test also ends the loop on
                        // a zero-length read.
                        while ((n = in.read(buf)) > 0) {
                            total += n;
                            // The running total is checked before writing, so the file on disk
                            // never grows past the cap of 524,288,000 bytes.
                            if (total > MAX_SHARED_AUDIO_BYTES) {
                                // Read more than the cap; bail and drop the
                                // partial copy.
                                fos.close();
                                out.delete();
                                // Note the overflow for the WebView so the user
                                // gets the notice even though we never produced a ref.
                                String name = guessNameFromUri(cr, uri);
                                synchronized (pendingTooLargeAudio) {
                                    pendingTooLargeAudio.addLast(name);
                                }
                                return null;
                            }
                            fos.write(buf, 0, n);
                        }
                    }
                } finally {
                    if (in != null) in.close();
                }
            } catch (Exception copyError) {
                // Remove the partial copy.
                out.delete();
                return null;
            }
            // An empty stream produces neither a ref nor a too-large notice.
            if (total <= 0) {
                out.delete();
                return null;
            }
            String resolvedMime = (mime != null && mime.startsWith("audio/")) ? mime : "audio/mpeg";
            return new SharedAudioRef(token, out.getAbsolutePath(), guessNameFromUri(cr, uri), resolvedMime, total);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Walk the share cache directory and evict files that are either older
     * than {@link #SHARE_CACHE_TTL_MS} or push total size over
     * {@link #SHARE_CACHE_SOFT_CAP_BYTES}, oldest first. Called from onCreate.
     */
    private void sweepOrphanShareCache() {
        try {
            File dir = new File(getCacheDir(), SHARE_CACHE_DIR_NAME);
            if (!dir.isDirectory()) return;
            File[] files = dir.listFiles();
            if (files == null) return;
            // lastModified() is wall-clock time, so System.currentTimeMillis is used here rather
            // than uptimeMillis. With a TTL of 3,600,000 ms, a file written more than 1 h ago is
            // removed.
            long now = System.currentTimeMillis();
            // First pass: TTL eviction.
            for (File f : files) {
                if (now - f.lastModified() > SHARE_CACHE_TTL_MS) {
                    f.delete();
                }
            }
            // Second pass: soft total-size cap. Re-list after the TTL deletes.
            files = dir.listFiles();
            if (files == null || files.length == 0) return;
            long total = 0;
            for (File f : files) total += f.length();
            if (total <= SHARE_CACHE_SOFT_CAP_BYTES) return;
            // Sorting by modification time evicts the oldest files first, until the total is at
            // most 268,435,456 bytes.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                if (total <= SHARE_CACHE_SOFT_CAP_BYTES) break;
                long size = f.length();
                // The size is subtracted only when the delete succeeds. A file that cannot be
                // removed still counts, and the loop moves on to newer files.
                if (f.delete()) total -= size;
            }
        } catch (Exception ignored) {
            // Best-effort sweep; failures must not block startup.
        }
    }

    /**
     * The name is taken from the provider's DISPLAY_NAME first, then from the last path segment.
     * "shared.mp3" is used when neither yields anything, so the result is never null or empty.
     */
    private static String guessNameFromUri(ContentResolver cr, Uri uri) {
        if (uri == null) return "shared.mp3";
        if (cr != null && "content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (idx >= 0) {
                        String n = c.getString(idx);
                        if (n != null && !n.isEmpty()) {
                            // Only the part after the last '/' is kept, so a display name carrying
                            // a path becomes a bare file name.
                            int slash = n.lastIndexOf('/');
                            if (slash >= 0) n = n.substring(slash + 1);
                            if (!n.isEmpty()) return n;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Fall through to lastPathSegment.
            }
        }
        String path = uri.getLastPathSegment();
        if (path != null && !path.isEmpty()) {
            // getLastPathSegment() returns a decoded segment, so it can still contain '?' or '/'.
            // Both are trimmed here.
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            return !path.isEmpty() ? path : "shared.mp3";
        }
        return "shared.mp3";
    }

    /**
     * Dispatches one queued audio reference per call. We hand off the file
     * path plus metadata instead of the raw bytes, as the arguments
     * (token, absolutePath, name, mime, sizeBytes).
     */
    private void dispatchPendingShareAudio(int attempt) {
        final SharedAudioRef sa = pendingShareAudio.peekFirst();
        if (sa == null) return;
        if (bridge == null) {
            retryShareAudioDispatch(attempt);
            return;
        }
        // sizeBytes is passed as a number literal; the string args are
        // escaped by jsStringLiteral.
        String js =
                "(function(){" +
                        "if(window.handleTangentNativeSharedAudioRef){" +
                        "return window.handleTangentNativeSharedAudioRef(" +
                        jsStringLiteral(sa.token) + "," +
                        jsStringLiteral(sa.absolutePath) + "," +
                        jsStringLiteral(sa.name) + "," +
                        jsStringLiteral(sa.mime) + "," +
                        sa.sizeBytes + ") === true;" +
                        "}return false;})()";
        bridge.eval(js, value -> {
            if ("true".equals(value)) {
                pendingShareAudio.pollFirst();
                if (!pendingShareAudio.isEmpty()) {
                    dispatchPendingShareAudio(0);
                }
            } else {
                retryShareAudioDispatch(attempt);
            }
        });
    }

    private void retryShareAudioDispatch(int attempt) {
        if (attempt >= MAX_DISPATCH_ATTEMPTS) {
            // Drop the oldest queued ref — holding it forever would keep the
            // queue alive — and delete its cache file.
            SharedAudioRef dropped = pendingShareAudio.pollFirst();
            if (dropped != null && dropped.absolutePath != null) {
                try { new File(dropped.absolutePath).delete(); } catch (Exception ignored) {}
            }
            if (!pendingShareAudio.isEmpty()) {
                mainHandler.postDelayed(() -> dispatchPendingShareAudio(0), 250);
            }
            return;
        }
        mainHandler.postDelayed(() -> dispatchPendingShareAudio(attempt + 1), 250);
    }

    /**
     * Drains the too-large queue one item per round, passing the display name
     * and the byte cap to the JS hook; if the WebView isn't ready yet,
     * retries kick in.
     */
    private void dispatchPendingTooLargeAudio(int attempt) {
        // The head is read under the lock. The bridge call runs outside it.
        final String name;
        synchronized (pendingTooLargeAudio) {
            name = pendingTooLargeAudio.peekFirst();
        }
        if (name == null) return;
        if (bridge == null) {
            retryTooLargeAudioDispatch(attempt);
            return;
        }
        String js =
                "(function(){" +
                        "if(window.handleTangentNativeSharedAudioTooLarge){" +
                        "return window.handleTangentNativeSharedAudioTooLarge(" + jsStringLiteral(name) + "," + MAX_SHARED_AUDIO_BYTES + ") === true;" +
                        "}return false;})()";
        bridge.eval(js, value -> {
            if ("true".equals(value)) {
                synchronized (pendingTooLargeAudio) {
                    pendingTooLargeAudio.pollFirst();
                    if (!pendingTooLargeAudio.isEmpty()) {
                        dispatchPendingTooLargeAudio(0);
                    } else {
                        tooLargeChainRunning = false;
                    }
                }
            } else {
                retryTooLargeAudioDispatch(attempt);
            }
        });
    }

    private void retryTooLargeAudioDispatch(int attempt) {
        if (attempt >= MAX_DISPATCH_ATTEMPTS) {
            synchronized (pendingTooLargeAudio) {
                pendingTooLargeAudio.pollFirst();
                if (!pendingTooLargeAudio.isEmpty()) {
                    mainHandler.postDelayed(() -> dispatchPendingTooLargeAudio(0), 250);
                } else {
                    tooLargeChainRunning = false;
                }
            }
            return;
        }
        mainHandler.postDelayed(() -> dispatchPendingTooLargeAudio(attempt + 1), 250);
    }

    /**
     * Wrap a string as a single-quoted JS literal, escaping the handful of
     * characters that would otherwise break syntax or change interpretation
     * inside the bridge.eval() expression.
     *
     * We escape: backslash, single quote, the control characters that would
     * terminate a JS string literal, and the U+2028/U+2029 line/paragraph
     * separators which ECMAScript treats as line terminators.
     */
    private static String jsStringLiteral(String value) {
        // value must not be null, because length() is called on it. All current callers pass a
        // non-null string.
        StringBuilder out = new StringBuilder(value.length() + 16);
        out.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\u2028': out.append("\\u2028"); break;
                case '\u2029': out.append("\\u2029"); break;
                case '\t': out.append("\\t"); break;
                case '\f': out.append("\\f"); break;
                case '\b': out.append("\\b"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('\'');
        return out.toString();
    }
}
