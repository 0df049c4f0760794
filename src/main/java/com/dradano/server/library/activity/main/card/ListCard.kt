/*
 * Base class whose cards each keep the ListCardView they were built with.
 */
package com.dradano.server.library.activity.main.card

abstract class ListCard(@JvmField val view: ListCardView)
