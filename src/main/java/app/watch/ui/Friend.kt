package app.watch.ui

/**
 * A friend's dot on the compass: the bearing in degrees and an ARGB colour.
 */
data class Friend(val bearing: Float, val color: Int)
