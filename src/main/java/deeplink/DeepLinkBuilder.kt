/*
 * Builds a deep-link launch intent from a navigation graph and a list of destinations. Callers set
 * graph, optionally set globalArgs, then call setDestination. verifyAllDestinations checks each
 * destination against the graph, and createTaskStackBuilder copies the launch intent with the ids
 * and arguments as extras. Both read graph with !!, so they throw if it was never set.
 */
package deeplink

import android.content.Context
import android.content.Intent
import android.os.Bundle

import navgraph.DeepLinkDestination
import navgraph.NavGraph

class TaskStackBuilder(val context: Context, val intents: List<Intent>)

class DeepLinkBuilder(val context: Context) {
    var graph: NavGraph? = null
    var globalArgs: Bundle? = null
    val destinations = mutableListOf<DeepLinkDestination>()
    /**
     * Falls back to an intent that names only the package when the package has no launch activity.
     */
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: Intent().setPackage(context.packageName)

    fun setDestination(destinationId: Int) {
        destinations.clear()
        destinations.add(DeepLinkDestination(destinationId, null))
    }

    fun verifyAllDestinations() {
        for (destination in destinations) {
            require(destination.destinationId in graph!!.destinationIds) { "Destination ${destination.destinationId} is not in the graph" }
        }
    }

    /**
     * Ids run graph first, then destinations, for example [graphId, webPageId].
     */
    fun createTaskStackBuilder() = TaskStackBuilder(context, listOf(Intent(intent)
        .putExtra("android-support-nav:controller:deepLinkIds", intArrayOf(graph!!.id) + destinations.map { it.destinationId })
        .putExtra("android-support-nav:controller:deepLinkArgs", globalArgs)))
}
