package com.dalsanex.ev_charger.util

/**
 * Fully pre-rendered receipt content (plain text rows built by the caller).
 * The exporter layout is dumb/pure; every string comes from upstream. Money
 * fields arrive as formatted strings.
 */
data class ReceiptData(
    val fileName: String,
    val station: String,
    val dateLine: String,
    val total: String,                  // large amount
    val lines: List<Pair<String, String>>,   // price rows, 2-col
    val card: String,                   // payment card line
    val stats: List<Pair<String, String>>,   // charge stats rows
    val cardLines: List<Pair<String, String>> = emptyList(), // "Card" section rows
    /** Per-card ending balances: (section title, [(label, amount)]). */
    val payments: List<Pair<String, List<Pair<String, String>>>> = emptyList(),
    val footer: String = "",
)
