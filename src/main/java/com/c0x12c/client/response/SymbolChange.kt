package com.c0x12c.client.response

/** A changed symbol of a review case, with its findings and its step, row and exit deltas. */
data class SymbolChange(
    val key: String,
    val name: String,
    val owner: String?,
    val kind: String,
    val status: String,
    val path: String,
    val basePath: String?,
    val base: ChangeSide?,
    val head: ChangeSide?,
    val id: String?,
    val outgoingCallCount: Int?,
    val findings: List<ReviewFinding>,
    val calls: List<DeltaStep>,
    val callers: List<DeltaRow>,
    val references: List<DeltaExit>,
)
