package it.quanolio.emplateshop.viper.common.state

/**
 * Has no members, so implementing it adds no obligations.
 */
interface UiState{
    // marker interface for UI states
}
