// Stand-in for Cloud Firestore's client (in-memory, one store per process): the documents
// directly in one collection, optionally ordered by a field and limited.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String coll;
    private final String field;
    private final Direction direction;
    private final long limit;

    Query(String coll, String field, Direction direction, long limit) {
        this.coll = coll;
        this.field = field;
        this.direction = direction;
        this.limit = limit;
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        // A second orderBy replaces the first here, whereas the real client chains them as
        // successive sort keys.
        return new Query(coll, field, direction, limit);
    }

    @NonNull
    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(coll, field, direction, limit);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        synchronized (FirebaseFirestore.LOCK) {
            for (Map.Entry<String, Map<String, Object>> e : FirebaseFirestore.list(coll).entrySet()) {
                DocumentSnapshot doc = new DocumentSnapshot(new DocumentReference(coll, e.getKey()), e.getValue());
                if (field == null || doc.has(field)) {
                    docs.add(doc);
                }
            }
        }
        if (field != null) {
            Collections.sort(docs, (a, b) -> {
                int c = compare(a.raw(field), b.raw(field));
                c = c != 0 ? c : a.getId().compareTo(b.getId());
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        return new QuerySnapshot(limit >= 0 && docs.size() > limit ? docs.subList(0, (int) limit) : docs);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2
                : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        // Bytes, references, points, arrays and maps all rank 5 and tie here, leaving the id to
        // order them; the real client orders them by type and then by value.
        if (ra != rb || ra == 0 || ra == 5) {
            return Integer.compare(ra, rb);
        }
        if (ra == 2) {
            return a instanceof Long && b instanceof Long ? Long.compare((Long) a, (Long) b)
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.fetch(this::snapshot);
    }

    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.listen(coll, null, this::snapshot, listener);
    }
}
