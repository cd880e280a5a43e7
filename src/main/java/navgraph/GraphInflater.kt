package navgraph

import android.content.Context
import android.os.Bundle
import org.xmlpull.v1.XmlPullParser

// Accepts a destination under any element name.
class AnyNavigatorProvider

class NavGraph(val id: Int, val destinationIds: List<Int>)

class DeepLinkDestination(val destinationId: Int, val arguments: Bundle?)

class GraphInflater(private val context: Context, provider: AnyNavigatorProvider) {
    // The root element's android:id is the graph's, those of its children are its destinations'.
    fun inflate(graphId: Int): NavGraph {
        val parser = context.resources.getXml(graphId)
        val ids = mutableListOf<Int>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.depth <= 2) {
                ids.add(parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0))
            }
        }
        return NavGraph(ids.first(), ids.drop(1))
    }
}
