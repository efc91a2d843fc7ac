package interest

/**
 * One interest of the app's API, and whether the user has added it.
 */
data class InterestModel(val id: String, val name: String, val added: Boolean)
