/*
 * Runtime-visible annotation that holds an optional string value for reflection.
 */
package com.melnoto.sdk.internal.vast.core.vpaid.xml

@Retention(AnnotationRetention.RUNTIME)
internal annotation class Attribute(val value: String = "")
