/*
 * Supplies background-service work as a Completable built from a context and a bundle.
 */
package com.dradano.server.library.service.background

import android.content.Context
import android.os.Bundle
import io.reactivex.Completable

interface BackgroundServiceTaskProvider {
    fun createTask(context: Context, data: Bundle): Completable
}
