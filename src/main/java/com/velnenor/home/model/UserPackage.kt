/*
 * Pairs a package name with a user handle; equality and hashing combine both fields, so one
 * package under two users gives two distinct keys.
 */
package com.velnenor.home.model

import android.os.UserHandle

/**
 * Class holding data for a package and the relevant user.
 */
class UserPackage(@JvmField val packageName: String, @JvmField val user: UserHandle) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is UserPackage) return false
        return packageName == other.packageName && user == other.user
    }

    /**
     * Compares against loose values without building an instance; a null argument never matches,
     * since both fields are non-null.
     */
    fun equals(packageName: String?, user: UserHandle?): Boolean {
        return this.packageName == packageName && this.user == user
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserPackage(packageName=$packageName, user=$user)"
    }
}
