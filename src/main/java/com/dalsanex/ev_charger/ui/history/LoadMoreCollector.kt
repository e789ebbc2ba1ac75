package com.dalsanex.ev_charger.ui.history

import kotlinx.coroutines.flow.FlowCollector

// Once the last visible row is within 3 rows of the end of the list,
// fetch the next page.
internal class LoadMoreCollector(private val vm: HistoryViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (total, lastVisible) = value
        // With 20 rows, a lastVisible of 17 or more loads the next page; an empty list never does.
        if (total > 0 && lastVisible >= total - 3) vm.loadMore()
    }
}
