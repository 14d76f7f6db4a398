/*
 * Orders option names so the most recently used come first, using the dates stored by
 * LastUsedParameterOptions.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details.twotabbeddialog

import it.quanolio.emplateshop.data.local.campaign.LastUsedParameterOptions
import java.util.Date

class ParameterInteractor {

    companion object{
        fun sortedOptions(options: List<String>?): List<String>{
            val parameterOptions = LastUsedParameterOptions.getParameterOptions()
            val sortedList: MutableList<Pair<String, Date?>> = mutableListOf()

            // Each option is paired with its last-used date, or with null if it has none. Stored
            // pairs not already in the list are then appended.
            options?.forEach { option ->
                sortedList.add(option to parameterOptions?.find { it.first == option }?.second)
            }

            parameterOptions?.forEach { lastUsed ->
                if(!sortedList.contains(lastUsed)) sortedList.add(lastUsed)
            }

            // Most recently used options first
            if(sortedList.size > 1)
                // Descending order puts null dates after all dated ones, and the stable sort keeps
                // unused options in input order. Example: with B used before C, [A, B, C] becomes
                // [C, B, A].
                sortedList.sortByDescending { it.second }

            return sortedList.map { it.first }.toMutableList()
        }
    }

}
