// Stand-in for Stepstone material-stepper (com.stepstone.stepper), which no registry serves: only the members this app calls.
package com.stepstone.stepper;

/** Why a step cannot be left yet. */
public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
