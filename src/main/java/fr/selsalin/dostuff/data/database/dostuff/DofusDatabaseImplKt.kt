/*
 * Lets callers reach the schema and build a new database from DofusDatabase::class. JvmName fixes
 * the class name that Java callers see.
 */
@file:JvmName("DofusDatabaseImplKt")

package fr.selsalin.dostuff.data.database.dostuff

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import fr.selsalin.dostuff.data.database.DofusDatabase

import kotlin.reflect.KClass

internal val KClass<DofusDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DofusDatabaseImpl.Schema

internal fun KClass<DofusDatabase>.newInstance(driver: SqlDriver): DofusDatabase =
    DofusDatabaseImpl(driver)
