// Stand-in for Cloud Firestore's client (in-memory, one store per process): writes gathered and
// then applied together, all or nothing.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    static final int SET = 0;
    static final int MERGE = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    private final List<Object[]> ops = new ArrayList<>();

    WriteBatch() {
    }

    WriteBatch add(DocumentReference ref, Map<String, ?> data, int kind) {
        ops.add(new Object[] {ref, data, kind});
        return this;
    }

    @NonNull
    public WriteBatch set(@NonNull DocumentReference ref, @NonNull Map<String, ?> data) {
        return add(ref, data, SET);
    }

    @NonNull
    public WriteBatch update(@NonNull DocumentReference ref, @NonNull Map<String, Object> data) {
        return add(ref, data, UPDATE);
    }

    @NonNull
    public WriteBatch delete(@NonNull DocumentReference ref) {
        return add(ref, null, DELETE);
    }

    /**
     * Commit may run again here and re-applies the writes; the real WriteBatch throws once it has
     * been committed.
     */
    @NonNull
    public Task<Void> commit() {
        Exception e = apply();
        return e != null ? Tasks.<Void>forException(e) : Tasks.<Void>forResult(null);
    }

    // Applies every write, or none when an update finds no document; returns that failure.
    @SuppressWarnings("unchecked")
    FirebaseFirestoreException apply() {
        synchronized (FirebaseFirestore.LOCK) {
            Timestamp now = FirebaseFirestore.nextTime();
            Map<String, Map<String, Object>> changes = new LinkedHashMap<>();
            for (Object[] op : ops) {
                DocumentReference ref = (DocumentReference) op[0];
                int kind = (Integer) op[2];
                String path = ref.path();
                Map<String, Object> old = changes.containsKey(path) ? changes.get(path)
                        : FirebaseFirestore.read(ref.coll, ref.getId());
                if (kind == UPDATE && old == null) {
                    return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
                }
                Map<String, Object> doc = null;
                if (kind != DELETE) {
                    doc = kind == SET || old == null ? new HashMap<String, Object>() : new HashMap<>(old);
                    // Keys are stored as given and a nested map replaces the old one whole,
                    // whereas the real client reads dotted keys in update as field paths and
                    // deep-merges maps under merge.
                    for (Map.Entry<String, ?> e : ((Map<String, ?>) op[1]).entrySet()) {
                        Object v = e.getValue();
                        if (v == FieldValue.DELETE) {
                            doc.remove(e.getKey());
                        } else if (v == FieldValue.SERVER_TIMESTAMP) {
                            doc.put(e.getKey(), now);
                        } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                            doc.put(e.getKey(), ((Number) v).longValue());
                        } else if (v instanceof Float) {
                            doc.put(e.getKey(), ((Float) v).doubleValue());
                        } else {
                            doc.put(e.getKey(), v);
                        }
                    }
                }
                changes.put(path, doc);
            }
            FirebaseFirestore.write(changes);
            return null;
        }
    }
}
