package app.watch.ui

import app.options.OptionKey
import app.options.OptionValue

/**
 * Compares with ==, so a null captured value matches only a null second argument.
 */
class SelectionContent(
    val option: OptionValue,
    val value: OptionValue?
) : Function2<OptionKey, OptionKey?, Boolean> {
    // True only when both arguments equal the captured pair.
    override fun invoke(option: OptionKey, value: OptionKey?): Boolean {
        return option == this.option && value == this.value
    }
}
