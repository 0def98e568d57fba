package mime.entity;

import org.apache.james.mime4j.stream.Field;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps fields in insertion order, plus an index by lowercased name that holds the same Field
 * objects.
 */
public class Header implements Iterable<Field> {

    private List<Field> fields = new LinkedList<Field>();
    private Map<String, List<Field>> fieldsByName = new HashMap<String, List<Field>>();

    /**
     * Adds the specified field to the list of fields in this header.
     *
     */
    public void addField(Field field) {
        // Names are lowercased, so lookups ignore case. Fields with duplicate names are all kept,
        // in the order they were added.
        List<Field> values = fieldsByName.get(field.getName().toLowerCase());
        if (values == null) {
            values = new LinkedList<Field>();
            fieldsByName.put(field.getName().toLowerCase(), values);
        }
        values.add(field);
        fields.add(field);
    }


    /**
     * Gets the first <code>Field</code> corresponding to the argument field
     * name.
     *
     */
    public Field getField(String name) {
        // The first field added under the name wins. Returns null when there is none.
        List<Field> values = fieldsByName.get(name.toLowerCase());
        if (values == null || values.isEmpty()) {
            return null;
        }

        return values.get(0);
    }


    /**
     * Return an unmodifiable view of the list of {@link Field}s in
     * this message header.
     */
    public List<Field> getFields() {
        // The view reflects fields added later.
        return Collections.unmodifiableList(fields);
    }


    /**
     * Return an iterator over the {@link Field}s in this header.
     */
    @Override
    public Iterator<Field> iterator() {
        return Collections.unmodifiableList(this.fields).iterator();
    }

    @Override
    public String toString() {

        StringBuilder stringFields = new StringBuilder(128);
        for (Field field : fields) {
            // Each field ends with CRLF. An empty header gives "".
            stringFields.append(field.toString()).append("\r\n");
        }
        return stringFields.toString();
    }
}
