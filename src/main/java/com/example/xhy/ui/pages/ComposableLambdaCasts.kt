package com.example.xhy.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Casts without Kotlin's check of a function type's arity, which a ComposableLambda fails: it
 * implements every FunctionN, yet the check counts it as arity 2.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.uncheckedCast(): T = this as T

/**
 * composableLambdaInstance invokes a one-parameter block as a plain (P, Composer, Int) function,
 * so the composable content is handed over through one.
 */
internal fun <P> forwardBlock(content: @Composable (P) -> Unit): (P, Composer, Int) -> Unit =
    { p, composer, changed -> content.uncheckedCast<(P, Composer, Int) -> Unit>()(p, composer, changed) }
