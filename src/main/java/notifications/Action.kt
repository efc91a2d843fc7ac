package notifications

/**
 * What a screen asks the rest of the app to do.
 */
sealed class Action {
    class Subscribe : Action()
}
