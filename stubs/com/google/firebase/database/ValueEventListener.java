/*
 * Stand-in for Firebase Realtime Database's listener for the data at one path (see
 * FirebaseDatabase).
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
