/*
 * Stand-in for Firebase Realtime Database's reference to one path of the tree (see
 * FirebaseDatabase).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference to path, one or more '/'-separated segments, under this one. */
    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.append(this.path, path));
    }

    /** Stores a String, a Boolean or an object's public fields here, in place of what was here. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    /** Calls listener once, later on the main thread, with the data here now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.deliver(listener, database.snapshot(path));
    }

    /** Calls listener with the data here now, and again after every write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        addListenerForSingleValueEvent(listener);
        database.listen(path, listener);
        return listener;
    }

    /** Stops calls to listener, added with addValueEventListener. */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }
}
