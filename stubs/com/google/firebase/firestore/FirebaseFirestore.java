// Stand-in for Cloud Firestore's client (in-memory, one store per process): the entry point,
// which also holds the shared store, the commit clock, the snapshot listeners and the network switch.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

public class FirebaseFirestore {
    static final Object LOCK = new Object();
    // collection path -> document id -> fields. Stored maps are never changed in place, so
    // snapshots may share them.
    private static final Map<String, TreeMap<String, Map<String, Object>>> DATA = new HashMap<>();
    private static final List<Reg<?>> REGS = new ArrayList<>();
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static long lastMicros;
    private static volatile boolean offline;

    private FirebaseFirestore() {
    }

    @NonNull
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    @NonNull
    public CollectionReference collection(@NonNull String path) {
        return new CollectionReference(path);
    }

    @NonNull
    public WriteBatch batch() {
        return new WriteBatch();
    }

    @NonNull
    public <T> Task<T> runTransaction(@NonNull Transaction.Function<T> function) {
        synchronized (LOCK) {
            Transaction transaction = new Transaction();
            T result;
            try {
                result = function.apply(transaction);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
            Exception e = transaction.batch.apply();
            return e != null ? Tasks.<T>forException(e) : Tasks.forResult(result);
        }
    }

    /** From now on reads fail, as on a device with no network and nothing cached. */
    @NonNull
    public Task<Void> disableNetwork() {
        offline = true;
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> enableNetwork() {
        offline = false;
        return Tasks.forResult(null);
    }

    // A read: the snapshot taken now, or the failure of a client that is offline.
    static <T> Task<T> fetch(Supplier<T> snapshot) {
        return offline ? Tasks.<T>forException(new FirebaseFirestoreException("Failed to get document because the client is offline."))
                : Tasks.forResult(snapshot.get());
    }

    // Commit time, strictly increasing by at least a microsecond. Caller holds LOCK.
    static Timestamp nextTime() {
        lastMicros = Math.max(System.currentTimeMillis() * 1000, lastMicros + 1);
        return new Timestamp(Math.floorDiv(lastMicros, 1000000L), (int) Math.floorMod(lastMicros, 1000000L) * 1000);
    }

    // Caller holds LOCK. Null when the document is missing.
    static Map<String, Object> read(String coll, String id) {
        TreeMap<String, Map<String, Object>> docs = DATA.get(coll);
        return docs == null ? null : docs.get(id);
    }

    // Caller holds LOCK. Documents of a collection in id order.
    static Map<String, Map<String, Object>> list(String coll) {
        TreeMap<String, Map<String, Object>> docs = DATA.get(coll);
        return docs == null ? new TreeMap<String, Map<String, Object>>() : docs;
    }

    // Caller holds LOCK. Writes "collection/id" -> fields (null deletes), then notifies listeners.
    static void write(Map<String, Map<String, Object>> changes) {
        Set<String> colls = new HashSet<>();
        for (Map.Entry<String, Map<String, Object>> e : changes.entrySet()) {
            String path = e.getKey();
            int slash = path.lastIndexOf('/');
            String coll = path.substring(0, slash);
            String id = path.substring(slash + 1);
            colls.add(coll);
            if (e.getValue() != null) {
                TreeMap<String, Map<String, Object>> docs = DATA.get(coll);
                if (docs == null) {
                    DATA.put(coll, docs = new TreeMap<>());
                }
                docs.put(id, e.getValue());
            } else if (DATA.containsKey(coll)) {
                DATA.get(coll).remove(id);
            }
        }
        for (Reg<?> r : REGS) {
            if (r.id == null ? colls.contains(r.coll) : changes.containsKey(r.coll + "/" + r.id)) {
                r.fire();
            }
        }
    }

    static <T> ListenerRegistration listen(String coll, String id, Supplier<T> snap, EventListener<T> listener) {
        Reg<T> r = new Reg<>(coll, id, snap, listener);
        synchronized (LOCK) {
            REGS.add(r);
            r.fire();
        }
        return r;
    }

    // A snapshot listener on a collection (id null) or one document.
    private static final class Reg<T> implements ListenerRegistration {
        final String coll;
        final String id;
        private final Supplier<T> snap;
        private final EventListener<T> listener;
        private volatile boolean removed;

        Reg(String coll, String id, Supplier<T> snap, EventListener<T> listener) {
            this.coll = coll;
            this.id = id;
            this.snap = snap;
            this.listener = listener;
        }

        // Caller holds LOCK: takes the snapshot now, delivers it on the main thread.
        void fire() {
            final T value = snap.get();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!removed) {
                    listener.onEvent(value, null);
                }
            });
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (LOCK) {
                REGS.remove(this);
            }
        }
    }
}
