package org.telnotix.wallet

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Renders text as a Compose ImageBitmap via ZXing's bit matrix, one pixel per module cell.
 * Runs on the calling thread.
 */
fun qrBitmap(text: String, size: Int = 512): ImageBitmap {
    // A margin of 1 keeps a one-module quiet zone; ZXing scales the code to fill size by size.
    val matrix = QRCodeWriter()
        .encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Row-major pixels, index y * size + x; 512 gives 262,144 entries.
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        val row = y * size
        for (x in 0 until size) {
            pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // Stride equals size, so each row follows the previous one with no padding.
    bmp.setPixels(pixels, 0, size, 0, 0, size, size)
    return bmp.asImageBitmap()
}
