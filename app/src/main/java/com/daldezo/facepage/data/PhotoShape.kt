/*
 * Shapes for contact photos, which Project stores by entry name.
 */
package com.daldezo.facepage.data

enum class PhotoShape { CIRCLE, ROUNDED_RECT }
