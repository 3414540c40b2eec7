package app.watch.ui

import app.options.OptionKey
import app.options.OptionValue

/**
 * Compares with ==, so a null captured currentState matches only a null second argument.
 */
class SelectionContent(
    val BasePayload: OptionValue,
    val currentState: OptionValue?
) : Function2<OptionKey, OptionKey?, Boolean> {
    // True only when both arguments equal the captured pair.
    override fun invoke(BasePayload: OptionKey, currentState: OptionKey?): Boolean {
        return BasePayload == this.BasePayload && currentState == this.currentState
    }
}
