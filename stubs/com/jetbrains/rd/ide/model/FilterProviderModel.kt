// Stand-in for the host platform's protocol models (plain; see README).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

class FilterProviderModel {
  val applyFilter = RdCall<ApplyFilterContext, List<FilterHighlighterModelBase>>()
  val navigate = Signal<FilterNavigationContext>()
}

val Solution.filterProviderModel: FilterProviderModel get() = getOrCreateExtension(FilterProviderModel::class.java) { FilterProviderModel() }
