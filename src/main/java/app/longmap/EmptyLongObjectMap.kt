/*
 * Shares one zero-size map instance; put on it returns a new one-entry map, and replaceValue on it
 * returns false because every search on it finds nothing.
 */
package app.longmap

private val EMPTY = LongObjectMap(
    size = 0,
    keys = LongArray(0),
    values = arrayOf(),
)

internal fun getEmpty(): LongObjectMap = EMPTY
