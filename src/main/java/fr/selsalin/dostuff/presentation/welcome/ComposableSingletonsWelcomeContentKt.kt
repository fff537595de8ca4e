/*
 * Holds four composable bodies, each stored as a ColumnScope extension lambda, so each can only
 * run inside a column's content. Two of them render fixed text paragraphs styled from AppTheme
 * typography and colors. The other two render the WelcomeLabels collections as one BulletLine per
 * item. The only thing the four share is the theme, which is read each time a body composes.
 */
package fr.selsalin.dostuff.presentation.welcome

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import fr.selsalin.dostuff.designsystem.atom.AppText
import fr.selsalin.dostuff.designsystem.theme.AppTheme

internal object ComposableSingletonsWelcomeContentKt {

    @JvmField
    internal var lambda497916624: @Composable ColumnScope.() -> Unit =
        @Composable {
            // This is the primary notice, shown in bodyMedium with the normal content color. The
            // next text uses bodySmall and the muted color, so it reads as secondary detail.
            AppText(
                text = "DOFUS, Ankama et les éléments associés à l’univers DOFUS sont la propriété de leurs détenteurs respectifs.",
                style = AppTheme.typography.bodyMedium,
                color = AppTheme.colors.content,
            )
            AppText(
                text = "Cette application utilise certaines données et ressources issues de l’univers DOFUS, notamment des icônes, illustrations, modèles et animations, afin de permettre la consultation, l’analyse et la visualisation des équipements et personnages. Ces ressources ne sont pas la propriété de Dostuff.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }

    @JvmField
    internal var lambda2091343481: @Composable ColumnScope.() -> Unit =
        @Composable {
            // Both paragraphs share bodySmall and contentMuted, so neither stands out over the
            // other.
            AppText(
                text = "Dostuff permet de consulter les équipements, créer et optimiser des stuffs, calculer les dégâts et visualiser les personnages équipés. L’application ne modifie pas le client DOFUS, n’automatise aucune action en jeu et n’interagit pas avec le jeu. Les données et les calculs restent locaux ; le catalogue peut être mis à jour volontairement depuis les réglages. Le logiciel vérifie ses mises à jour automatiquement.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
            AppText(
                text = "Les prix de l’hôtel des ventes sont relevés passivement pendant que Dofus tourne, pour les partager avec les autres joueurs. C’est actif par défaut ; tu peux l’arrêter dans les réglages, section « Prix de l’hôtel des ventes ». Les statistiques anonymes sont aussi actives par défaut : un identifiant aléatoire et la version de Dostuff signalent sa présence toutes les 30 secondes et accompagnent les prix envoyés. Aucun compte, personnage, adresse IP ou matériel n'est conservé dans ces statistiques ; seule l'empreinte de l'identifiant est conservée pendant 30 jours. Tu peux désactiver cette participation séparément dans Réglages > Avancé > Statistiques anonymes.",
                style = AppTheme.typography.bodySmall,
                color = AppTheme.colors.contentMuted,
            )
        }

    @JvmField
    internal var lambda1342167017: @Composable ColumnScope.() -> Unit =
        @Composable {
            // Bullets appear in the collection's iteration order, and an empty collection composes
            // nothing.
            WelcomeLabels.CreditsEmbarked.forEach { entry ->
                BulletLine(text = entry)
            }
        }

    @JvmField
    internal var lambda157906698: @Composable ColumnScope.() -> Unit =
        @Composable {
            // This works like the credits list: one bullet per page, in iteration order.
            WelcomeLabels.AboutPages.forEach { page ->
                BulletLine(text = page)
            }
        }
}
