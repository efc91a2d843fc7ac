package navigation

import androidx.fragment.app.Fragment

object NavigationUtils {
    fun findNavController(fragment: Fragment) = NavController(fragment)

    class NavController(private val fragment: Fragment) {
        /**
         * Leaves the screen: pops the back stack, or finishes the activity when it is empty.
         */
        fun navigateUp(): Boolean {
            val fragmentManager = fragment.parentFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
                return true
            }
            fragment.requireActivity().finish()
            return false
        }
    }
}
