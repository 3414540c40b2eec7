package app.watch.ui

/**
 * An entry of the TOC list; name is what the list shows.
 */
open class ListItem(val name: String, val id: String)

/**
 * A folder of the TOC; its prefix is its id.
 */
class FolderItem(val prefix: String, name: String) : ListItem(name, prefix)
