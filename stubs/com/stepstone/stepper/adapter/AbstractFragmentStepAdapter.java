// Stand-in for Stepstone material-stepper (com.stepstone.stepper), which no registry serves: only the members this app calls.
package com.stepstone.stepper.adapter;

import android.content.Context;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.Step;

/**
 * Makes the steps of a StepperLayout as Fragments (each Step must be a Fragment). A step is made
 * the first time it is shown and then kept in the FragmentManager, hidden while another is shown.
 */
public abstract class AbstractFragmentStepAdapter {

    private final FragmentManager fragmentManager;
    protected final Context context;

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    public abstract Step createStep(int position);

    public abstract int getCount();

    /** The step at position, or null when it has not been made yet. */
    @Nullable
    public Step findStep(int position) {
        return (Step) fragmentManager.findFragmentByTag(tagFor(position));
    }

    /** Shows the step at position in the container (making it if needed) and hides the others. */
    public void showStep(@IdRes int containerViewId, int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = fragmentManager.findFragmentByTag(tagFor(i));
            if (i == position) {
                if (fragment == null) transaction.add(containerViewId, (Fragment) createStep(i), tagFor(i));
                else if (fragment.isHidden()) transaction.show(fragment);
            } else if (fragment != null && !fragment.isHidden()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    private static String tagFor(int position) {
        return "com.stepstone.stepper:step:" + position;
    }
}
