/*
 * Turns network interfaces, raw address strings and fallback actions into numbered spinner items,
 * and finds the item that matches a raw value. Items are compared with plain values rather than
 * with each other. An interface item equals an address string or a NetworkInterface with the same
 * id, and a fallback item equals an equal ServerNetworkFallback.
 */
package com.dradano.server.library.dialog.network

import android.content.Context

import com.dradano.server.library.form.fields.FieldValue
import com.dradano.server.library.model.NetworkInterface
import com.dradano.server.library.server.ServerNetworkFallback
import com.dradano.server.library.service.Utils

internal class DialogNetworkValues {

    fun getNetworkInterfaces(
            interfaces: Array<NetworkInterface>,
            interfaceIds: Array<String>
    ): Array<ItemNetworkInterface> {
        // Ids follow list position and the extra ids come first, so interfaceIds ["a"] with two
        // interfaces gives id 0 for "a", then ids 1 and 2 for the interfaces.
        val result = mutableListOf<ItemNetworkInterface>()
        interfaceIds.forEach {
            result.add(ItemNetworkInterface(result.size, it))
        }
        interfaces.forEach {
            result.add(ItemNetworkInterface(result.size, it))
        }
        return result.toTypedArray()
    }

    fun getNetworkFallbacks(
            networkInterfaces: Array<NetworkInterface>,
            vararg actions: ServerNetworkFallback
    ): Array<ItemNetworkFallback> {
        val result = mutableListOf<ItemNetworkFallback>()
        // Interfaces are wrapped as fallback targets with ids 0..n-1, and the actions follow with
        // ids n onward.
        networkInterfaces.forEach {
            result.add(ItemNetworkFallback(result.size, ServerNetworkFallback(it)))
        }
        actions.forEach {
            result.add(ItemNetworkFallback(result.size, it))
        }
        return result.toTypedArray()
    }

    fun <T> getItem(values: Array<T>, item: Any?): T? where T: ValueNetwork<*> {
        values.forEach {
            // This calls it.equals(item), so the item's own equals decides the match against a raw
            // address, interface or fallback action.
            if (it == item) {
                return it
            }
        }
        return null
    }

    fun <T> getItemOrFirst(values: Array<T>, item: Any?) : T? where T: ValueNetwork<*> {
        // Returns null only when values is empty.
        return getItem(values, item) ?: values.getOrNull(0)
    }

    abstract class ValueNetwork<T>(id: Int, val item: T): FieldValue(id, null)

    class ItemNetworkInterface: ValueNetwork<String> {

        private val networkInterface: NetworkInterface?

        override fun getTitle(context: Context): CharSequence {
            // A bare address string, with no NetworkInterface behind it, is described from the
            // string alone.
            return Utils.fromHtml(if (networkInterface == null)
                NetworkInterface.getDescription(context, item)
            else
                NetworkInterface.getDescription(context, networkInterface)
            )
        }

        constructor(id: Int, address: String): super(id, address) {
            networkInterface = null
        }

        constructor(id: Int, networkInterface: NetworkInterface) : super(
                id, networkInterface.id
        ) {
            this.networkInterface = networkInterface
        }

        override fun equals(other: Any?): Boolean {
            return when (other) {
                is NetworkInterface -> (item == other.id)
                is String -> (item == other)
                else -> false
            }
        }

        override fun hashCode(): Int {
            // Items built from an address string all hash to 0.
            return networkInterface?.hashCode() ?: 0
        }

    }

    class ItemNetworkFallback(id: Int, action: ServerNetworkFallback
    ): ValueNetwork<ServerNetworkFallback>(id, action) {

        override fun getTitle(context: Context): CharSequence {
            return Utils.fromHtml(this.item.getActionTitle(context, null))
        }

        override fun equals(other: Any?): Boolean {
            return other is ServerNetworkFallback && item == other
        }

        override fun hashCode(): Int {
            // Every fallback item has the same hash, the one of its class.
            return this.javaClass.hashCode()
        }

    }

}
