/*
 * Builds a single collage bitmap from a project's contacts, shows it, and saves or shares it as a
 * PNG. CollageScreen collects the contacts and project from the view model and runs
 * generateCollage on the IO dispatcher whenever either changes. generateCollage lays out a
 * participant grid, then an optional team-leader grid under a divider, and calls drawContactCell
 * for each contact. drawContactCell either masks a loaded photo into a circle or rounded square,
 * or draws a coloured placeholder with initials. The save and share buttons stay disabled until a
 * bitmap exists; saveCollage and shareCollage write the PNG off the main thread, then switch back
 * for the toast or chooser.
 */
package com.daldezo.facepage.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.daldezo.facepage.data.PhotoShape
import com.daldezo.facepage.data.Project
import com.daldezo.facepage.data.ProjectContact
import com.daldezo.facepage.ui.viewmodel.ProjectDetailViewModel
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * The screen owns the generated bitmap in remembered state, so it survives recomposition but is
 * rebuilt whenever contacts or project emit new values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CollageScreen(
    viewModel: ProjectDetailViewModel,
    onBack: () -> Unit
) {
    val contacts by viewModel.contacts.collectAsState()
    val project by viewModel.project.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Stays null until the first generation finishes, and also when there are no contacts to draw.
    var collageBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Starts as true so the first frame shows the spinner rather than the empty-state text before
    // the effect has run.
    var isGenerating by remember { mutableStateOf(true) }

    // Keyed on both values, so a new emission cancels a running generation and starts a fresh one.
    LaunchedEffect(contacts, project) {
        // With an empty list or no project, generation is skipped and any earlier bitmap is kept;
        // isGenerating still drops to false below.
        if (contacts.isNotEmpty() && project != null) {
            isGenerating = true
            // Decoding photos and drawing the canvas happen on the IO dispatcher so the main
            // thread is not blocked while images load.
            collageBitmap = withContext(Dispatchers.IO) { generateCollage(context, contacts, project!!) }
        }
        // Runs after both branches, so the spinner always ends even when nothing was generated.
        isGenerating = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sammelbild") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            collageBitmap?.let { scope.launch { saveCollage(context, it, project?.name ?: "Collage") } }
                        },
                        enabled = collageBitmap != null
                    ) {
                        Icon(Icons.Default.Download, contentDescription = "Speichern")
                    }
                    IconButton(
                        onClick = {
                            collageBitmap?.let { scope.launch { shareCollage(context, it, project?.name ?: "Collage") } }
                        },
                        enabled = collageBitmap != null
                    ) {
                        Icon(Icons.Default.Share, contentDescription = "Teilen")
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center
        ) {
            // The spinner branch comes first, so an existing bitmap is hidden while a new one is
            // being generated.
            when {
                isGenerating -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text("Sammelbild wird erstellt...")
                    }
                }
                collageBitmap != null -> {
                    // The collage's pixel size grows with the contact count, so the image is
                    // wrapped in vertical and horizontal scroll modifiers.
                    Image(
                        bitmap = collageBitmap!!.asImageBitmap(),
                        contentDescription = "Sammelbild",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                            .verticalScroll(rememberScrollState())
                            .horizontalScroll(rememberScrollState())
                    )
                }
                else -> {
                    Text("Keine Kontakte vorhanden.")
                }
            }
        }
    }
}

// ---- Collage-Generierung ----

private fun generateCollage(context: Context, contacts: List<ProjectContact>, project: Project): Bitmap {
    // The layout is fixed-size pixel arithmetic: a title band, a participant grid, then a divider
    // plus a team-leader grid, each cell 200 px square.
    val title = project.name
    // An unknown shape name makes valueOf throw, so any invalid stored value falls back to CIRCLE.
    val photoShape = try { PhotoShape.valueOf(project.photoShape) } catch (_: Exception) { PhotoShape.CIRCLE }
    // An unparsable colour string makes parseColor throw, in which case the background falls back
    // to white.
    val bgColor = try { android.graphics.Color.parseColor(project.backgroundColor) } catch (_: Exception) { android.graphics.Color.WHITE }

    // Trennen in Teilnehmer und Teamleiter
    val participants = contacts.filter { !it.isTeamLeader }
    // filter keeps the original order, so each grid is filled in the same order as the contact
    // list.
    val teamLeaders = contacts.filter { it.isTeamLeader }

    // Inside a cell: 5 px top gap, a 140 px photo, the first-name baseline at 165 px and the
    // last-name baseline at 183 px, all within the 200 px cell.
    val cellSize = 200
    val photoSize = 140   // Foto-Durchmesser/Seitenlänge
    val cornerRadius = 20f

    val nameTextSize = 16f
    val lastNameTextSize = 14f

    val padding = 10

    // The divider band is added to the height only when there is at least one team leader.
    val titleHeight = 60
    val sectionDividerHeight = 40

    // Calculate grid dimensions for participants
    val participantCount = participants.size
    // Up to four people sit in one row; above that the column count is ceil(sqrt(n)), for example
    // 5 gives 3 columns and 2 rows, and 10 gives 4 columns and 3 rows. coerceAtLeast(1) keeps the
    // column count at 1 for an empty group, so the later division and modulo never divide by zero.
    val pCols = if (participantCount <= 4) participantCount.coerceAtLeast(1)
               else kotlin.math.ceil(kotlin.math.sqrt(participantCount.toDouble())).toInt()
    val pRows = if (participantCount > 0) kotlin.math.ceil(participantCount.toDouble() / pCols).toInt() else 0

    // Calculate grid dimensions for team leaders
    val tCount = teamLeaders.size
    // Same column rule as for participants, applied on its own so the team grid can be narrower.
    val tCols = if (tCount <= 4) tCount.coerceAtLeast(1)
               else kotlin.math.ceil(kotlin.math.sqrt(tCount.toDouble())).toInt()
    val tRows = if (tCount > 0) kotlin.math.ceil(tCount.toDouble() / tCols).toInt() else 0

    // The wider grid sets the width: with 3 participant columns and 2 team columns, the width is
    // 3*200 + 2*10 = 620.
    val totalCols = max(pCols, max(tCols, 1))
    val bitmapWidth = totalCols * cellSize + padding * 2

    // Example with 5 participants and 2 leaders: 60+10 + 2*200 + (1*200+40) + 10 = 720 px high.
    var bitmapHeight = titleHeight + padding
    if (participantCount > 0) bitmapHeight += pRows * cellSize
    if (tCount > 0) bitmapHeight += tRows * cellSize + sectionDividerHeight
    bitmapHeight += padding

    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Hintergrund zeichnen (Bild oder Farbe)
    val bgImageUri = project.backgroundImageUri
    // If a background image is set but cannot be loaded, this falls back to the plain colour
    // exactly as if no image were set.
    if (bgImageUri != null) {
        val bgBitmap = loadBackgroundImage(context, bgImageUri, bitmapWidth, bitmapHeight)
        if (bgBitmap != null) {
            canvas.drawBitmap(bgBitmap, 0f, 0f, null)
            // Halbtransparentes Overlay in der Hintergrundfarbe für gute Lesbarkeit
            val overlayPaint = Paint()
            // An alpha of 120 out of 255 tints the image with the background colour at just under
            // half opacity.
            overlayPaint.color = android.graphics.Color.argb(
                120,
                android.graphics.Color.red(bgColor),
                android.graphics.Color.green(bgColor),
                android.graphics.Color.blue(bgColor)
            )
            overlayPaint.style = Paint.Style.FILL
            canvas.drawRect(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat(), overlayPaint)
            // The image's pixels are already copied into the collage canvas, so the temporary
            // bitmap can be freed here.
            bgBitmap.recycle()
        } else {
            canvas.drawColor(bgColor)
        }
    } else {
        canvas.drawColor(bgColor)
    }

    // Bestimme ob Hintergrund dunkel ist für passende Textfarbe
    val bgLuminance = (android.graphics.Color.red(bgColor) * 299 +
        android.graphics.Color.green(bgColor) * 587 +
        android.graphics.Color.blue(bgColor) * 114) / 1000
    val isDarkBg = bgLuminance < 128
    val textColor = if (isDarkBg) android.graphics.Color.WHITE else android.graphics.Color.DKGRAY
    val titleTextColor = if (isDarkBg) android.graphics.Color.parseColor("#90CAF9")
                         else android.graphics.Color.parseColor("#1565C0")

    // Title
    val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = titleTextColor
        textSize = 36f
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    // Centred horizontally, with its baseline 15 px above the bottom of the 60 px title band.
    canvas.drawText(title, bitmapWidth / 2f, titleHeight - 15f, titlePaint)

    val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = nameTextSize
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }
    // Zweite Zeile (Nachname)
    val lastNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = lastNameTextSize
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT
    }

    // Draw participants
    var yOffset = titleHeight + padding
    // The x offset centres the grid: with width 620 and 3 columns, (620-600)/2 = 10. A short last
    // row stays left-aligned within the grid.
    participants.forEachIndexed { index, contact ->
        val col = index % pCols
        val row = index / pCols
        val x = (bitmapWidth - pCols * cellSize) / 2 + col * cellSize
        val y = yOffset + row * cellSize
        drawContactCell(cellSize, photoSize, context, photoShape, cornerRadius, canvas, namePaint, lastNamePaint, contact, x, y)
    }
    // Moves the cursor below the participant grid so the divider starts where the grid ends.
    if (participantCount > 0) yOffset += pRows * cellSize

    // Draw team leaders with section header
    if (tCount > 0) {
        // Section divider line + label
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#FF7043")
            strokeWidth = 2f
        }
        // The line sits in the vertical middle of the 40 px divider band, spanning the width
        // inside the side padding.
        val lineY = yOffset + sectionDividerHeight / 2f
        canvas.drawLine(padding.toFloat(), lineY, (bitmapWidth - padding).toFloat(), lineY, dividerPaint)

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#FF7043")
            textSize = 20f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Background behind label text to cover the line
        val labelBgPaint = Paint().apply {
            color = bgColor
            style = Paint.Style.FILL
        }
        val labelText = "— Team —"
        val textWidth = labelPaint.measureText(labelText)
        // The box extends 10 px past the measured text width on each side, from 14 px above the
        // line to 10 px below it.
        canvas.drawRect(
            bitmapWidth / 2f - textWidth / 2f - 10f,
            lineY - 14f,
            bitmapWidth / 2f + textWidth / 2f + 10f,
            lineY + 10f,
            labelBgPaint
        )
        // A baseline 7 px below the line roughly centres the 20 px label on it.
        canvas.drawText(labelText, bitmapWidth / 2f, lineY + 7f, labelPaint)

        // Skips past the divider band so the team grid starts directly below it.
        yOffset += sectionDividerHeight
        teamLeaders.forEachIndexed { index, contact ->
            val col = index % tCols
            val row = index / tCols
            // Centred on its own column count: with width 620 and 2 team columns, (620-400)/2 =
            // 110.
            val x = (bitmapWidth - tCols * cellSize) / 2 + col * cellSize
            val y = yOffset + row * cellSize
            drawContactCell(cellSize, photoSize, context, photoShape, cornerRadius, canvas, namePaint, lastNamePaint, contact, x, y)
        }
    }

    // The caller owns the returned bitmap; nothing here recycles it.
    return bitmap
}

/**
 * Draws one cell whose top-left corner is (x, y): a masked photo, or a placeholder with initials,
 * then one or two centred name lines.
 */
private fun drawContactCell(
    cellSize: Int,
    photoSize: Int,
    context: Context,
    photoShape: PhotoShape,
    cornerRadius: Float,
    canvas: Canvas,
    namePaint: Paint,
    lastNamePaint: Paint,
    contact: ProjectContact,
    x: Int,
    y: Int
) {
    // Centres the photo horizontally: 200/2 - 140/2 = a 30 px inset from the cell's left edge.
    val photoX = x + (cellSize / 2) - (photoSize / 2)
    val photoY = y + 5 // 5px top padding

    // Returns null for a missing URI, unreadable stream or decode failure, and any of these leads
    // to the placeholder branch.
    val photoBitmap = loadContactPhoto(context, contact.photoUri, photoSize)
    if (photoBitmap != null) {
        // Each shape helper returns a new bitmap of photoSize square, with transparent pixels
        // outside the shape.
        val shapedBitmap = when (photoShape) {
            PhotoShape.CIRCLE -> getCircularBitmap(photoBitmap, photoSize)
            PhotoShape.ROUNDED_RECT -> getRoundedRectBitmap(photoBitmap, photoSize, cornerRadius)
        }
        canvas.drawBitmap(shapedBitmap, photoX.toFloat(), photoY.toFloat(), null)
        // Both bitmaps are freed once drawn, since the canvas already holds the pixels.
        shapedBitmap.recycle()
        photoBitmap.recycle()
    } else {
        val placeholderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Team leaders get the same orange as the divider, and participants get light blue.
            color = if (contact.isTeamLeader) android.graphics.Color.parseColor("#FF7043") else android.graphics.Color.parseColor("#90CAF9")
            style = Paint.Style.FILL
        }
        when (photoShape) {
            PhotoShape.CIRCLE -> {
                canvas.drawCircle(
                    (x + cellSize / 2).toFloat(),
                    (photoY + photoSize / 2).toFloat(),
                    (photoSize / 2).toFloat(),
                    placeholderPaint
                )
            }
            PhotoShape.ROUNDED_RECT -> {
                val rect = RectF(
                    photoX.toFloat(),
                    photoY.toFloat(),
                    (photoX + photoSize).toFloat(),
                    (photoY + photoSize).toFloat()
                )
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, placeholderPaint)
            }
        }
        val letterPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = 48f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Up to two initials; an empty first or last name contributes nothing, so the result can
        // be one letter or empty.
        val letter = "${contact.firstName.firstOrNull() ?: ""}${contact.lastName.firstOrNull() ?: ""}"
        // The baseline is 16 px below the photo centre, which drops the 48 px bold letters towards
        // the middle of the shape.
        canvas.drawText(
            letter,
            (x + cellSize / 2).toFloat(),
            (photoY + photoSize / 2 + 16).toFloat(),
            letterPaint
        )
    }

    // The first-name baseline is 20 px below the photo's bottom edge; the last name goes 18 px
    // lower.
    val textY = photoY + photoSize + 20
    // Vorname

    canvas.drawText(contact.firstName, (x + cellSize / 2).toFloat(), textY.toFloat(), namePaint)
    // Nachname (einzeilig, falls vorhanden)
    if (contact.lastName.isNotBlank()) {
        // A blank last name skips the second line and leaves the cell's lower part empty.
        canvas.drawText(contact.lastName, (x + cellSize / 2).toFloat(), (textY + 18).toFloat(), lastNamePaint)
    }

}

/**
 * Every failure path yields null: a null string, a null stream, a null decode (the non-local
 * return still closes the stream via use), or any thrown exception.
 */
private fun loadContactPhoto(context: Context, photoUriStr: String?, size: Int): Bitmap? {
    if (photoUriStr == null) return null
    return try {
        val uri = Uri.parse(photoUriStr)
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val bitmap = BitmapFactory.decodeStream(stream) ?: return null
            // Scales straight to size by size without cropping, so the result always matches the
            // mask helpers' expected input.
            val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
            // createScaledBitmap can return the same instance when no scaling is needed, so the
            // source is freed only when a copy was made.
            if (scaled != bitmap) bitmap.recycle()
            scaled
        }
    } catch (_: Exception) { null }
}

/**
 * Centre-crop: e.g. a 1000x500 image for a 620x720 target has scaleX 0.62 and scaleY 1.44. It
 * scales by 1.44 to 1440x720, then crops 410 px from each side.
 */
private fun loadBackgroundImage(context: Context, uriStr: String, targetWidth: Int, targetHeight: Int): Bitmap? {
    return try {
        val uri = Uri.parse(uriStr)
        context.contentResolver.openInputStream(uri)?.use { stream ->
            val original = BitmapFactory.decodeStream(stream) ?: return null
            // Center-crop: Skaliere sodass der Rand mindestens die Zielgröße abdeckt
            val scaleX = targetWidth.toFloat() / original.width
            val scaleY = targetHeight.toFloat() / original.height
            // The larger factor makes the image cover both dimensions; ceil keeps each scaled side
            // at or above the target, so the crop never runs out of bounds.
            val scale = max(scaleX, scaleY)
            val scaledW = kotlin.math.ceil(original.width * scale).toInt()
            val scaledH = kotlin.math.ceil(original.height * scale).toInt()
            val scaled = Bitmap.createScaledBitmap(original, scaledW, scaledH, true)
            // As with the contact photo, the original is freed only if scaling made a new bitmap.
            if (scaled != original) original.recycle()
            // Schneide auf Zielgröße zu (zentriert)
            val cropX = (scaledW - targetWidth) / 2
            val cropY = (scaledH - targetHeight) / 2
            val cropped = Bitmap.createBitmap(scaled, cropX, cropY, targetWidth, targetHeight)
            // createBitmap may return the scaled bitmap itself when the crop covers it exactly, so
            // it is recycled only if they differ.
            if (cropped != scaled) scaled.recycle()
            cropped
        }
    } catch (_: Exception) { null }
}

/**
 * Masking relies on order: the opaque rounded rectangle is drawn first, then SRC_IN keeps photo
 * pixels only where that shape already has alpha.
 */
private fun getRoundedRectBitmap(bitmap: Bitmap, size: Int, cornerRadius: Float): Bitmap {
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // Used as the destination rectangle, so the whole source bitmap is scaled into the output
    // square.
    val srcRect = Rect(0, 0, size, size)
    canvas.drawBitmap(bitmap, null, srcRect, paint)
    return output
}

/**
 * Same masking technique as getRoundedRectBitmap, with a circle of radius size/2 centred in the
 * square as the mask.
 */
private fun getCircularBitmap(bitmap: Bitmap, size: Int): Bitmap {
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rect = Rect(0, 0, size, size)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, null, rect, paint)
    return output
}

/**
 * Spaces in the name become underscores, and the millisecond timestamp makes repeated saves
 * produce separate files instead of overwriting.
 */
private suspend fun saveCollage(context: Context, bitmap: Bitmap, name: String) {
    withContext(Dispatchers.IO) {
        val filename = "FacePage_${name.replace(" ", "_")}_${System.currentTimeMillis()}.png"
        // From Android Q on, the image is inserted through MediaStore into Pictures/FacePage;
        // older versions write a file into the public Pictures directory.
        val saved = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val contentValues = android.content.ContentValues().apply {
                put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FacePage")
            }
            val uri = context.contentResolver.insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            )
            // saved is true only if the insert returned a URI, the stream opened and compress
            // succeeded; a null from either let becomes false through == true.
            uri?.let { imageUri ->
                context.contentResolver.openOutputStream(imageUri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                }
            } == true
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FacePage")
            dir.mkdirs()
            val file = File(dir, filename)
            // On this path saved is compress's own Boolean result.
            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        // Toasts must be shown on the main thread, so the result is reported after switching back.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, if (saved) "Sammelbild gespeichert" else "Speichern fehlgeschlagen", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Writes to a fixed name per project under cache/images, so each share overwrites the previous
 * file for that project.
 */
private suspend fun shareCollage(context: Context, bitmap: Bitmap, name: String) {
    withContext(Dispatchers.IO) {
        val cachePath = File(context.cacheDir, "images")
        cachePath.mkdirs()
        val file = File(cachePath, "FacePage_${name.replace(" ", "_")}.png")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // if the file lies outside that provider's configured paths.
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file
        )
        withContext(Dispatchers.Main) {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI without holding storage permissions
                // of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Started on the main thread with a chooser, so the user picks the target app on each
            // share.
            context.startActivity(Intent.createChooser(shareIntent, "Sammelbild teilen"))
        }
    }
}
