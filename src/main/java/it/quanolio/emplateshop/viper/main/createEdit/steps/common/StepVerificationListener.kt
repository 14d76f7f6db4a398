package it.quanolio.emplateshop.viper.main.createEdit.steps.common

/**
 * Lets a step enable or disable the stepper's next action.
 */
interface StepVerificationListener {
    fun enableNext()
    fun disableNext()
}
