/*
 * Sorts interstitial requests by placement order, and within one placement puts the highest
 * request id first.
 */
package app.di

class InterstitialRequestOrder{

    companion object : Comparator<InterstitialRequest>{
        override fun compare(first: InterstitialRequest?, second: InterstitialRequest?): Int {
            val firstPlacement = first?.placement
            val secondPlacement = second?.placement
            return if (firstPlacement != secondPlacement){
                // Sorts by order() in ascending order. A missing second placement counts as 0, and
                // a missing first request gives 0.
                firstPlacement?.order()?.compareTo(secondPlacement?.order() ?: 0) ?: 0
            } else {
                //within the same placement, the higher request id sorts first
                first?.requestId?.compareTo(second?.requestId ?: 0L)?.times(-1) ?: 0
            }
        }
    }
}
