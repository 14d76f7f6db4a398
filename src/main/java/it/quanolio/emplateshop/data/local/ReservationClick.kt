/*
 * Pairs a Reservation with a Fragment in a data class.
 */
package it.quanolio.emplateshop.data.local

import androidx.fragment.app.Fragment

import it.quanolio.emplateshop.data.api.models.Reservation

data class ReservationClick(val reservation: Reservation, val fragment: Fragment)
