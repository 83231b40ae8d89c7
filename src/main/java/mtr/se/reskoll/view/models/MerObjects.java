/*
 * Pairs a display name with a Drawable for one list entry.
 */
package mtr.se.reskoll.view.models;

import android.graphics.drawable.Drawable;

public class MerObjects {

    public String itemName;
    public Drawable itemImage;

    public MerObjects(String name, Drawable image) {
        itemName = name;
        itemImage = image;
    }
}
