/*
 * Maps long keys to values with two parallel arrays sorted ascending by key, searched by binary
 * search. put never changes the map it is called on: it builds and returns a new map that holds
 * the old entries with non-null values plus the new entry, placed in key order. replaceValue
 * instead writes into the existing values array, so every holder of that instance sees the change.
 * get and replaceValue both locate entries through binarySearchKey.
 */
package app.longmap

internal class LongObjectMap(
    val size: Int,
    val keys: LongArray,
    val values: Array<Any?>,
){
    /**
     * Returns the key's index, or a negative value when it is absent; get and replaceValue only
     * test the sign. Example: for keys [2,5,9] and key 6, mid 1 moves low to 2, mid 2 moves high
     * to 1, and the loop ends returning -3, which encodes insertion point 2.
     */
    private fun binarySearchKey(key: Long): Int{
        var low = 0
        var high = size - 1

        // A size of 0 or 1 is answered directly, without entering the loop.
        if (low == 0 && high == -1){
            return -1
        } else if (low == 0 && high == 0){
            val lastKey = keys[0]
            if (lastKey == key){
                return 0
            } else if (lastKey > key){
                return -2
            }
            return -1
        }

        while (low <= high) {
            val mid = (low + high).ushr(1) // safe from overflows

            val diff = (keys[mid] - key)

            if (diff < 0) {
                low = mid + 1
            } else if (diff > 0) {
                high = mid - 1
            } else {
                return mid // key found
            }
        }

        return -(low + 1)  // key not found
    }

    /**
     * Returns null both for an absent key and for a key whose stored value is null.
     */
    fun get(key: Long): Any? {
        val index = binarySearchKey(key)

        if (index >= 0){
            return values[index]
        }

        return null
    }

    fun put(key: Long, value: Any?) : LongObjectMap{
        // Counts the non-null slots in values and adds one for the new entry. Entries holding null
        // are left out of the copy, so the new map can be smaller than size + 1.
        fun calculateSizes(): Int {
            var size = 1
            var index = 0
            val max = values.size
            while (index < max){
                if (values[index] != null){
                    ++size
                }
                ++index
            }
            return size
        }

        val newKeys: LongArray
        val newValues: Array<Any?>
        val newSize = calculateSizes()

        // no non-null values stored yet
        if (newSize <= 1){
            newKeys = LongArray(1)
            newValues = arrayOfNulls(1)
            newKeys[0] = key
            newValues[0] = value
        } else {
            newKeys = LongArray(newSize)
            newValues = arrayOfNulls(newSize)

            var ins = 0
            var read = 0
            val max = size

            // Copies old non-null entries in order until the first larger key, where the new entry
            // is inserted. Example: for keys [2,5] plus key 3, 2 is copied, then 5 > 3 puts 3 at
            // index 1 and breaks with read at 1.
            loop@
            while (ins < newSize && read < max){

                val k = keys[read]
                val v = values[read]

                if (k > key){
                    newKeys[ins] = key
                    newValues[ins] = value
                    ++ins
                    break@loop
                }

                if (v != null){
                    newKeys[ins] = k
                    newValues[ins] = v
                    ++ins
                }

                ++read
            }

            // read == max means no old key was larger, so the new entry takes the last slot;
            // otherwise the loop below copies the rest, e.g. 5 lands at index 2, giving [2,3,5].
            if (read == max){
                newKeys[newKeys.size-1] = key
                newValues[newKeys.size-1] = value
            } else {
                while (ins < newSize){

                    val k = keys[read]
                    val v = values[read]

                    if (v != null){
                        newKeys[ins] = k
                        newValues[ins] = v
                        ++ins
                    }

                    ++read
                }
            }
        }

        return LongObjectMap(newSize, newKeys, newValues)
    }

    /**
     * Changes only keys that are already present and returns false without inserting otherwise.
     * Setting null keeps the key here, but the next put leaves it out of the copy.
     */
    fun replaceValue(key: Long, value: Any?): Boolean{
        val index = binarySearchKey(key)

        if (index < 0){
         return false
        }

        values[index] = value
        return true
    }
}
