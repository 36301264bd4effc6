/*
 * Pairs an Android component name with a user handle so the same activity under different users
 * counts as distinct. Equality and hashing both combine the two fields, which lets instances serve
 * as keys in hash maps and sets; the accessors read straight from the wrapped component name.
 */
package com.velnenor.home.model

import android.content.ComponentName
import android.os.UserHandle

/**
 * Class holding data for an activity and the relevant user.
 */
class UserComponentName(@JvmField val componentName: ComponentName, @JvmField val user: UserHandle) {

    /**
     * Builds the ComponentName from the package and class strings.
     */
    constructor(packageName: String, className: String, user: UserHandle): this(ComponentName(packageName, className), user)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is UserComponentName) return false
        return componentName == other.componentName && user == other.user
    }

    fun getClassName(): String {
        return componentName.className
    }

    fun getPackageName(): String {
        return componentName.packageName
    }

    fun hasPackageName(packageName: String): Boolean {
        return componentName.packageName == packageName
    }

    fun hasUser(user: UserHandle): Boolean {
        return this.user == user
    }

    override fun hashCode(): Int {
        var result = componentName.hashCode()
        result = 31 * result + user.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserComponentName(componentName=$componentName, user=$user)"
    }
}
