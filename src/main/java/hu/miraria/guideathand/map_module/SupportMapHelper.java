/*
 * Declares an empty final class; it has no fields, constructors or methods.
 */
package hu.miraria.guideathand.map_module;

public final class SupportMapHelper {
}
