/*
 * One device contact as ContactsHelper reads it, where photo and phone may be absent.
 */
package com.daldezo.facepage.contacts

data class DeviceContact(
    val lookupKey: String,
    val displayName: String,
    val firstName: String,
    val lastName: String,
    val photoUri: String?,
    val phoneNumber: String?
)
