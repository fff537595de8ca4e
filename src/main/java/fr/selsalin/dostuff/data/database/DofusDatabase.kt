/*
 * Declares the typed database facade, with one query object per table group and a companion that
 * exposes the schema and builds instances from a driver. Both companion members delegate to the
 * schema and newInstance extensions on the interface's KClass.
 */
package fr.selsalin.dostuff.data.database

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import fr.selsalin.dostuff.data.database.dostuff.schema
import fr.selsalin.dostuff.data.database.dostuff.newInstance

/**
 * Typed access to the local encyclopedia.
 */
public interface DofusDatabase : Transacter {
  public val craftJobQueries: CraftJobQueries

  public val itemTypeQueries: ItemTypeQueries

  public val characteristicQueries: CharacteristicQueries

  public val effectTemplateQueries: EffectTemplateQueries

  public val spellQueries: SpellQueries

  public val craftResourceQueries: CraftResourceQueries

  public val resourceQueries: ResourceQueries

  public val itemQueries: ItemQueries

  public val itemEffectQueries: ItemEffectQueries

  public val itemSpellModifierQueries: ItemSpellModifierQueries

  public val itemSetQueries: ItemSetQueries

  public val itemPriceQueries: ItemPriceQueries

  public val localItemPriceQueries: LocalItemPriceQueries

  public val itemOfferQueries: ItemOfferQueries

  public val priceCatalogueStateQueries: PriceCatalogueStateQueries

  public val spellLevelQueries: SpellLevelQueries

  public val spellEffectQueries: SpellEffectQueries

  public val recipeQueries: RecipeQueries

  public val recipeIngredientQueries: RecipeIngredientQueries

  public val syncStateQueries: SyncStateQueries

  public val appearanceQueries: AppearanceQueries

  public companion object {
    /**
     * DofusDatabaseFactory runs create on this schema for an empty or discarded file; the
     * QueryResult.Value type means creation returns synchronously.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = DofusDatabase::class.schema

    /**
     * The invoke operator lets callers build the database as DofusDatabase(driver), just like
     * calling a constructor.
     */
    public operator fun invoke(driver: SqlDriver): DofusDatabase =
        DofusDatabase::class.newInstance(driver)
  }
}
