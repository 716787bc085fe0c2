package online.selvira.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts

/**
 * CaptureVideo capped to three minutes and about 120 MB, with a low quality hint.
 */
internal class RecordVideoContract : ActivityResultContracts.CaptureVideo() {
    /**
     * Duration limit is in seconds, so 180 is three minutes. Size is in bytes: 120 × 1024 × 1024 =
     * 125,829,120.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
            super.createIntent(context, input)
                    .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180)
                    // ~120 MB ceiling.
                    .putExtra(MediaStore.EXTRA_SIZE_LIMIT, 120L * 1024 * 1024)
                    // Low quality hint so the camera app writes a smaller file.
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
}
