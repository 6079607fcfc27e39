package dev.j_a.ide.lsp.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Counts the fields and methods declared by this type's class (the raw class of a parameterized
 * type) that carry [annotation]; 0 for other kinds of type.
 */
fun Type.countAnnotatedMembers(annotation: Class<out Annotation>): Int {
    // A parameterized type is reduced to its raw class.
    val type = (this as? ParameterizedType)?.rawType ?: this
    // Type variables, wildcards and generic arrays count as 0.
    if (type !is Class<*>) return 0
    // Only members declared by the class itself count, not inherited ones.
    return type.declaredFields.count { it.isAnnotationPresent(annotation) } +
        type.declaredMethods.count { it.isAnnotationPresent(annotation) }
}
