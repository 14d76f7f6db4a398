// Stand-in for Stepstone material-stepper (com.stepstone.stepper), which no registry serves: only the members this app calls.
package com.stepstone.stepper;

/**
 * A step that decides itself when the stepper moves on: the stepper only moves when the step calls
 * the callback it is given.
 */
public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
