package com.bravevan.myapplication.ui.interest.list.search

import com.bravevan.myapplication.R
import com.bravevan.myapplication.databinding.FragmentSearchInterestBinding

import divider.DividerDecoration

import interest.InterestViewModel

import interestsearch.InterestSearchAdapter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import dagger.hilt.android.AndroidEntryPoint

import kotlin.properties.Delegates

@AndroidEntryPoint
@Keep
class SearchInterestFragment : Fragment() {

    /**
     * Scoped to the activity, so this list and its add/remove calls are shared with other
     * fragments of the same activity.
     */
    private val viewModel by activityViewModels<InterestViewModel>()

    private lateinit var  adapter: InterestSearchAdapter

    /**
     * Reading this before onCreateView assigns it throws instead of returning null.
     */
    private var binding: FragmentSearchInterestBinding by Delegates.notNull()



    private val backClickListener = View.OnClickListener {
        parentFragmentManager.popBackStack()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = FragmentSearchInterestBinding.inflate(layoutInflater, container, false)

        binding.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(char: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                // Restoring the view's state types the old text before the list, and so the
                // adapter, arrives.
                if (::adapter.isInitialized) adapter.filter.filter(editable.toString())
            }
        })

        val dividerDecoration =
            requireContext().getDrawable(R.drawable.divider_category_header)?.let { DividerDecoration(it) }

        dividerDecoration?.let { binding.recyclerView.addItemDecoration(it) }
        binding.backButton.setOnClickListener(backClickListener)
        // Each emission builds a fresh adapter over the new list and swaps it in, so the search
        // filter works on the latest list; the text typed so far is applied to it again.
        viewModel.interestList.observe(viewLifecycleOwner) { categoryList ->
              adapter = InterestSearchAdapter(requireContext(),categoryList, true){
                    interestModel ->
                    interestModel?.let { interestModel ->
                        viewModel.addOrRemoveInterest(interestModel, false)?.invokeOnCompletion {
                            // Goes back once this screen is started; not at all once it is destroyed.
                            lifecycleScope.launchWhenStarted { parentFragmentManager.popBackStack() }
                        }
                    }
                }

                binding.recyclerView.setHasFixedSize(true)
                binding.recyclerView.adapter = adapter
                adapter.filter.filter(binding.searchEditText.text)
        }

        // Refreshes the shared list, and results reach this screen through the observer above.
        viewModel.syncInterestApiCall()
        return binding.root
    }
}
