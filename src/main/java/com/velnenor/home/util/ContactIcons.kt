package com.velnenor.home.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.Log
import com.velnenor.home.R
import java.io.IOException

private const val TAG = "ContactIcons"

/**
 * Gives the picture of a contact as a square bitmap of the given size. A contact without a
 * readable picture gets a tile with the first letter of the name.
 *
 * @param context The context.
 * @param photoUri The uri of the contact's picture, or null for none.
 * @param name The contact's name.
 * @param iconSize The side of the bitmap in pixels.
 * @return The bitmap.
 */
fun getContactIcon(context: Context, photoUri: String?, name: String, iconSize: Int): Bitmap {
    if (photoUri != null) {
        val photo = loadPhoto(context, photoUri)
        if (photo != null) {
            return Bitmap.createScaledBitmap(photo, iconSize, iconSize, true)
        }
    }
    return createLetterTile(context, name, iconSize)
}

private fun loadPhoto(context: Context, photoUri: String): Bitmap? {
    return try {
        context.contentResolver.openInputStream(Uri.parse(photoUri))?.use {
            BitmapFactory.decodeStream(it)
        }
    } catch (e: IOException) {
        Log.w(TAG, "Contact picture not readable: $photoUri", e)
        null
    } catch (e: SecurityException) {
        Log.w(TAG, "Contact picture not allowed: $photoUri", e)
        null
    }
}

private fun createLetterTile(context: Context, name: String, iconSize: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(ContextCompat.getColor(context, R.color.contact_icon_background_color))
    val letter = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: return bitmap
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.contact_icon_letter_color)
        textSize = iconSize * 0.5f
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    // The letter is centered on its baseline box.
    val y = iconSize / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(letter, iconSize / 2f, y, paint)
    return bitmap
}
