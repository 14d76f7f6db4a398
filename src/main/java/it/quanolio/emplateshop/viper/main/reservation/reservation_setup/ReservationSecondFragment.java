/*
 * Fragment that shows the second reservation setup slide by inflating its layout and has no logic
 * of its own. The view is not attached to the container here, which leaves attaching to the
 * fragment framework.
 */
package it.quanolio.emplateshop.viper.main.reservation.reservation_setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.quanolio.emplateshop.R;

public class ReservationSecondFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reservation_second_slide, container, false);
    }
}
