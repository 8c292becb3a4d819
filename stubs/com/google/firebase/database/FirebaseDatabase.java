/*
 * Stand-in for Firebase Realtime Database (not served here; needs a Google server): a small working
 * in-memory database for one process, with just the members this app calls.
 *
 * Data is a tree of HashMaps whose leaves are String, Number or Boolean. setValue stores a plain
 * object as a map of its public non-static fields and public getX()/isX() getters; null values and
 * empty maps are not stored, so setting null removes a node. Push keys are 20 characters that sort
 * in the order they were made.
 *
 * A child listener first gets onChildAdded for each matching child already at its location, then
 * onChildAdded / onChildChanged / onChildRemoved as later writes change what the query matches.
 * orderByChild + equalTo keep children whose field equals the value (without orderByChild, equalTo
 * compares the key); children are ordered by the order-by value, then key; limitToLast(n) keeps the
 * last n. onChildMoved and onCancelled are never called. Callbacks are posted to the main looper and
 * dropped if the listener has been removed by then.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final HashMap<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private static class Registration {
        final Query query;
        final ChildEventListener listener;
        LinkedHashMap<String, Object> shown = new LinkedHashMap<>();
        volatile boolean active = true;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized String nextPushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long n, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (n % 64));
            n /= 64;
        }
        return new String(chars);
    }

    synchronized void write(List<String> path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    root.put((String) e.getKey(), e.getValue());
                }
            }
        } else {
            setAt(root, path, 0, value);
        }
        for (Registration r : registrations) {
            if (isPrefix(r.query.path, path) || isPrefix(path, r.query.path)) {
                update(r);
            }
        }
    }

    /** Sets the value below node and drops maps left empty. */
    @SuppressWarnings("unchecked")
    private static void setAt(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        setAt((Map<String, Object>) child, path, index + 1, value);
        if (((Map<String, Object>) child).isEmpty()) {
            node.remove(key);
        }
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    synchronized void addListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        update(r);
    }

    synchronized void removeListener(Query query, ChildEventListener listener) {
        for (int i = 0; i < registrations.size(); i++) {
            Registration r = registrations.get(i);
            if (r.listener == listener && r.query.sameSpec(query)) {
                r.active = false;
                registrations.remove(i);
                return;
            }
        }
    }

    /** Compares what the query matches now with what the listener was last told, and posts the differences. */
    private void update(Registration r) {
        LinkedHashMap<String, Object> before = r.shown;
        LinkedHashMap<String, Object> now = view(r.query);
        r.shown = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                post(r, 'r', new DataSnapshot(e.getKey(), e.getValue()), null);
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            if (!before.containsKey(e.getKey())) {
                post(r, 'a', new DataSnapshot(e.getKey(), e.getValue()), previous);
            } else if (!before.get(e.getKey()).equals(e.getValue())) {
                post(r, 'c', new DataSnapshot(e.getKey(), e.getValue()), previous);
            }
            previous = e.getKey();
        }
    }

    private static void post(final Registration r, final char kind, final DataSnapshot snapshot, final String previous) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) {
                    return;
                }
                if (kind == 'a') {
                    r.listener.onChildAdded(snapshot, previous);
                } else if (kind == 'c') {
                    r.listener.onChildChanged(snapshot, previous);
                } else {
                    r.listener.onChildRemoved(snapshot);
                }
            }
        });
    }

    /** The children the query matches, in order, as copies. */
    @SuppressWarnings("unchecked")
    private LinkedHashMap<String, Object> view(final Query query) {
        Object node = get(root, query.path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if (query.equalTo == null || query.equalTo.equals(query.orderBy == null
                        ? e.getKey() : get(e.getValue(), split(query.orderBy)))) {
                    children.add(e);
                }
            }
        }
        Collections.sort(children, (a, b) -> {
            int c = query.orderBy == null ? 0
                    : compareValues(get(a.getValue(), split(query.orderBy)), get(b.getValue(), split(query.orderBy)));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        });
        if (query.limit > 0 && children.size() > query.limit) {
            children = children.subList(children.size() - query.limit, children.size());
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            result.put(e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    private static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Order of values: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        } else if (v instanceof Number) {
            return 3;
        } else if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    /** Keys that are 32-bit integers come first, in numeric order; other keys follow as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) {
            return Integer.compare(ia, ib);
        } else if (ia != null) {
            return -1;
        } else if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            result.put((String) e.getKey(), copy(e.getValue()));
        }
        return result;
    }

    /** Converts a value given to setValue into stored form; null for nothing to store. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        HashMap<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putStored(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putStored(map, String.valueOf(i++), item);
            }
        } else {
            try {
                for (Field field : value.getClass().getFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                        field.setAccessible(true);
                        putStored(map, field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String name = propertyName(method);
                    if (name != null) {
                        method.setAccessible(true);
                        putStored(map, name, method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Can't store " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putStored(Map<String, Object> map, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            map.put(key, stored);
        }
    }

    /** "text" for a public getText(), "done" for a public boolean isDone(); null for other methods. */
    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        String property;
        if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
            property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            property = name.substring(2);
        } else {
            return null;
        }
        return Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }
}
