package dev.renvaro.android

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppViewModel.accountBackups() =
    activeAccountId.flatMapLatest { accountId ->
        accountId?.let { app.database.dao().observeBackups(it) } ?: flowOf(emptyList())
    }
