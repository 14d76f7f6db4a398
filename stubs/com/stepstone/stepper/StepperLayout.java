// Stand-in for Stepstone material-stepper (com.stepstone.stepper), which no registry serves: only the members this app calls.
package com.stepstone.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;

import it.quanolio.emplateshop.R;

/**
 * Shows the adapter's steps one at a time above a bar with Back, the step count and Next (Complete
 * on the last step). Next and Complete first ask the step's verifyStep(); a BlockingStep then
 * decides itself when to move, through the callback it is given.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {

        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        /** Back was pressed on the first step. */
        void onReturn();
    }

    public class OnNextClickedCallback {
        public void goToNextStep() {
            showStep(currentStepPosition + 1);
        }
    }

    public class OnCompleteClickedCallback {
        public void complete() {
            if (listener != null) listener.onCompleted(completeButton);
        }
    }

    public class OnBackClickedCallback {
        public void goToPrevStep() {
            if (currentStepPosition > 0) showStep(currentStepPosition - 1);
            else if (listener != null) listener.onReturn();
        }
    }

    private final View content;
    private final Button nextButton;
    private final Button completeButton;
    private final TextView progressText;

    @Nullable
    private AbstractFragmentStepAdapter adapter;
    @Nullable
    private StepperListener listener;
    private int currentStepPosition = 0;

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.stub_stepper_layout, this);
        content = findViewById(R.id.stub_stepper_content);
        nextButton = findViewById(R.id.stub_stepper_next);
        completeButton = findViewById(R.id.stub_stepper_complete);
        progressText = findViewById(R.id.stub_stepper_progress);
        findViewById(R.id.stub_stepper_back).setOnClickListener(v -> onBackClicked());
        nextButton.setOnClickListener(v -> onNextClicked(false));
        completeButton.setOnClickListener(v -> onNextClicked(true));
    }

    /** Shows the current step (the first one unless set before). */
    public void setAdapter(@NonNull AbstractFragmentStepAdapter adapter) {
        this.adapter = adapter;
        showStep(currentStepPosition);
    }

    public void setListener(@Nullable StepperListener listener) {
        this.listener = listener;
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /** A failed verification greys Next out. */
    public void setNextButtonVerificationFailed(boolean verificationFailed) {
        nextButton.setAlpha(verificationFailed ? 0.5f : 1f);
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    /** Goes straight to the step at position, without verifying the current one. */
    public void setCurrentStepPosition(int currentStepPosition) {
        showStep(currentStepPosition);
    }

    private void showStep(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) return;
        currentStepPosition = position;
        adapter.showStep(content.getId(), position);
        boolean last = position == adapter.getCount() - 1;
        nextButton.setVisibility(last ? GONE : VISIBLE);
        completeButton.setVisibility(last ? VISIBLE : GONE);
        progressText.setText((position + 1) + " / " + adapter.getCount());
        Step step = adapter.findStep(position);
        if (step instanceof Fragment && ((Fragment) step).getView() == null) {
            // The step's view is made when the host starts: tell about it once attached.
            post(() -> {
                if (currentStepPosition == position) onStepShown(position);
            });
        } else {
            onStepShown(position);
        }
    }

    private void onStepShown(int position) {
        Step step = adapter.findStep(position);
        if (step == null) return;
        // the listener first: the app binds the step's data there, then the step shows it
        if (listener != null) listener.onStepSelected(position);
        step.onSelected();
    }

    private void onNextClicked(boolean complete) {
        Step step = adapter == null ? null : adapter.findStep(currentStepPosition);
        if (step == null) return;
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            if (listener != null) listener.onError(error);
        } else if (complete) {
            OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
            if (step instanceof BlockingStep) ((BlockingStep) step).onCompleteClicked(callback);
            else callback.complete();
        } else {
            OnNextClickedCallback callback = new OnNextClickedCallback();
            if (step instanceof BlockingStep) ((BlockingStep) step).onNextClicked(callback);
            else callback.goToNextStep();
        }
    }

    private void onBackClicked() {
        Step step = adapter == null ? null : adapter.findStep(currentStepPosition);
        OnBackClickedCallback callback = new OnBackClickedCallback();
        if (step instanceof BlockingStep) ((BlockingStep) step).onBackClicked(callback);
        else callback.goToPrevStep();
    }
}
