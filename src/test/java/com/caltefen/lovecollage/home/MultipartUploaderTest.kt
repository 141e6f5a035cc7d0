package com.caltefen.lovecollage.home

import android.app.Application
import app.support.MultipartUploader
import devserver.DevServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MultipartUploaderTest {
    @After
    fun tearDown() = DevServer.stop()

    @Test
    fun postsFieldsAndFileAsOneMultipartBody() {
        val server = DevServer.start(Files.createTempDirectory("upload"))
        val photo = File.createTempFile("photo", ".jpg").apply { writeText("JPEGDATA") }
        var answer: String? = null

        MultipartUploader(URL("https://app.example/upload.php")).apply {
            addFormField("tag", "collage")
            addFile("photo", photo, "p.jpg", "image/jpeg")
            finish(object : MultipartUploader.UploadCallback {
                override fun onSuccess(response: String) { answer = response }
                override fun onFailure(statusCode: Int) { answer = "failed $statusCode" }
            })
        }

        assertEquals("OK", answer?.trim())
        // requests that an earlier test's background work still sends may reach this server too
        val body = server.requests().single { it.url.endsWith("/upload.php") }.bodyText()
        assertTrue(body, body.contains("name=\"tag\"\r\n\r\ncollage\r\n"))
        assertTrue(body, body.contains("filename=\"p.jpg\"") && body.contains("JPEGDATA"))
        assertTrue(body, body.trimEnd().endsWith("--"))
    }

    @Test
    fun aConnectionLostBeforeTheAnswerIsReportedAsAFailure() {
        DevServer.start(Files.createTempDirectory("upload"))
        var answer: String? = null
        val uploader = MultipartUploader(URL("https://app.example/upload.php"))
        uploader.addFormField("tag", "collage")
        DevServer.stop()
        uploader.finish(object : MultipartUploader.UploadCallback {
            override fun onSuccess(response: String) { answer = response }
            override fun onFailure(statusCode: Int) { answer = "failed $statusCode" }
        })
        assertEquals("failed -1", answer)
    }
}
