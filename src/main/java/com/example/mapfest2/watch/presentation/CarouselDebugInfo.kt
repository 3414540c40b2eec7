package com.example.mapfest2.watch.presentation

import app.watch.ui.FolderItem

/**
 * What the debug carousel shows: folders on the left, the rallypoint's bearing, and the folders
 * beside the chosen TOC item's folder on the right.
 */
data class CarouselDebugInfo(
    val leftSlides: List<FolderItem>,
    val rallyBearing: Float?,
    val rightSlides: List<FolderItem>
)
