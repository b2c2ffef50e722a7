/*
 * Shows a first-run screen with a swinging Continue button and moves on to MainActivity once
 * storage read and write permissions are granted. The permissions field drives this: it stays
 * empty until either the start-up check finds both already granted or Continue is pressed,
 * permissions() hands that field to the base activity, and onAllPermissionsGranted ignores grants
 * while it is empty.
 */
package com.pelveno.suite.app.image2pdfconverter

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.image2pdfconverter.R.id as ViewIds
import com.pelveno.suite.app.image2pdfconverter.extensions.hasPermissions

class SetupActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupLayout()
        checkPermissions()
        runAnimations()
    }


    private fun setupLayout() {
        setContentView(R.layout.activity_setup)
        findViewById<Button>(ViewIds.continueButton).setOnClickListener {
            permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            requestPermissions()
        }
    }

    private fun runAnimations() {
        swingContinueButton()
    }

    private fun swingContinueButton() {
        ViewAnimator.animate(findViewById<Button>(ViewIds.continueButton))
            .duration(1000L)
            .startDelay(500L)
            .swing()
            .start()
    }

    var permissions: Array<String> = emptyArray()

    private fun checkPermissions() {
        val required = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (hasPermissions(required))
            permissions = required
    }

    override fun onAllPermissionsGranted() {
        if (permissions.isEmpty()) return
        openMainActivity()
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the setup screen from the back stack, so Back from MainActivity does
        // not return here.
        finish()
    }

    override fun permissions(): Array<String> = permissions


}
