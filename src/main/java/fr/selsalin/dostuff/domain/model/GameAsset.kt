package fr.selsalin.dostuff.domain.model

/** Asset du jeu, identifié par sa famille et son nom. */
data class GameAsset(
    val family: GameAssetFamily,
    val name: String,
) {
    companion object {
        /** Icônes d'item : nommées par leur `iconId`. */
        fun item(iconId: Int) = GameAsset(GameAssetFamily.ITEM, iconId.toString())

        /** Visuels de sort : `sort_{iconId}`. */
        fun spell(iconId: Int) = GameAsset(GameAssetFamily.SPELL, "sort_$iconId")

        /**
         * The name is used as given, with no prefix or id formatting.
         */
        fun characteristic(asset: String) = GameAsset(GameAssetFamily.CHARACTERISTIC, asset)

        /** Icônes de métier : nommées par leur `iconId`. */
        fun job(iconId: Int) = GameAsset(GameAssetFamily.JOB, iconId.toString())

        fun ui(name: String) = GameAsset(GameAssetFamily.INTERFACE, name)

        /** Classes : le nom se termine par 1 pour l'apparence féminine, 0 sinon. */
        fun classHead(breedId: Int, femaleAppearance: Boolean) =
            GameAsset(GameAssetFamily.CLASS_HEAD, "Head_$breedId${if (femaleAppearance) 1 else 0}")

        /**
         * Same naming as classHead: breed 3 with female appearance gives "Body_31".
         */
        fun classBody(breedId: Int, femaleAppearance: Boolean) =
            GameAsset(GameAssetFamily.CLASS_BODY, "Body_$breedId${if (femaleAppearance) 1 else 0}")

        /**
         * No appearance suffix, so both appearances share one symbol, e.g. "symbol_7".
         */
        fun classSymbol(breedId: Int) = GameAsset(GameAssetFamily.CLASS_SYMBOL, "symbol_$breedId")

        /** Logo de l'application. */
        fun appLogo() = GameAsset(GameAssetFamily.APP, "logo")
    }
}
