package fr.selsalin.dostuff.data.optimize

/**
 * Orders position exemplars by item id, giving them a deterministic order.
 */
private class PositionExemplarCandidateComparator : Comparator<Candidate> {
    /**
     * With distinct ids, exemplar order no longer depends on input order.
     */
    override fun compare(a: Candidate, b: Candidate): Int = compareValues(a.item.id, b.item.id)
}
