package invocation

/**
 * The arguments of a contacts call; the payload's shape depends on the call.
 */
class ContactArguments(val payload: Any?)
