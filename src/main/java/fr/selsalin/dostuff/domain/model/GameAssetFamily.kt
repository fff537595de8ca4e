/*
 * Pairs each family of game assets with the name of the directory that holds its files.
 */
package fr.selsalin.dostuff.domain.model

enum class GameAssetFamily(val directory: String) {
    ITEM("items"),
    CHARACTERISTIC("characteristics"),
    INTERFACE("interface"),
    SPELL("spells"),
    MONSTER("monsters"),
    MOUNT("mounts"),
    JOB("jobs"),
    /**
     * Head visuals use the "classes" directory, while bodies and symbols each have a directory of
     * their own.
     */
    CLASS_HEAD("classes"),
    CLASS_BODY("bodies"),
    CLASS_SYMBOL("symbols"),
    APP("app"),
}
