/*
 * Holds a byte array in a Serializable class with a fixed serialVersionUID.
 */
package hu.miraria.guideathand.utils;

import java.io.Serializable;

public class SerializableByteArray implements Serializable {

	private static final long serialVersionUID = 315092222304247323L;
	
	private byte [] bytes;
}
