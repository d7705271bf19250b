/*
 * Stand-in for Firebase Realtime Database, a server that no registry reachable here serves. It
 * keeps the whole tree in memory for as long as the process runs and does the real reads, writes,
 * removals and listener calls, on the main thread. Only the members that the app calls are here.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /**
     * The tree: a TreeMap of children, a String, Boolean or Number leaf, or null where nothing is
     * stored. A write builds new maps along its path and changes none in place, so a snapshot
     * keeps the data it was taken from.
     */
    private Object root;
    /** Each listener added with addValueEventListener, with its path. */
    private final Map<ValueEventListener, List<String>> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The path segments of path added to base; empty segments are passed over. */
    static List<String> append(List<String> base, String path) {
        List<String> segments = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** The node under path from node, or null. */
    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Calls listener with snapshot later, on the main thread. */
    static void deliver(final ValueEventListener listener, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    DataSnapshot snapshot(List<String> path) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), get(root, path));
    }

    void listen(List<String> path, ValueEventListener listener) {
        listeners.put(listener, path);
    }

    void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /** Stores value (null removes) at path and tells each listener whose data changed. */
    void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, toNode(value));
        for (Map.Entry<ValueEventListener, List<String>> listener : listeners.entrySet()) {
            List<String> listened = listener.getValue();
            if (!Objects.equals(get(before, listened), get(root, listened))) {
                deliver(listener.getKey(), snapshot(listened));
            }
        }
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>();
        if (node instanceof Map) {
            children.putAll((Map<String, Object>) node);
        }
        String key = path.get(depth);
        Object child = put(children.get(key), path, depth + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    /** A String, Boolean or Number stays a leaf; an object becomes a node of its public fields. */
    private static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    Object child = toNode(field.get(value));
                    if (child != null) {
                        children.put(field.getName(), child);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return children.isEmpty() ? null : children;
    }
}
