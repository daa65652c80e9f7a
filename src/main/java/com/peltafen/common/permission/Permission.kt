package com.peltafen.common.permission

/**
 * Marks a method that needs the given runtime permissions; rejects are the messages shown when
 * they are refused. No aspect weaves it in this build: the woven bodies are called directly.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Permission(val permissions: Array<String>, val rejects: Array<String>)
