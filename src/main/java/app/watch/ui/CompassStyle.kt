/*
 * Names the five ways the compass can be drawn; a style is stored by its name.
 */
package app.watch.ui

/**
 * How the compass is drawn. SHOW_DEBUG and DARK draw the dial as CLASSIC does; SHOW_DEBUG adds the
 * debug carousel, DARK the dark theme of CompassView.
 */
enum class CompassStyle {
    CLASSIC,
    LASER_REX,
    SPACE_GAIA,
    SHOW_DEBUG,
    DARK
}
