/*
 * Declares a javax.inject qualifier that distinguishes otherwise identical injected bindings.
 */
package com.bravevan.data.restructure.di

import javax.inject.Qualifier

/**
 * BINARY retention keeps the annotation in compiled classes but hides it from runtime reflection.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class InterestCoroutineScope
