/*
 * Stores a campaign's post categories in QuanolioShopApp.sharedPrefs as a Gson JSON string, and
 * keeps the selected category ids there as a string set, under two separate PrefKeys entries. The
 * read properties decode on every access, so each read reflects the last saved value.
 * autoSelectCategories first prunes saved ids that do not match any valid category. Only if no ids
 * remain does it select the valid categories whose names equal the shop's categories and save
 * their ids.
 */
package it.quanolio.emplateshop.data.local

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import it.quanolio.emplateshop.data.PrefKeys
import it.quanolio.emplateshop.data.api.models.PostCategory
import it.quanolio.emplateshop.data.api.models.ShopCategory
import it.quanolio.emplateshop.viper.QuanolioShopApp

/**
 * Class for saving and loading the categories of a campaign into the shared preferences
 *
 */
class CampaignCategories {
    companion object {

        /**
         * The reified TypeToken keeps the full generic type, so Gson builds PostCategory items
         * instead of untyped maps.
         */
        private inline fun <reified T> Gson.fromJson(json: String): T {
            return fromJson(json, object : TypeToken<T>() {}.type)
        }

        /**
         * Keeps only the saved ids that belong to a valid category; for example, saved {1, 2, 5}
         * with valid ids 1, 2, 3 leaves {1, 2}.
         */
        private fun cleanSelectedCategories(allValidCategories: List<PostCategory>) {
            val savedCategories = selectedCategoriesIds
            val validCategoryIds = mutableSetOf<Int>()
            allValidCategories.forEach {
                if (savedCategories.contains(it.id)) validCategoryIds.add(it.id)
            }

            if (savedCategories.asSequence() != validCategoryIds.asSequence()) {
                saveSelectedCategoriesIds(validCategoryIds.toSet())
            }
        }

        /**
         * Auto selects the categories of the shop selected when creating the campaign
         * @implNote this method removes invalid categories
         *
         * @param shopCategories list of shopCategories
         * @param allValidCategories which categories are actually valid
         */
        fun autoSelectCategories(shopCategories: List<ShopCategory>, allValidCategories: List<PostCategory>) {

            cleanSelectedCategories(allValidCategories)

            // now select the categories of the campaign
            if (selectedCategoriesIds.isEmpty() && shopCategories.isNotEmpty() && allValidCategories.isNotEmpty()) {
                // if its empty we select the categories which equal to the shop's categories
                val selectedCategories = mutableSetOf<Int>()
                // Matching is by exact name, and find takes the first valid category with that
                // name; a shop category with no match adds nothing.
                shopCategories.forEach { shopCategory ->
                    val category = allValidCategories.find { it.name == shopCategory.name }
                    category?.id?.let {
                        selectedCategories.add(it)
                    }
                }
                // Nothing is written when no names matched, so the stored selection stays empty.
                if (selectedCategories.isNotEmpty())
                    saveSelectedCategoriesIds(selectedCategories)
            }


        }

        fun clearCategories() {
            QuanolioShopApp.sharedPrefs.edit().remove(PrefKeys.POST_CATEGORIES.name).apply()
        }

        fun clearSelectedCategoriesIds() {
            QuanolioShopApp.sharedPrefs.edit { remove(PrefKeys.POST_CATEGORIES_IDS.name) }
        }

        val categories: ArrayList<PostCategory>
            get() {
                val prefs = QuanolioShopApp.sharedPrefs

                // A missing key falls back to "[]", which decodes to an empty list.
                val savedCategories = prefs.getString(PrefKeys.POST_CATEGORIES.name, "[]")
                return if (savedCategories != null) {
                    val gson = Gson()

                    gson.fromJson<ArrayList<PostCategory>>(savedCategories)
                } else {
                    arrayListOf()
                }

            }

        val selectedCategoriesIds: Set<Int>
            get() = QuanolioShopApp.sharedPrefs.getStringSet(PrefKeys.POST_CATEGORIES_IDS.name, setOf())
                ?.asSequence()?.map { it.toInt() }?.toSet() ?: setOf()

        fun saveCategories(categories: List<PostCategory>?) {
            val gson = Gson()
            val categoriesJsonString = gson.toJson(categories)

            QuanolioShopApp.sharedPrefs.edit().putString(PrefKeys.POST_CATEGORIES.name, categoriesJsonString).apply()
        }

        fun saveSelectedCategoriesIds(selectedCategories: Set<Int>) {
            // The ids become strings because putStringSet accepts only a set of strings.
            val categoryIds = selectedCategories.asSequence().map { it.toString() }.toSet()

            QuanolioShopApp.sharedPrefs.edit().putStringSet(PrefKeys.POST_CATEGORIES_IDS.name, categoryIds).apply()
        }
    }
}
