package com.daltavo.android46

import org.jsoup.nodes.Element

fun inventoryPrintText(cell: Element): String {
    // ATF cells use an explicit print value first, then badge labels joined by "; ", else plain
    // text.
    if (cell.attr("data-column") == "atf") {
        if (cell.hasAttr("data-print-value")) return cell.attr("data-print-value")
        val labels = cell.select(".atf-badge").map { it.attr("aria-label").ifBlank { it.wholeText() } }
        if (labels.isNotEmpty()) return labels.joinToString("; ")
    }
    return cell.wholeText()
}
