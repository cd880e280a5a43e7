/*
 * Marker interface with no members; AppNavigation implements it.
 */
package navigation

interface Navigation
