/*
 * Shows a date-range calendar for picking a campaign period and reports each pick to the hosting
 * context through PlanFragmentListener. When the view is built, the fragment reads any stored
 * period from the listener, fits it into the calendar's range and preselects it. If nothing was
 * stored, a default week is preselected and reported at once. Every later selection updates the
 * two date labels and reports the new range.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.squareup.timessquare.CalendarPickerView
import com.stepstone.stepper.VerificationError
import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.local.campaign.Period
import it.quanolio.emplateshop.viper.main.createEdit.steps.common.AbstractStepFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PlanFragment : AbstractStepFragment() {
    /**
     * The host activity must implement this; getPeriod supplies any stored range and pickedPeriod
     * receives each new one.
     */
    interface PlanFragmentListener {
        fun getPeriod(): Period?
        fun pickedPeriod(period: Period)
    }

    /**
     * Set in onAttach and cleared in onDetach, so calls made while the fragment is detached do
     * nothing.
     */
    private var mListener: PlanFragmentListener? = null
    /**
     * Locale.US keeps the two-digit day/month/year layout the same on every device.
     */
    private val shortDateFormat = SimpleDateFormat("dd/MM/yy", Locale.US)

    override fun getToastContainerId(): Int {
        return R.id.plan_fragment_toast_wrapper
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlanFragmentListener) {
            mListener = context
        } else {
            // Attaching to a context that lacks the listener fails fast instead of leaving
            // selections unreported.
            throw RuntimeException(context.toString() + " must implement PlanFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_plan, container, false)
        // Upper bound for the calendar, twenty years from now.
        val endDate = Calendar.getInstance()
        endDate.add(Calendar.YEAR, 20)

        val calendarView = view.findViewById<CalendarPickerView>(R.id.calendar_view)

        val period = mListener?.getPeriod()

        val dates = getStartAndEndDates(period, endDate)

        // RANGE mode makes selectedDates run from the first to the last picked day, so first() and
        // last() are the range ends.
        calendarView.init(minDate(period?.startDate), endDate.time, Locale.getDefault())
                .inMode(CalendarPickerView.SelectionMode.RANGE)
                .withSelectedDates(dates)

        view.findViewById<TextView>(R.id.date_start)
                .text = shortDateFormat.format(calendarView.selectedDates.first())

        view.findViewById<TextView>(R.id.date_stop)
                .text = shortDateFormat.format(calendarView.selectedDates.last())

        // With no stored period the default week is reported right away, so the listener holds a
        // range even if the user never taps.
        if (period == null)
            mListener?.pickedPeriod(Period(calendarView.selectedDates.first(), calendarView.selectedDates.last()))

        calendarView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            // After a single tap in RANGE mode, first() and last() are the same day until the
            // range's end is picked.
            override fun onDateSelected(date: Date) {
                requireView().findViewById<TextView>(R.id.date_start)
                        .text = shortDateFormat.format(calendarView.selectedDates.first())

                requireView().findViewById<TextView>(R.id.date_stop)
                        .text = shortDateFormat.format(calendarView.selectedDates.last())

                mListener?.pickedPeriod(Period(calendarView.selectedDates.first(), calendarView.selectedDates.last()))
            }

            override fun onDateUnselected(date: Date) {

            }
        })

        return view
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun verifyStep(): VerificationError? {
        val calendarDates = requireView().findViewById<CalendarPickerView?>(R.id.calendar_view)?.selectedDates
        // Only an empty selection fails, and a missing calendar view gives null here, which also
        // passes.
        val hasEmptyDates = calendarDates?.size == 0

        return if (!hasEmptyDates)
            null
        else
            VerificationError(getString(R.string.campaign_plan_title))
    }

    private fun getStartAndEndDates(period: Period?, endDate: Calendar): List<Date> {
        return if (period != null) {
            // A stored stop date past the calendar limit is pulled back one day before that limit.
            // For example, a stop date 25 years out becomes the day before now plus 20 years,
            // which keeps the selection strictly before the max date given to init.
            if (period.stopDate.after(endDate.time)) {
                with(Calendar.getInstance()) {
                    time = endDate.time
                    add(Calendar.DAY_OF_YEAR, -1)
                    listOf(period.startDate, time)
                }
            } else {
                listOf(period.startDate, period.stopDate)
            }
        } else {
            // Init with today and a week from now
            val endPeriod = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, 7)
            }
            listOf(Date(), endPeriod.time)
        }
    }

    /**
     * Returns the earlier of the stored start and now, so a campaign that has already started
     * keeps its start day selectable; with a null start the calendar begins today.
     */
    private fun minDate(startDate: Date?): Date {
        val now = Date()

        return if (startDate != null && startDate.before(now)) startDate else now
    }
}
