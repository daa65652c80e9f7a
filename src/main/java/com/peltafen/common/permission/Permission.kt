package com.peltafen.common.permission

/**
 * Marks a method that needs the given runtime permissions; rejects[i] is the message shown when
 * permissions[i] is refused. PermissionAspect (src/main/aspect), woven by ajc, makes it take effect.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val permissions: Array<String>, val rejects: Array<String>)
