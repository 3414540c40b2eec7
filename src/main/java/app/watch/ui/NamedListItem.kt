package app.watch.ui

/**
 * subtitle may be null; index is neither stored nor passed to ListItem.
 */
internal class NamedListItem(
    index: Int,
    name: String,
    id: String,
    val subtitle: String?
) : ListItem(name, id)
