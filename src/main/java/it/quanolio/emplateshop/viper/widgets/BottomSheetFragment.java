/*
 * Bottom sheet dialog that inflates a layout with crop and filters options and forwards each
 * button click to a BottomSheetListener. setBottomSheetListener must be called before the user
 * taps either button, because the click handlers call the listener field directly.
 */
package it.quanolio.emplateshop.viper.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import it.quanolio.emplateshop.R;

public class BottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Read when a click happens, not when the view is built, so it may be set at any point before
     * the first tap.
     */
    BottomSheetListener bottomSheetListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final @Nullable ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both lookups expect these ids in the inflated layout, because the handlers are attached
        // to them right away without a null check.
        View cropButton = view.findViewById(R.id.optionCropButton);
        View filtersButton = view.findViewById(R.id.optionFiltersButton);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetListener.cropButtonClicked();
            }
        });

        filtersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetListener.filtersButtonClicked();
            }
        });
    }

    public void setBottomSheetListener (final BottomSheetListener bottomSheetListener) {
        this.bottomSheetListener = bottomSheetListener;
    }
}
