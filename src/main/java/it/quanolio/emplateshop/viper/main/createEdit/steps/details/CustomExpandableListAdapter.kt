/*
 * Shows a flat list of post categories under a single collapsible header, ticking each row whose
 * id is in the selected-id set. Each child lookup indexes the same category list by row position
 * and ignores the group position. The header reports how many ids are selected. Calling
 * updateSelection swaps in a new id set and calls notifyDataSetChanged, so the list redraws both
 * the checkboxes and the header count from that set.
 */
package it.quanolio.emplateshop.viper.main.createEdit.steps.details

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.TextView

import it.quanolio.emplateshop.R
import it.quanolio.emplateshop.data.api.models.PostCategory

class CustomExpandableListAdapter(
    private val context: Context,
    private var expandableListGroupElements: List<PostCategory>,
    private var selectedCategoriesIds: Set<Int>
) : BaseExpandableListAdapter() {

    /**
     * True when any selected id equals the category's id, so an empty set leaves every row
     * unticked.
     */
    private fun isChildSelected(postCategory: PostCategory): Boolean =
        selectedCategoriesIds.firstOrNull { it == postCategory.id } != null

    /**
     * The group position is not used because getGroupCount always returns 1, so every child comes
     * from the one category list.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): PostCategory =
        expandableListGroupElements[expandedListPosition]

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long =
        expandedListPosition.toLong()

    override fun getChildView(
        listPosition: Int,
        expandedListPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val child = getChild(listPosition, expandedListPosition)
        val expandedListText = child.name
        val isChildSelected = isChildSelected(child)
        var mutableConvertView = convertView

        // A row is inflated only when there is no recycled view to reuse. A reused row still has
        // its name and checkbox overwritten below, so no earlier row's state carries over.
        if (mutableConvertView == null) {
            val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mutableConvertView =
                layoutInflater.inflate(R.layout.categories_list_item, parent, false)
        }
        mutableConvertView!!.findViewById<TextView>(R.id.categoriesExpandedListItemName).text =
            expandedListText
        mutableConvertView.findViewById<CheckBox>(R.id.categoriesExpandedListItemCheckbox).isChecked =
            isChildSelected
        return mutableConvertView
    }

    override fun getChildrenCount(listPosition: Int): Int =
        expandableListGroupElements.size

    /**
     * Substitutes the size of the selected-id set into the format string, so a set of 3 ids puts 3
     * in the header. The count includes ids that match no listed category.
     */
    override fun getGroup(listPosition: Int): String =
        context.getString(R.string.post_categories_x_selected).format(selectedCategoriesIds.size)

    override fun getGroupCount(): Int = 1

    override fun getGroupId(listPosition: Int): Long = 0L

    override fun getGroupView(
        listPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val listTitle = getGroup(listPosition)
        var mutableConvertView = convertView
        if (mutableConvertView == null) {
            val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mutableConvertView =
                layoutInflater.inflate(R.layout.categories_list_group, parent, false)
        }
        mutableConvertView!!.findViewById<TextView>(R.id.categoriesListTitle)
            .apply {
                setTypeface(null, Typeface.BOLD)
                text = listTitle
            }
        return mutableConvertView
    }

    /**
     * Child ids are plain positions and the group id is always 0, so they are declared unstable.
     */
    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean = true

    fun updateSelection(selectedPostCategoriesIds: Set<Int>) {
        selectedCategoriesIds = selectedPostCategoriesIds
        notifyDataSetChanged()
    }
}
