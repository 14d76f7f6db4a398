package it.quanolio.emplateshop.viper.common.event

/**
 * Has no members; the sealed event families implement it to share one type.
 */
interface UiEvent{
    // marker interface for UI events
}
