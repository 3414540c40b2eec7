package app.watch.ui

/**
 * subtitle may be null; state is "NONE" until the item is chosen in the TOC list.
 */
class NamedListItem(
    val parentFolderIdx: Int,
    name: String,
    id: String,
    val subtitle: String?
) : ListItem(name, id) {
    var state: String = "NONE"
}
