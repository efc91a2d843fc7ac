package notifications

import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject

/**
 * Hands each published action to every listener that subscribed.
 */
class NotificationsBus @Inject constructor() {
    private val listeners = CopyOnWriteArrayList<(Action) -> Unit>()

    fun subscribe(listener: (Action) -> Unit) {
        listeners.add(listener)
    }

    fun publish(action: Action) = listeners.forEach { it(action) }
}
