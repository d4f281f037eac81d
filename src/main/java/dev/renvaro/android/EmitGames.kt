package dev.renvaro.android

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppViewModel.accountGames() =
    activeAccountId.flatMapLatest { accountId ->
        accountId?.let { app.database.dao().observeGames(it) } ?: flowOf(emptyList())
    }
