package ir.lansavan.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

// ── کمکی‌های رسانه ──

/** یک URI موقت در cache برای گرفتن عکس دوربین (نیازمند `FileProvider`). */
fun createCaptureUri(context: Context): Uri {
    val file = File(context.cacheDir, "capture-${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * URI یک تصویر را می‌خواند، به `maxSize` پیکسل (بلندترین ضلع) می‌کاهد و
 * به JPEG با کیفیت `quality` تبدیل می‌کند. بایت‌های JPEG برمی‌گرداند.
 */
fun compressImage(context: Context, uri: Uri, maxSize: Int = 1280, quality: Int = 72): ByteArray {
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: error("تصویر خوانده نشد.")
    val scaled = scaleBitmap(source, maxSize)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
    // بیت‌مپ اصلی فقط وقتی نسخهٔ کوچک‌شدهٔ جدا ساخته شده آزاد می‌شود.
    if (scaled !== source) source.recycle()
    return out.toByteArray()
}

private fun scaleBitmap(src: Bitmap, max: Int): Bitmap {
    val w = src.width
    val h = src.height
    val longest = maxOf(w, h)
    // Returning src itself is what lets compressImage see scaled === source and skip recycling it.
    if (longest <= max) return src
    // Example: 4000×3000 with max 1280 gives f = 0.32, so the result is 1280×960.
    val f = max.toFloat() / longest
    // coerceAtLeast(1) stops a very thin image from rounding a side down to zero, which
    // createScaledBitmap rejects.
    return Bitmap.createScaledBitmap(src, (w * f).toInt().coerceAtLeast(1), (h * f).toInt().coerceAtLeast(1), true)
}

@JvmName("compressImageExt")
fun Context.compressImage(uri: Uri, maxSize: Int = 1280, quality: Int = 72): ByteArray = compressImage(this, uri, maxSize, quality)
