package dev.renvaro.android.ui
