/*
 * Lets the user send a photo with a name and a message to an upload URL that the caller supplies.
 * The photo can come from the starting intent or from the picker. It is copied to a file if
 * needed, resized into the cache directory, shown in the image view and kept in imageFile. The
 * send item is enabled only when the name is non-empty and a resized file exists, and this is
 * rechecked on every text change and after every image insert. Sending posts a multipart request
 * and locks the form while it runs; on success it deletes the resized file and finishes.
 */
package com.ixtatia.mobile.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.AiirRetrofitClient
import com.ixtatia.mobile.retrofit.ResultBoolean
import com.ixtatia.mobile.util.CurrentBasicStationInfo
import com.ixtatia.mobile.util.Identifier
import com.ixtatia.mobile.util.copyInputStreamToFile
import com.ixtatia.mobile.util.dismissKeyboard
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File

import kotlinx.android.synthetic.main.activity_photo_message.*

import me.echodev.resizer.Resizer

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PhotoMessageActivity : AppCompatActivity() {

    private lateinit var stationSettings: SharedPreferences
    /**
     * Stays null until onCreateOptionsMenu runs, so validateForm and showSending use safe calls
     * and do nothing before the menu exists.
     */
    private var sendButton: MenuItem? = null
    /**
     * The source of the current photo, saved in onSaveInstanceState so that a recreated screen
     * reloads the most recent pick.
     */
    private lateinit var photoUri: Uri
    /**
     * The resized file that is displayed and uploaded; while it is null, send stays disabled and
     * sendMessage returns early.
     */
    private var imageFile: File? = null
    /**
     * The endpoint passed straight to postPhotoMessage.
     */
    private lateinit var url: String

    companion object {

        /**
         * Matched in onActivityResult so that only the chooser started by pickPhoto is handled
         * here.
         */
        private const val RequestImageCode = 6516
        private const val ExtraUrl = "url"
        private const val ExtraPhotoUri = "photoUri"
        /**
         * That is 5,242,880 bytes; sendMessage refuses any file of this size or larger.
         */
        private const val MaxFileSizeBytes = 5 * 1024 * 1024 // 5 MB

        /**
         * The only builder that sets both extras that onCreate checks for.
         */
        fun newIntent(photoUri: Uri, url: String, context: Context): Intent {
            val intent = Intent(context, PhotoMessageActivity::class.java)
            intent.putExtra(ExtraPhotoUri, photoUri)
            intent.putExtra(ExtraUrl, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If either extra is missing, check throws IllegalStateException; if the intent has no
        // extras at all, the !! throws first.
        check(intent.extras!!.containsKey(ExtraUrl) && intent.extras!!.containsKey(ExtraPhotoUri)) {
            "Please use the newIntent method when starting this activity"
        }

        url = intent.getStringExtra(ExtraUrl)
        // After recreation, the photo picked last rather than the one the screen opened with.
        photoUri = savedInstanceState?.getParcelable<Uri>(ExtraPhotoUri) ?: intent.getParcelableExtra(ExtraPhotoUri)

        stationSettings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_photo_message)

        // Uses the stored colour string when the key exists, and otherwise falls back to the app's
        // primary colour resource.
        val primaryColour =
            if (stationSettings.contains("primary-colour"))
                Color.parseColor(stationSettings.getString("primary-colour", ""))
            else ContextCompat.getColor(this, R.color.primary)

        toolbar.setBackgroundColor(primaryColour)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both fields share one watcher, so editing either field reruns validateForm, although
        // only the name affects the result.
        nameEditText.addTextChangedListener(textWatcher)
        messageEditText.addTextChangedListener(textWatcher)

        // Copying and resizing run synchronously here, before the first frame is drawn.
        insertImage(photoUri)
        photoImageView.setOnClickListener { pickPhoto() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ExtraPhotoUri, photoUri)
    }

    /**
     * Listeners are detached before super so that no validation runs against a view that is being
     * destroyed.
     */
    override fun onDestroy() {
        nameEditText.removeTextChangedListener(textWatcher)
        messageEditText.removeTextChangedListener(textWatcher)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        sendButton = menu?.findItem(R.id.menu_send)
        // Needed here because the insertImage call in onCreate ran before sendButton existed, so
        // its validateForm did nothing.
        validateForm()
        return true
    }

    private fun validateForm() {
        sendButton?.let {
            it.isEnabled = nameEditText.text.isNotEmpty() && imageFile != null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> { onBackPressed(); true }
            R.id.menu_send -> { sendMessage(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A cancelled pick keeps the current photo; any result code other than OK or cancelled only
     * shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestImageCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Resolves the picker result, which may come from the camera or the gallery,
                    // to a single URI.
                    val imageUri = CropImage.getPickImageResultUri(this, data)
                    // Stored before insertImage so that a rotation afterwards restores this photo
                    // and not the original one.
                    photoUri = imageUri
                    insertImage(imageUri)
                }
                Activity.RESULT_CANCELED -> {
                }
                else -> {
                    Toast.makeText(this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun insertImage(uri: Uri) {
        // Content URIs are copied to a real file first, because the resizer and ExifInterface both
        // take a file path; the copy is deleted once resized. Any other scheme is read as a plain
        // file path.
        val original = if (uri.scheme == "content") getFileFromContent(uri) else File(uri.path)
        // The resize has to finish before the temporary copy is deleted, because the resizer reads
        // from it.
        val file = resizeImage(original)
        if (uri.scheme == "content") original.delete()
        // The resized output always has the same name in the cache directory, so caching is
        // skipped to avoid showing the previous photo from the same path.
        Glide.with(this)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .fitCenter()
                .into(photoImageView)

        imageFile = file

        validateForm()
    }

    private fun getFileFromContent(contentUri: Uri): File {
        // Created in the default temporary directory with a "copy" prefix; insertImage deletes it
        // after resizing.
        val contentFile = File.createTempFile("copy", ".jpg")
        val inputStream = contentResolver.openInputStream(contentUri)
        contentFile.copyInputStreamToFile(inputStream)
        return contentFile
    }

    private fun resizeImage(originalFile: File): File {
        // Scales the image so its longest side targets 3000 pixels at quality 80, and writes it as
        // "image" in cacheDir, overwriting the previous result.
        val resizedFile = Resizer(this)
            .setTargetLength(3000)
            .setQuality(80)
            .setOutputFilename("image")
            .setOutputDirPath(cacheDir.absolutePath)
            .setSourceImage(originalFile)
            .resizedFile

        // Carry the original EXIF orientation and metadata over to the resized file
        val oldEi = ExifInterface(originalFile.absolutePath)
        val orientation = oldEi.getAttribute(ExifInterface.TAG_ORIENTATION)
        val resolutionUnit = oldEi.getAttribute(ExifInterface.TAG_RESOLUTION_UNIT)
        val xResolution = oldEi.getAttribute(ExifInterface.TAG_X_RESOLUTION)
        val yResolution = oldEi.getAttribute(ExifInterface.TAG_Y_RESOLUTION)
        val dateTime = oldEi.getAttribute(ExifInterface.TAG_DATETIME)
        val make = oldEi.getAttribute(ExifInterface.TAG_MAKE)
        val model = oldEi.getAttribute(ExifInterface.TAG_MODEL)

        // The tags are copied only when the original has an orientation tag; otherwise the resized
        // file is left untouched.
        if (orientation != null) {
            val ei = ExifInterface(resizedFile.absolutePath)
            ei.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
            ei.setAttribute(ExifInterface.TAG_RESOLUTION_UNIT, resolutionUnit)
            ei.setAttribute(ExifInterface.TAG_X_RESOLUTION, xResolution)
            ei.setAttribute(ExifInterface.TAG_Y_RESOLUTION, yResolution)
            ei.setAttribute(ExifInterface.TAG_DATETIME, dateTime)
            ei.setAttribute(ExifInterface.TAG_MODEL, model)
            ei.setAttribute(ExifInterface.TAG_MAKE, make)
            ei.saveAttributes()
        }

        return resizedFile
    }

    private fun pickPhoto() {

        // Hides the keyboard so it does not cover the chooser or come back over the returned
        // image.
        dismissKeyboard()

        val chooserIntent = CropImage.getPickImageChooserIntent(this)
        startActivityForResult(chooserIntent, RequestImageCode)
    }

    private val textWatcher = object : TextWatcher {

        // Only this callback matters: it re-evaluates the send button once an edit is complete.
        override fun afterTextChanged(s: Editable?) = validateForm()

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun sendMessage() {

        // Local shadowing gives a non-null snapshot, so the upload uses the file chosen at tap
        // time.
        val imageFile = imageFile ?: return

        dismissKeyboard()

        // For example, a 6,000,000-byte result is rejected here with a toast and nothing is sent.
        if (imageFile.length() >= MaxFileSizeBytes) {
            Toast.makeText(this, getString(R.string.selected_image_too_big), Toast.LENGTH_SHORT).show()
            return
        }

        val extension = imageFile.extension

        // The MIME type is looked up from the extension, so "jpg" becomes image/jpeg.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        val mediaType = MediaType.parse(mimeType)

        // The image travels in the multipart part named "file", with the resized file's name.
        val file = MultipartBody.Part.createFormData("file", imageFile.name, RequestBody.create(mediaType, imageFile))

        val identifier = RequestBody.create(MultipartBody.FORM, Identifier(this).identifier)
        // When no current station guid is available, an empty form value is sent.
        val guid = RequestBody.create(MultipartBody.FORM, CurrentBasicStationInfo.instance.getCurrentStationGuid(this) ?: "")
        val name = RequestBody.create(MultipartBody.FORM, nameEditText.text.toString())
        val message = RequestBody.create(MultipartBody.FORM, messageEditText.text.toString())

        val service = AiirRetrofitClient.getClient(this)

        val call = service.postPhotoMessage(url, file, identifier, guid, name, message)

        // Disabled before enqueue so that a second tap cannot start a duplicate upload.
        showSending(true)

        call.enqueue(object : Callback<ResultBoolean> {

            // On a transport failure the form is re-enabled and the file is kept, so the user can
            // retry.
            override fun onFailure(call: Call<ResultBoolean>?, t: Throwable?) {
                showSending(false)
                Toast.makeText(this@PhotoMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ResultBoolean>?, response: Response<ResultBoolean>?) {
                showSending(false)
                // Any null or non-2xx response counts as a failure and leaves the screen open with
                // the file intact.
                if (response != null && response.isSuccessful) {
                    Toast.makeText(this@PhotoMessageActivity, getString(R.string.message_sent), Toast.LENGTH_SHORT).show()
                    // The file is deleted only after a confirmed success, just before the screen
                    // closes.
                    cleanUpImageFile()
                    finish()
                } else {
                    Toast.makeText(this@PhotoMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * Toggles every input at once; while sending, a spinner replaces the send icon in the toolbar.
     */
    private fun showSending(isSending: Boolean) {
        sendButton?.isEnabled = !isSending
        nameEditText?.isEnabled = !isSending
        messageEditText?.isEnabled = !isSending
        photoImageView?.isEnabled = !isSending

        if (isSending) {
            sendButton?.actionView = ProgressBar(this, null, android.R.attr.progressBarStyle)
        } else {
            sendButton?.actionView = null
        }
    }

    /**
     * Deletes only the resized upload file; the picked source and photoUri are not touched.
     */
    private fun cleanUpImageFile() {
        imageFile?.delete()
    }

}
