/*
 * Holds one user profile; defaults mark an adult with no PIN.
 */
package com.lorrilia.core

data class UserProfile(val id: String, val name: String, val isChild: Boolean = false,
    val color: String = "blue", val icon: String = "person", val pin: String? = null)
