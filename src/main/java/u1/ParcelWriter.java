package u1;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import java.util.List;

/**
 * Writes fields to a {@link Parcel}, each preceded by a header that carries the field id
 * and its size. Fields written between {@link #beginObjectHeader(Parcel)} and {@link #finishObjectHeader(Parcel, int)} form
 * one object.
 */
public class ParcelWriter {

    /** Writes a header with the id in the low 16 bits and the size in the high 16 bits. */
    private static void writeHeader(Parcel parcel, int id, int lengthOrValue) {
        // The id must fit in the low 16 bits and the size must stay below 0xffff. A larger id
        // spills into the size, size bits above 16 are shifted out, and a size of 0xffff matches
        // the marker beginVariableData writes. E.g. id 3 with size 4 gives 0x00040003.
        parcel.writeInt(id | lengthOrValue << 16);
    }

    /**
     * Writes a header whose size is filled in later and returns the position right after it.
     * The returned token is passed to {@link #finishVariableData(Parcel, int)} once the field is written.
     */
    private static int beginVariableData(Parcel parcel, int id) {
        // All ones in the high half mark a header whose size follows in the next int.
        parcel.writeInt(id | 0xffff0000);
        // Placeholder, overwritten by finishVariableData once the payload's end is known.
        parcel.writeInt(0);
        // The token points just past the size slot. finishVariableData finds the slot at token - 4, and the payload
        // starts at the token.
        return parcel.dataPosition();
    }

    /**
     * Begins an object; the returned token is passed to {@link #finishObjectHeader(Parcel, int)}.
     *
     * @param parcel The {@link Parcel} object being written to.
     */
    public static int beginObjectHeader(@RecentlyNonNull Parcel parcel) {
        // A fixed id, 20293, heads the object, and every field written before finishObjectHeader is counted in its
        // size.
        return beginVariableData(parcel, 20293);
    }

    /**
     * Fills in the size slot of a header from beginVariableData with the payload length, then returns to the end
     * so later writes follow the field.
     */
    private static void finishVariableData(Parcel parcel, int startTag) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(startTag - 4); // Seek back to the size slot of the header.
        // Payload bytes only, without the two header ints; e.g. token 8 and end 20 store 12.
        parcel.writeInt(end - startTag);
        parcel.setDataPosition(end); // Position at the end for future writes
    }

    /**
     * Finishes an object started with {@link #beginObjectHeader(Parcel)}.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param token A token returned by a call to {@link #beginObjectHeader(Parcel)}.
     */
    public static void finishObjectHeader(@RecentlyNonNull Parcel parcel, int token) {
        // Close tokens in reverse order of opening. Closing an outer object before an inner field
        // leaves the outer size short of the inner payload.
        finishVariableData(parcel, token);
    }

    /** Writes a parcelable preceded by the number of bytes it takes. */
    private static <T extends Parcelable> void writeTypedItemWithSize(Parcel parcel, T object, int flags) {
        // Unlike beginVariableData, the byte count here is a bare int with no id in front.
        int tokenPos = parcel.dataPosition();
        // Placeholder count; writeTypedArray and writeTypedList write a 0 here instead for a null element.
        parcel.writeInt(1);
        int startPos = parcel.dataPosition();
        object.writeToParcel(parcel, flags);
        int endPos = parcel.dataPosition();
        parcel.setDataPosition(tokenPos);
        // Counts the object's own bytes only; e.g. an object that writes two ints stores 8.
        parcel.writeInt(endPos - startPos);
        parcel.setDataPosition(endPos);
    }

    /**
     * Writes a {@link Boolean} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Boolean} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeBooleanObject(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Boolean val, boolean asNull) {
        // Null writes nothing unless asNull is set. Then a size-0 header with no payload still
        // marks the field. The same rule holds in every nullable writer below.
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        // Fixed-size values carry their size in the header itself, and a boolean takes a full
        // 4-byte int.
        writeHeader(parcel, id, 4);
        parcel.writeInt(val ? 1 : 0);
    }

    /**
     * Writes a boolean value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The boolean value to be written.
     */
    public static void writeBoolean(@RecentlyNonNull Parcel parcel, int id, boolean val) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(val ? 1 : 0);
    }

    /**
     * Writes a byte value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The byte value to be written.
     */
    public static void writeByte(@RecentlyNonNull Parcel parcel, int id, byte val) {
        writeHeader(parcel, id, 4);
        // The byte is widened with its sign, so -1 is written as the int 0xffffffff.
        parcel.writeInt(val);
    }

    /**
     * Writes a {@link Bundle} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param bundle The {@link Bundle} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeBundle(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Bundle bundle, boolean asNull) {
        if (bundle == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        // Variable-length payloads use the placeholder header, and finishVariableData fills in the size after the
        // bundle is written, whatever its length.
        int token = beginVariableData(parcel, id);
        parcel.writeBundle(bundle);
        finishVariableData(parcel, token);
    }

    /**
     * Writes a byte array to the parcel.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param buffer The bytes to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeByteArray(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull byte[] buffer, boolean asNull) {
        if (buffer == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        parcel.writeByteArray(buffer);
        finishVariableData(parcel, token);
    }

    /**
     * Writes a double value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The double value to be written.
     */
    public static void writeDouble(@RecentlyNonNull Parcel parcel, int id, double val) {
        // Doubles and longs take 8 bytes, so the header says 8.
        writeHeader(parcel, id, 8);
        parcel.writeDouble(val);
    }

    /**
     * Writes a {@link Double} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Double} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeDoubleObject(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Double val, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        writeHeader(parcel, id, 8);
        parcel.writeDouble(val);
    }

    /**
     * Writes a float value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The float value to be written.
     */
    public static void writeFloat(@RecentlyNonNull Parcel parcel, int id, float val) {
        writeHeader(parcel, id, 4);
        parcel.writeFloat(val);
    }

    /**
     * Writes a {@link Float} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Float} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeFloatObject(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Float val, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        writeHeader(parcel, id, 4);
        parcel.writeFloat(val);
    }


    /**
     * Writes an {@link android.os.IBinder} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param binder The {@link android.os.IBinder} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeIBinder(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull IBinder binder, boolean asNull) {
        if (binder == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        // The size counts only the bytes the binder write adds to this parcel.
        parcel.writeStrongBinder(binder);
        finishVariableData(parcel, token);
    }

    /**
     * Writes an int value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The int value to be written.
     */
    public static void writeInt(@RecentlyNonNull Parcel parcel, int id, int val) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(val);
    }


    /**
     * Writes an int array to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param intArray The array to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeIntArray(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull int[] intArray, boolean asNull) {
        if (intArray == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        parcel.writeIntArray(intArray);
        finishVariableData(parcel, token);
    }


    /**
     * Writes an {@link Integer} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Integer} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeIntegerObject(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Integer val, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        writeHeader(parcel, id, 4);
        parcel.writeInt(val);
    }

    /**
     * Writes a {@link List} value to the parcel at a given id, using
     * {@link Parcel#writeList(List)}.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param list A {@link List} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeList(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull List list, boolean asNull) {
        if (list == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        // writeList writes a type tag before each element, unlike writeTypedList, which writes only Parcelables
        // with length prefixes.
        parcel.writeList(list);
        finishVariableData(parcel, token);
    }

    /**
     * Writes a long value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The long value to be written.
     */
    public static void writeLong(@RecentlyNonNull Parcel parcel, int id, long val) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(val);
    }

    /**
     * Writes a {@link Long} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Long} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeLongObject(
            @RecentlyNonNull Parcel parcel, int id, @RecentlyNonNull Long val, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        writeHeader(parcel, id, 8);
        parcel.writeLong(val);
    }

    /**
     * Copies the whole content of another {@link Parcel} into the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param subParcel A {@link Parcel} value to be written at that id.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeParcel(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull Parcel subParcel, boolean asNull) {
        if (subParcel == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        // Copies all of subParcel's bytes, from offset 0 to its data size, regardless of its
        // current position.
        parcel.appendFrom(subParcel, 0, subParcel.dataSize());
        finishVariableData(parcel, token);
    }

    /**
     * Writes a {@link Parcelable} to the {@link Parcel} at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link Parcelable} value to be written.
     * @param flags The flags to be supplied to {@link Parcelable#writeToParcel(Parcel, int)}.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeParcelable(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull Parcelable val, int flags, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        // The Parcelable writes straight into the field, and finishVariableData measures whatever it writes as the
        // size.
        val.writeToParcel(parcel, flags);
        finishVariableData(parcel, token);
    }

    /**
     * Writes a {@link String} value to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param val The {@link String} value to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeString(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull String val, boolean asNull) {
        if (val == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        // The length that writeString adds is counted inside the payload size too.
        parcel.writeString(val);
        finishVariableData(parcel, token);
    }

    /**
     * Writes an array of {@link String} values to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param stringArray The array of {@link String} values to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeStringArray(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull String[] stringArray, boolean asNull) {
        if (stringArray == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        parcel.writeStringArray(stringArray);
        finishVariableData(parcel, token);
    }

    /**
     * Writes a {@link List} of {@link String} objects to the parcel at a given id.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param strings A {@link List} of {@link String} values to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static void writeStringList(@RecentlyNonNull Parcel parcel, int id,
                         @RecentlyNonNull List<String> strings, boolean asNull) {
        if (strings == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        parcel.writeStringList(strings);
        finishVariableData(parcel, token);
    }

    /**
     * Writes an array of {@link Parcelable} objects to the parcel at a given id.
     * Null elements are written as a single 0.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param parcelables The array of {@link Parcelable} values to be written.
     * @param flags The flags to be supplied to {@link Parcelable#writeToParcel(Parcel, int)}.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static <T extends Parcelable> void writeTypedArray(@RecentlyNonNull Parcel parcel, int id,
                                                @RecentlyNonNull T[] parcelables, int flags, boolean asNull) {
        if (parcelables == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        final int N = parcelables.length;
        // The count comes first. Each element is then a lone 0 for null or a length-prefixed
        // object from writeTypedItemWithSize.
        parcel.writeInt(N);
        for (int i = 0; i < N; ++i) {
            T val = parcelables[i];
            if (val == null) {
                parcel.writeInt(0);
            } else {
                // flags pass through to every element.
                writeTypedItemWithSize(parcel, parcelables[i], flags);
            }
        }
        finishVariableData(parcel, token);
    }

    /**
     * Writes a {@link List} of {@link Parcelable} objects to the parcel at a given id.
     * Null elements are written as a single 0.
     *
     * @param parcel The {@link Parcel} object being written to.
     * @param id The id of the field in the parcel.
     * @param parcelables The {@link List} of {@link Parcelable} values to be written.
     * @param asNull True if a null value should still be written as an empty field.
     */
    public static <T extends Parcelable> void writeTypedList(@RecentlyNonNull Parcel parcel, int id,
                                                @RecentlyNonNull List<T> parcelables, boolean asNull) {
        if (parcelables == null) {
            if (asNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int token = beginVariableData(parcel, id);
        int N = parcelables.size();
        // Same layout as writeTypedArray.
        parcel.writeInt(N);
        for (int i = 0; i < N; ++i) {
            T val = parcelables.get(i);
            if (val == null) {
                parcel.writeInt(0);
            } else {
                // List elements are always written with flags 0; this method takes no flags.
                writeTypedItemWithSize(parcel, parcelables.get(i), 0);
            }
        }
        finishVariableData(parcel, token);
    }


}
