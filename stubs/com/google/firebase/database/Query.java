/* Stand-in for Firebase Realtime Database's Query (part of the in-memory replacement, see FirebaseDatabase): just the members this app calls. */
package com.google.firebase.database;

import java.util.List;
import java.util.Objects;

/**
 * Each builder call returns a new Query; calling orderByChild, equalTo or limitToLast a second
 * time here replaces the earlier value, whereas Firebase throws IllegalArgumentException.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final String equalTo;
    final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, childPath, equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(database, path, orderBy, equalTo, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(equalTo, other.equalTo) && limit == other.limit;
    }
}
