/*
 * Builds and shows a cancelable confirmation dialog naming the campaign, and returns the dialog
 * already showing.
 */
package it.quanolio.emplateshop.util

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import io.reactivex.subjects.PublishSubject

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.Campaign

fun deleteCampaignDialog(campaign: Campaign, subject: PublishSubject<Campaign>, context: Context): AlertDialog =
        AlertDialog.Builder(context)
                .setTitle(R.string.delete_campaign)
                .setMessage(String.format(context.getString(R.string.delete_campaign_message), campaign.name))
                .setPositiveButton(R.string.delete) { dialog: DialogInterface?, _ ->
                    dialog?.dismiss()
                    // Only the delete button pushes the campaign to the subject, after dismissing
                    // the dialog; cancel or back press emits nothing.
                    subject.onNext(campaign)
                }
                .setNegativeButton(R.string.cancel) { dialog: DialogInterface?, _ ->
                    dialog?.dismiss()
                }.setCancelable(true)
                .show()
