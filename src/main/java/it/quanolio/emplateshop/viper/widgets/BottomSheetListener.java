/*
 * Callbacks that the bottom sheet fires when its crop or filters option is tapped.
 */
package it.quanolio.emplateshop.viper.widgets;

public interface BottomSheetListener {

    void cropButtonClicked();

    void filtersButtonClicked();
}
