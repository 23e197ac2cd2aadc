/*
 * Shows a bottom sheet that lists a radio's interactions and, when one is tapped, opens the
 * matching screen or outside app for it. newInstance puts a RadioInfo into the fragment arguments.
 * onCreate reads it back, and onCreateView hands its interactions to MessagingItemsAdapter, which
 * reports taps to onItemClicked. Sending a picture takes two steps: sendPicture stores the target
 * URL in photoUrl and opens an image chooser, then onActivityResult pairs the picked image with
 * that URL to start PhotoMessageActivity. photoUrl is saved in the instance state so that this
 * pairing survives a recreated sheet.
 */
package com.ixtatia.mobile.messaging

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.model.Interaction
import com.ixtatia.mobile.retrofit.model.Interaction.InteractionType
import com.ixtatia.mobile.retrofit.model.RadioInfo
import com.theartofdev.edmodo.cropper.CropImage

class MessagingSheet : BottomSheetDialogFragment(), MessagingItemAdapterListener {
    /**
     * The host implements this so the audio screen can learn whether playback is running. It is
     * asked only at the moment an audio item is tapped.
     */
    interface AudioPlayingStatusRequest {
        fun isAudioPlaying(): Boolean
    }

    companion object {

        private var Tag = "MessagingSheet"
        private var RadioInfoExtra = "radioInfoExtra"
        private var PhotoUrlState = "photoUrl"
        /**
         * onActivityResult acts only on results that carry this code together with RESULT_OK.
         */
        private var RequestCodeGetPhoto = 10252

        /**
         * This is the only path that sets the argument onCreate requires. A sheet built any other
         * way throws IllegalStateException in onCreate.
         */
        fun newInstance(radioInfo: RadioInfo): MessagingSheet {
            val fragment = MessagingSheet()
            val args = Bundle()
            args.putParcelable(RadioInfoExtra, radioInfo)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in onCreate, which runs before onCreateView reads it.
     */
    lateinit var radioInfo: RadioInfo

    /**
     * When this is null, the audio screen is told that nothing is playing.
     */
    var audioPlayingStatusRequestListener: MessagingSheet.AudioPlayingStatusRequest? = null
    private var photoUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val hasSomeExtras = arguments?.containsKey(RadioInfoExtra) ?: false
        if (!hasSomeExtras) {
            throw IllegalStateException("Please use the newInstance method")
        }
        arguments?.let {
            radioInfo = it.getParcelable<RadioInfo>(RadioInfoExtra)
        }
        // Null on first creation, and set to the saved URL after recreation.
        photoUrl = savedInstanceState?.getString(PhotoUrlState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept for a picker result that arrives after the sheet is recreated.
        outState.putString(PhotoUrlState, photoUrl)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_messaging_sheet, container, false)

        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.messagingRecyclerView)

        recyclerView?.layoutManager = LinearLayoutManager(context)
        val interactions = radioInfo.interactions
        val adapter = MessagingItemsAdapter(interactions, this)
        recyclerView?.adapter = adapter

        return rootView
    }

    override fun onItemClicked(interaction: Interaction) {
        // Each type maps to one handler that takes interaction.target. extra serves as the email
        // subject, the audio consent text or the tweet text. Any other type is only logged.
        when (interaction.type) {
            InteractionType.text -> directMessageStudio(interaction.target)
            InteractionType.image -> sendPicture(interaction.target)
            InteractionType.call -> callStudio(interaction.target)
            InteractionType.email -> emailStudio(interaction.target, interaction.extra)
            InteractionType.audio -> recordAMessage(interaction.target, interaction.extra)
            InteractionType.sms -> smsStudio(interaction.target)
            InteractionType.twitter -> tweetMessage(interaction.target, interaction.extra)
            else -> Log.e(Tag, "Invalid interaction type")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A result that arrives while the sheet is detached is dropped.
        val context = this.context ?: return
        // photoUrl is set only by sendPicture before the chooser opens (and kept in the saved state),
        // so a result with no stored URL is ignored.
        val photoUrl = this.photoUrl ?: return

        if (resultCode == Activity.RESULT_OK &&
                requestCode == RequestCodeGetPhoto) {
            val imageUri = CropImage.getPickImageResultUri(context, data)
            context.startActivity(PhotoMessageActivity.newIntent(imageUri, photoUrl, context))
        }
    }

    private fun smsStudio(number: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null))
        // Without a matching app the launch is skipped silently, because startActivity would throw
        // ActivityNotFoundException.
        if (intent.resolveActivity(activity?.packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun emailStudio(email: String, subject: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.fromParts("mailto", email, null)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (intent.resolveActivity(activity?.packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun callStudio(number: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))
        if (intent.resolveActivity(activity?.packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun directMessageStudio(url: String) {
        // Does nothing when the sheet is not attached.
        val context = this.context ?: return
        startActivity(DirectMessageActivity.newIntent(url, context))
    }

    private fun recordAMessage(url: String, consentCopy: String) {
        val context = this.context ?: return
        // Reads the playback state at tap time, so the audio screen gets a snapshot rather than a
        // live value.
        val audioPlaying = audioPlayingStatusRequestListener?.isAudioPlaying() ?: false
        startActivity(AudioMessageActivity.newIntent(url, consentCopy, audioPlaying, context))
    }

    private fun sendPicture(url: String) {
        // Must be set before the chooser opens, because onActivityResult discards results while
        // photoUrl is null.
        photoUrl = url
        showUserPhotoSelect()
    }

    private fun tweetMessage(user: String, message: String) {
        // user fills the url query parameter and message fills text. String.format inserts both
        // exactly as given.
        val url = String.format("http://www.twitter.com/intent/tweet?url=%s&text=%s", user, message)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    private fun showUserPhotoSelect() {
        val context = this.context ?: return
        val photoChooseIntent = CropImage.getPickImageChooserIntent(context)
        // The result comes back through onActivityResult under RequestCodeGetPhoto.
        startActivityForResult(photoChooseIntent, RequestCodeGetPhoto)
    }
}
