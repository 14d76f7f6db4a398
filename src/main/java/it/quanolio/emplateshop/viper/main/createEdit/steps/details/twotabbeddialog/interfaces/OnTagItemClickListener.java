package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces;

/**
 * Defines the actions to perform when a {@link ITag} or one of the
 * show more / show less buttons is clicked.
 */
public interface OnTagItemClickListener<E>{

    /**
     * Called when a {@link ITag} is clicked.
     *
     * @param value The value of the {@link ITag} clicked.
     */
    void onItemClick(E value);

    /**
     * Called when show less button is clicked.
     *
     * @param value The value passed with the click.
     */
    void onShowLessClick(E value);

    /**
     * Called when show more button is clicked.
     *
     * @param value The value passed with the click.
     */
    void onShowMoreClick(E value);
}
