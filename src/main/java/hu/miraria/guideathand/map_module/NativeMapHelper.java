/*
 * Declares an empty final class holding no fields, constructors or methods at all.
 */
package hu.miraria.guideathand.map_module;

public final class NativeMapHelper {
}
