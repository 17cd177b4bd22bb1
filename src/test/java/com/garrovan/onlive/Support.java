/*
 * Static helpers shared by the tests: sign-in through AccountPicker, main-looper control, and
 * blocking Firestore reads and writes by slash path. Every Firestore helper goes through await,
 * which idles the main looper and then takes the task's result, so the task must be done by then.
 * image writes real PNG files for code that loads pictures by Uri.
 */
package com.garrovan.onlive;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.firebase.ui.auth.AccountPicker;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Shared steps of the tests: each test signs in its own account in its own mail domain. */
final class Support {
    /**
     * Counts up across the whole run; together with nanoTime it keeps every domain in a run
     * distinct.
     */
    private static int next;

    /** Signs in a new account of a new domain and returns its uid. */
    static String signIn() {
        return signIn("me@" + newDomain());
    }

    static String newDomain() {
        return "org" + (++next) + "x" + System.nanoTime() + ".test";
    }

    static String signIn(String email) {
        AccountPicker.signIn(email, "Mia", "https://example.test/mia.png", true);
        // AccountPicker derives the uid from the email, so the same email signs back into the same
        // account.
        return FirebaseAuth.getInstance().getUid();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, as work on other threads finishes. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus an idle, about 5 s, before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static <T> T await(Task<T> task) {
        idle();
        // getResult throws if the task is still pending or failed, so a failed read or write ends
        // the test there.
        return task.getResult();
    }

    /** A document by its slash-separated path. */
    static DocumentReference doc(String path) {
        String[] p = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(p[0]).document(p[1]);
        // Segments alternate collection and document, so the path needs an even count:
        // users/u/chats/h gives users, u, then chats, h.
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        return ref;
    }

    static DocumentSnapshot read(String path) {
        return await(doc(path).get());
    }

    static void write(String path, Object... keysAndValues) {
        await(doc(path).set(map(keysAndValues)));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even indexes with each value right after, so the argument count must be
        // even.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Timestamp minutesAgo(long minutes) {
        // Minutes become milliseconds: 10 gives now minus 600000 ms.
        return new Timestamp(new Date(System.currentTimeMillis() - minutes * 60000));
    }

    /** A small PNG file, as a picked image. */
    static Uri image(String name) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "onlive-test-images");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4 by 4 bitmap written as PNG is enough for an image loader to decode.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
