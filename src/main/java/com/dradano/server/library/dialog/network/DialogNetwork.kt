/*
 * Shows a form for the server's listening address, port and fallback action, and applies it when
 * the user confirms. The fields are built lazily from the first network state that is no longer
 * loading, because the address and fallback choices depend on the interfaces that state lists.
 * Later states only refresh the address choices. Confirming validates the form, passes the three
 * values to serverControlForeground and closes the dialog.
 */
package com.dradano.server.library.dialog.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.dradano.server.library.R
import com.dradano.server.library.dialog.DialogView
import com.dradano.server.library.form.Form
import com.dradano.server.library.form.ValidatorRequired
import com.dradano.server.library.form.fields.Fields
import com.dradano.server.library.form.fields.FormFieldEditTextInteger
import com.dradano.server.library.form.fields.FormFieldSpinner
import com.dradano.server.library.model.manager.Network
import com.dradano.server.library.server.ServerControlForeground
import com.dradano.server.library.server.ServerControlNetwork
import com.dradano.server.library.server.ServerNetworkFallback
import com.dradano.server.library.server.ServerPreferences
import com.dradano.server.library.widget.MessageView

import javax.inject.Inject

internal class DialogNetwork: DialogView() {

    @Inject
    internal lateinit var serverControlNetwork: ServerControlNetwork

    @Inject
    internal lateinit var serverControlForeground: ServerControlForeground

    @Inject
    internal lateinit var network: Network

    @Inject
    internal lateinit var serverPreferences: ServerPreferences

    private lateinit var form: Form
    private lateinit var viewMessage: MessageView

    /**
     * Created on the first non-loading updateNetwork call rather than in onCreateView;
     * updateNetwork checks isInitialized to tell that first build from a later refresh.
     */
    private lateinit var fieldAddress: FormFieldSpinner<DialogNetworkValues.ItemNetworkInterface>
    private lateinit var fieldPort: FormFieldEditTextInteger
    private lateinit var fieldFallback: FormFieldSpinner<DialogNetworkValues.ItemNetworkFallback>

    private val networkValues = DialogNetworkValues()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_network, container, false)

        // Fills the @Inject fields; it must run before the observer below, whose callback reads
        // serverControlNetwork, network and serverPreferences.
        component.inject(this)

        form = view.findViewById(R.id.form)
        viewMessage = view.findViewById(R.id.message)

        // Each state emitted while the dialog is active runs updateNetwork, which either builds or
        // refreshes the fields.
        serverControlNetwork.state.observe(this, Observer { state ->
            updateNetwork(state)
        })

        view.findViewById<View>(R.id.button_change).setOnClickListener {
            save()
        }

        return view

    }

    private fun save() {
        // On failed validation nothing is sent and the dialog stays open.
        if (form.validate()) {
            serverControlForeground.setServerNetwork(
                    fieldAddress.value.item,
                    fieldPort.value,
                    fieldFallback.value.item
            )
            dismiss()
        }
    }

    private fun updateNetwork(networkState: ServerControlNetwork.ServerNetworkState) {
        // While interfaces are being reloaded only the message is shown; the fields keep whatever
        // they held before.
        if (networkState.networkLoading) {
            viewMessage.show(viewMessage.context.getString(R.string.updating_network_interfaces), true)
            return
        }
        val selected = networkState.networkInterfaces[networkState.networkAddress]
        // This is the configured address's interface if it is still present, otherwise the device
        // default from Network; it is the choice used when nothing else matches.
        val address = selected ?: network.getDefault()
        // A configured address that is not among the current interfaces is still offered
        val addresses = networkValues.getNetworkInterfaces(
                networkState.networkInterfaces.get(),
                if (selected == null && networkState.networkAddress != null)
                    arrayOf(
                            networkState.networkAddress
                    )
                else
                    arrayOf()
        )
        if (::fieldAddress.isInitialized) {
            // The chosen address stays chosen: items match the address they carry.
            val selectedAddress = networkValues.getItem(addresses, fieldAddress.value.item)
            fieldAddress.setValues(addresses)
            fieldAddress.setValue(selectedAddress ?: networkValues.getItemOrFirst(addresses, address))
        } else {
            // The choices are the always-available interfaces followed by the STOP and
            // STOP_RESTART actions, in that order.
            val fallBacks = networkValues.getNetworkFallbacks(
                    networkState.networkInterfaces.alwaysAvailable,
                    ServerNetworkFallback(ServerNetworkFallback.STOP),
                    ServerNetworkFallback(ServerNetworkFallback.STOP_RESTART)
            )
            fieldAddress = FormFieldSpinner(
                    context,
                    Fields.NETWORK_ADDRESS.mutate(addresses[0]),
                    *addresses
            )
            // The port must be present and must also pass the range check in ServerPreferences.
            fieldPort = FormFieldEditTextInteger(context, Fields.NETWORK_PORT).addValidators(
                    ValidatorRequired(),
                    ValidatorPort(serverPreferences)
            )
            fieldFallback = FormFieldSpinner(
                    context,
                    Fields.NETWORK_ADDRESS_FALLBACK.mutate(fallBacks[0]),
                    *fallBacks
            )
            form
                    .add(fieldAddress)
                    .add(fieldPort)
                    .add(fieldFallback)
            fieldAddress.setValue(networkValues.getItemOrFirst(addresses, address))
            // Port and fallback are seeded only here, on the first build, so later states do not
            // overwrite what the user typed.
            fieldPort.setValue(networkState.port)
            fieldFallback.setValue(networkValues.getItemOrFirst(fallBacks, networkState.fallBack))
        }
        viewMessage.hide()
    }

}
