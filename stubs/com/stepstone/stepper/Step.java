// Stand-in for Stepstone material-stepper (com.stepstone.stepper), which no registry serves: only the members this app calls.
package com.stepstone.stepper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One page of a StepperLayout. */
public interface Step {

    /** Null when the user may go on from this step. */
    @Nullable
    VerificationError verifyStep();

    /** Called each time the step is shown. */
    void onSelected();

    /** Called when verifyStep() refused to go on. */
    void onError(@NonNull VerificationError error);
}
