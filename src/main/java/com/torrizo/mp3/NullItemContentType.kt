/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.torrizo.mp3

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
