package com.belrerix.vokacom.objects;

/**
 * A row of the navigator choice list: name, description and a drawable resource id.
 */
public class MapOptionObject {
    private final String name;
    private final String description;
    private final int image;

    public MapOptionObject(String name, String description, int image) {
        this.name = name;
        this.description = description;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getImage() {
        return image;
    }
}
