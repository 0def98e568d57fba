/*
 * Serializable value that pairs an integer id with a caption; the no-argument constructor leaves
 * id at 0 and caption null until the setters run.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

public class POIVoice implements Serializable {
    private static final long serialVersionUID = -7657865152383846246L;

    private int id;

    private String caption;

    public POIVoice() {
    }

    public POIVoice(int id, String caption) {
        this.id = id;
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
