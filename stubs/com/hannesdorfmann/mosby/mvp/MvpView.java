// Stand-in for Mosby MVP (com.hannesdorfmann.mosby.mvp), whose served builds need the pre-AndroidX support library: only the members this app calls.
package com.hannesdorfmann.mosby.mvp;

/** Marker for the views a presenter drives. */
public interface MvpView {
}
