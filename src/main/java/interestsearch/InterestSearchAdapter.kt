/*
 * Shows interests in a RecyclerView and narrows them by search text. shown starts as the full
 * list. The filter computes a new list on Filter's worker thread, and publishResults swaps it in
 * and redraws. Binding and clicks always read shown, so positions refer to the current filtered
 * list.
 */
package interestsearch

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import interest.InterestModel

/**
 * Rows of interest names; its filter keeps the interests whose name holds the typed text, and a
 * tap hands that interest to onClick. With markAdded, added interests show a check mark.
 */
class InterestSearchAdapter(
    private val context: Context,
    private val interests: List<InterestModel>,
    private val markAdded: Boolean,
    private val onClick: (InterestModel?) -> Unit
) : RecyclerView.Adapter<InterestSearchAdapter.ViewHolder>(), Filterable {
    /**
     * Always a subset of interests in their original order; interests itself is never changed.
     */
    private var shown = interests

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val interest = shown[position]
        holder.text.text = if (markAdded && interest.added) "${interest.name} ✓" else interest.name
        /**
         * The position is read at click time. getOrNull gives null when the holder is no longer
         * bound (NO_POSITION is -1), so onClick may receive null.
         */
        holder.text.setOnClickListener { onClick(shown.getOrNull(holder.bindingAdapterPosition)) }
    }

    override fun getItemCount() = shown.size

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            // A null or empty constraint keeps every interest. For "limb", "Climbing" matches
            // regardless of case.
            values = interests.filter { it.name.contains(constraint ?: "", ignoreCase = true) }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<InterestModel>
            // The whole list is redrawn because the old and new lists are not compared.
            notifyDataSetChanged()
        }
    }
}
