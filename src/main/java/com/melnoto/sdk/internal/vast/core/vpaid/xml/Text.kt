/*
 * Runtime-visible marker annotation with no parameters, readable through reflection at run time.
 */
package com.melnoto.sdk.internal.vast.core.vpaid.xml

@Retention(AnnotationRetention.RUNTIME)
internal annotation class Text
