package fr.selsalin.dostuff.data.encyclopedia

/** Reads the French name of each set from the encyclopedia DB. */
internal fun EncyclopediaRepositoryImpl.namesById(): Map<Int, String> =
    database.itemSetQueries.selectAllSets().executeAsList().associate { it.id.toInt() to it.nameFr }
