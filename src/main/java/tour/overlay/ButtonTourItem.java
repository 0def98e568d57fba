/*
 * Reads a placemark's extended key-value map into buttons, each a two-slot array pairing a button_
 * key's value with the value of the matching ConnectsTo key. Keys are normalized first, either key
 * of a pair may come first, and the names are sorted before getButtons reads them.
 */
package tour.overlay;

import hu.miraria.guideathand.tour_module.model.TourPlacemark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtonTourItem extends TourItem {

    private String textId;
    private Map<String, String[]> buttonConnections = new HashMap<>();
    private List<String> buttonNames = new ArrayList<>();

    public ButtonTourItem(TourPlacemark placemark, String description) {
        super(placemark.getName(), description);

        Map<String,String> extended = placemark.getExtended();
        for (String key:extended.keySet()){
            String value = extended.get(key);
            // A spaced key keeps only its second word, so "x button_A" is read as "button_A".
            if (key.contains(" ")) {
                key = key.split(" ")[1];
            }

            if ("text_id".equals(key)){
                textId = value;
            }

            if (key.startsWith("button_")){
                // Seven characters are dropped, so "button_next" gives the name "next", whose
                // value fills slot 0; a name seen twice is listed twice.
                String buttonName = key.substring(7);
                buttonNames.add(buttonName);
                String[] connections = buttonConnections.get(buttonName);
                if (connections == null){
                    connections = new String[2];
                    buttonConnections.put(buttonName, connections);
                }
                connections[0] = value;
            }

            if (key.startsWith("ConnectsTo")){
                // Ten characters are dropped, so "ConnectsTonext" fills slot 1 of "next"; a target
                // with no button_ key never appears in getButtons.
                key = key.substring(10);
                String[] connections = buttonConnections.get(key);
                if (connections == null){
                    connections = new String[2];
                    buttonConnections.put(key, connections);
                }
                connections[1] = value;
            }
        }

        // Sorting makes the getButtons order alphabetical, whatever order the extended map yields
        // its keys in.
        Collections.sort(buttonNames);
    }

    public List<String[]> getButtons() {
        List<String[]> list = new ArrayList<>();

        for (String name:buttonNames){
            list.add(buttonConnections.get(name));
        }
        return list;
    }

    public CharSequence getTextId() {
        return textId;
    }
}
