package appnavigation

import android.os.Bundle

import navigation.Navigation

import no.nyhetsvarsel.op.R

class AppNavigation : Navigation {
    val defaultGraphId = R.xml.nav_graph_default
    val pushAlertGraphId = R.xml.nav_graph_push_alert

    // Start arguments per graph id; a graph without an entry starts with none.
    val graphStartArguments = mutableMapOf<Int, Bundle>()
}
