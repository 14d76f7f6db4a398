// Stand-in for Mosby MVP (com.hannesdorfmann.mosby.mvp), whose served builds need the pre-AndroidX support library: only the members this app calls.
package com.hannesdorfmann.mosby.mvp;

public interface MvpPresenter<V extends MvpView> {

    /** Gives the presenter its view; called once the view is ready. */
    void attachView(V view);

    /** Takes the view away; retainInstance is true when the view is only being recreated. */
    void detachView(boolean retainInstance);
}
