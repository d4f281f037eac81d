/*
 * Declares suspend operations that load a PC workspace and change it: moves within and between
 * game slots, deposits to and withdrawals from vault slots, vault box creation, renaming and
 * deletion, single and bulk releases, batch cancelling, evolution and move relearning. Game-side
 * changes return PcMutationResult, vault moves and box changes return PcVaultOrganizationResult,
 * and the two check calls return previews. Every method carries @Throws for SyncHttpException, so
 * Java callers see it as a checked exception.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncHttpException

interface PcRepository {
    @Throws(SyncHttpException::class)
    suspend fun loadPcWorkspace(): PcWorkspace
    @Throws(SyncHttpException::class)
    suspend fun moveInGame(
        source: PcGameSlot,
        destination: PcGameSlot,
    ): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun transferBetweenGames(
        source: PcGameSlot,
        destination: PcGameSlot,
    ): PcMutationResult
    /**
     * A null destination leaves the choice of vault slot to the implementation.
     */
    @Throws(SyncHttpException::class)
    suspend fun depositToPc(
        source: PcGameSlot,
        destination: PcVaultSlot? = null,
    ): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun withdrawFromPc(
        vaultPokemonId: String,
        destination: PcGameSlot,
    ): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun moveInVault(
        vaultPokemonId: String,
        destination: PcVaultSlot,
    ): PcVaultOrganizationResult
    @Throws(SyncHttpException::class)
    suspend fun createVaultBox(name: String): PcVaultOrganizationResult
    @Throws(SyncHttpException::class)
    suspend fun renameVaultBox(
        boxId: String,
        name: String,
    ): PcVaultOrganizationResult
    @Throws(SyncHttpException::class)
    suspend fun deleteVaultBox(boxId: String): PcVaultOrganizationResult
    @Throws(SyncHttpException::class)
    suspend fun bulkDeposit(sources: List<PcGameSlot>): PcMutationResult
    /**
     * Defaults to null, so callers can cancel without naming an expected batch ID.
     */
    @Throws(SyncHttpException::class)
    suspend fun cancelPcBatch(expectedBatchId: String? = null): PcCancelResult
    @Throws(SyncHttpException::class)
    suspend fun bulkRelease(sources: List<PcReleaseSource>): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun release(source: PcReleaseSource): PcMutationResult
    /**
     * moveLearning defaults to empty, so callers can evolve without passing any move choices.
     */
    @Throws(SyncHttpException::class)
    suspend fun evolve(
        source: PcGameSlot,
        moveLearning: List<PcMoveLearning> = emptyList(),
    ): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun checkEvolution(source: PcGameSlot): PcEvolutionPreview
    @Throws(SyncHttpException::class)
    suspend fun relearn(
        source: PcGameSlot,
        moveIds: List<Int>,
    ): PcMutationResult
    @Throws(SyncHttpException::class)
    suspend fun checkRelearn(source: PcGameSlot): PcRelearnPreview
}
