/*
 * Lets a media pager ask whether to show per-image buttons and receive delete and edit taps.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.common

import it.quanolio.emplateshop.data.api.models.Media

interface ImageButtonListener {
    fun shouldShowButtons(): Boolean
    fun onDeleteButtonClicked(media: Media)
    fun onEditButtonClicked(media: Media)
}
