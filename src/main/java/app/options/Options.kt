package app.options

/** The name of an option; SelectionContent compares it with an OptionValue. */
typealias OptionKey = String

/** A value an option is set to. */
typealias OptionValue = String
