/*
 * Shows a full-screen confirmation dialog with an optional title, an optional description and
 * Cancel/OK buttons. Callers use the companion helpers, which build the fragment and hand it to a
 * FragmentManager. The view binding exists only between onCreateView and onDestroyView, and only
 * OK reaches the Callback.
 */
package com.sytezo.frameworks.controls

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.sytezo.frameworks.databinding.WearableConfirmationDialogBinding

class WearableConfirmationDialog(private val title:String ="", private val description:String="", private val listener: Callback? = null) : DialogFragment() {

    /**
     * Subclass this and override onConfirm. The default does nothing, so without an override OK
     * just closes the dialog.
     */
    open class Callback {
        open fun onConfirm() {}
    }

    companion object {
        fun show(fm: FragmentManager, title: String = "", description: String ="", listener: Callback) {
            WearableConfirmationDialog(title,description,listener).show(fm,fm::class.simpleName)
        }

        /**
         * Wraps the lambda in a Callback with an empty description, so only the title shows and
         * action runs after OK.
         */
        fun confirmAndExecuteCommand(fm: FragmentManager, title: String, action: () -> Unit) {
            show(fm, title, "", object :Callback(){
                override fun onConfirm()  = action()
            })
        }
    }

    private var _binding: WearableConfirmationDialogBinding? = null
    /**
     * Reading this outside the window between onCreateView and onDestroyView throws, because
     * _binding is null there.
     */
    private val binding: WearableConfirmationDialogBinding
        get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater,container,savedInstanceState)
        _binding = WearableConfirmationDialogBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding the old view tree once its view is
        // gone.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.title.text = title
        binding.description.text = description

        // An empty string hides the view with GONE, so it takes no space in the layout.
        binding.title.visibility = if(title.isNotEmpty()) View.VISIBLE else View.GONE
        binding.description.visibility = if(description.isNotEmpty()) View.VISIBLE else View.GONE

        binding.btnCancel.setOnClickListener {
            dismiss()
        }
        binding.btnOk.setOnClickListener {
            dismiss()
            // Runs after dismiss is requested, and does nothing when no listener was given.
            listener?.onConfirm()
        }
    }

    override fun onStart() {
        super.onStart()
        // Full-screen dialog with a transparent background
        dialog?.window?.let {
            val params = it.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = params
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
