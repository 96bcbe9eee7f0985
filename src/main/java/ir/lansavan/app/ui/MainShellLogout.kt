/*
 * Wraps the repository's logout call in a suspend function for the shell.
 */
package ir.lansavan.app.ui

import ir.lansavan.app.LansavanRepository

internal suspend fun mainShellLogout(repository: LansavanRepository) {
    repository.logout()
}
