package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog.interfaces;

/**
 * Defines what methods a tag has to implement.
 */
public interface ITag<E> {

    /**
     * Sets the selected value.
     *
     * @param value The selected value.
     */
    void setValue(E value);

    /**
     * Returns the selected value.
     *
     * @return The selected value.
     */
    E getValue();

    /**
     * Sets the listener for the selected parameter's options.
     *
     * @param listener The listener to set.
     */
    void setSelectedParameterOptionsListener(SelectedOptionsListener listener);
}
