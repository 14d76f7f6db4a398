/*
 * Adapts the four campaign-creation steps for the stepper: media, details, plan and preview. Each
 * step is created by position. Only the details step receives the shared bundle as its arguments.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.common

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter
import it.quanolio.emplateshop.viper.main.createEdit.steps.MediaFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.PlanFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.details.DetailsFragment
import it.quanolio.emplateshop.viper.main.createEdit.steps.preview.PreviewFragment

class CampaignStepper(fm: FragmentManager, context: Context) : AbstractFragmentStepAdapter(fm, context) {

    /**
     * The details step reads this when it is created, so it must be set before step 1 is built.
     */
    var bundle : Bundle = Bundle()

    override fun createStep(position: Int): Step =
            when (position) {
                0 -> MediaFragment()
                1 -> DetailsFragment()
                        .apply { arguments = bundle }
                2 -> PlanFragment()
                3 -> PreviewFragment()
                else -> throw RuntimeException("Not such step")
            }

    override fun getCount(): Int = 4

}
