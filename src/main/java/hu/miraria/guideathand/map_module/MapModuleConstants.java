/*
 * Declares a final class that has no members.
 */
package hu.miraria.guideathand.map_module;

public final class MapModuleConstants {
	
}
