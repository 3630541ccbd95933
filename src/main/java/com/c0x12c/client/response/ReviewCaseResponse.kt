package com.c0x12c.client.response

/** One review case with its changed symbols and files. */
data class ReviewCaseResponse(
    val reviewFile: ReviewCaseSummary,
    val base: RevisionResponse,
    val head: RevisionResponse,
    val symbolChanges: List<SymbolChange>,
    val fileChanges: List<FileChange>,
)
