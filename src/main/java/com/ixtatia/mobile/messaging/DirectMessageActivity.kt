/*
 * Collects a name and a message in two text fields and posts them to the URL carried in the launch
 * intent. newIntent stores that URL, and onCreate reads it, colours the toolbar from the saved
 * station settings and attaches one shared TextWatcher to both fields. Each text change, and the
 * creation of the menu, runs validateForm, which enables the send item only when both fields have
 * text. Choosing send calls sendMessage, which queues the request and locks the form behind a
 * spinner through showSending; it then either unlocks the form on failure or closes the activity
 * on success.
 */
package com.ixtatia.mobile.messaging

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.Toast

import com.ixtatia.mobile.R
import com.ixtatia.mobile.retrofit.AiirRetrofitClient
import com.ixtatia.mobile.retrofit.ResultBoolean
import com.ixtatia.mobile.util.CurrentBasicStationInfo
import com.ixtatia.mobile.util.Identifier
import com.ixtatia.mobile.util.dismissKeyboard

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DirectMessageActivity : AppCompatActivity() {

    /**
     * Null until onCreateOptionsMenu runs, and text changes can happen before that, so every use
     * goes through ?. and validateForm runs again once the item exists.
     */
    private var sendButton: MenuItem? = null
    /**
     * Both fields share this one instance so that onDestroy can remove the same object it added;
     * only afterTextChanged does any work.
     */
    private val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) = validateForm()
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }
    private lateinit var stationSettings: SharedPreferences
    /**
     * Endpoint the message is posted to. It is lateinit and set in onCreate from the intent extra
     * before sendMessage can read it.
     */
    private lateinit var url: String

    companion object {
        private const val EXTRA_URL = "url"

        /**
         * The supported way to start this activity, because onCreate throws IllegalStateException
         * when the "url" extra is missing.
         */
        fun newIntent(url: String, context: Context) : Intent {
            val intent = Intent(context, DirectMessageActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(!intent.extras.containsKey(EXTRA_URL)) throw IllegalStateException("Please use the newIntent method when starting this activity")
        url = intent.getStringExtra(EXTRA_URL)

        stationSettings = getSharedPreferences("stationSettings", Context.MODE_PRIVATE)

        setContentView(R.layout.activity_direct_message)

        // When the "primary-colour" key exists, its stored string is parsed with Color.parseColor
        // (for example "#3366CC" becomes that ARGB int); otherwise the app's primary colour
        // resource is used.
        val toolbarColour = if(stationSettings.contains("primary-colour")) {
            val colour = stationSettings.getString("primary-colour", "")
            Color.parseColor(colour)
        } else
            ContextCompat.getColor(this@DirectMessageActivity, R.color.primary)

        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(toolbarColour)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        findViewById<Toolbar>(R.id.toolbar).title = ""

        // Set up the app toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // The up arrow arrives as android.R.id.home, and onOptionsItemSelected treats it as a back
        // press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextInputEditText>(R.id.nameEditText).addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.messageEditText).addTextChangedListener(textWatcher)
    }

    override fun onDestroy() {
        // Detaches the watcher attached in onCreate, so text changes during teardown no longer
        // call validateForm.
        findViewById<TextInputEditText>(R.id.nameEditText).removeTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.messageEditText).removeTextChangedListener(textWatcher)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.messages, menu)
        sendButton = menu?.findItem(R.id.menu_send)
        // The fields may already hold text by the time the menu is built, so validation runs here
        // to set the send item's first enabled state.
        validateForm()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.menu_send -> {
            sendMessage()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Example: a name of "Sam" with an empty message gives false, so send is disabled. If the menu
     * does not exist yet, the result has no effect.
     */
    private fun validateForm() {
        val allValid = findViewById<TextInputEditText>(R.id.nameEditText).text!!.isNotEmpty() &&
                findViewById<TextInputEditText>(R.id.messageEditText).text!!.isNotEmpty()

        sendButton?.isEnabled = allValid
    }

    private fun sendMessage() {
        // The device identifier and the current station GUID are sent with the name and message.
        val apiKey = Identifier(this).identifier
        val stationGuid = CurrentBasicStationInfo.instance.getCurrentStationGuid(this)
        val name = findViewById<TextInputEditText>(R.id.nameEditText).text.toString()
        val message = findViewById<TextInputEditText>(R.id.messageEditText).text.toString()

        val call = AiirRetrofitClient.getClient(this).postDirectMessage(url, apiKey, stationGuid, name, message)

        dismissKeyboard()
        // Disabling send and both fields stops a second request from being started while this one
        // is pending.
        showSending(true)

        call.enqueue(object: Callback<ResultBoolean> {
            override fun onFailure(call: Call<ResultBoolean>?, t: Throwable?) {
                showSending(false)
                Toast.makeText(this@DirectMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ResultBoolean>?, response: Response<ResultBoolean>?) {
                showSending(false)
                // A null response or a non-success HTTP status counts as a failure. The
                // ResultBoolean body is never examined, so any successful status is reported as
                // sent.
                if(response?.isSuccessful != true) {
                    Toast.makeText(this@DirectMessageActivity, getString(R.string.message_failed_to_send), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@DirectMessageActivity, getString(R.string.message_sent), Toast.LENGTH_SHORT).show()
                    // The activity closes only after a success, so a failed attempt keeps the
                    // typed text for a retry.
                    finish()
                }
            }
        })
    }

    /**
     * While sending, the send item's icon is replaced by a spinner action view. Setting the action
     * view back to null restores the normal item.
     */
    private fun showSending(isSending: Boolean) {
        sendButton?.isEnabled = !isSending
        findViewById<TextInputEditText>(R.id.nameEditText)?.isEnabled = !isSending
        findViewById<TextInputEditText>(R.id.messageEditText)?.isEnabled = !isSending

        if(isSending) {
            val progress = ProgressBar(this, null, android.R.attr.progressBarStyle)
            sendButton?.actionView = progress
        } else {
            sendButton?.actionView = null
        }
    }
}
