package fr.selsalin.dostuff.data.optimize

/**
 * How the compiled condition tree is encoded in the model.
 */
enum class ConditionEncoding {
    /**
     * The [CompiledCondition] tree encoded as reified nodes.
     */
    REIFIED_TREE,
}
