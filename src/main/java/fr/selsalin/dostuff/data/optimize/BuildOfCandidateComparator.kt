package fr.selsalin.dostuff.data.optimize

/**
 * Orders candidates by item id.
 */
private class BuildOfCandidateComparator : Comparator<Candidate> {
    /**
     * Candidates sharing an item id compare equal. A stable sort keeps their input order.
     */
    override fun compare(a: Candidate, b: Candidate): Int = compareValues(a.item.id, b.item.id)
}
