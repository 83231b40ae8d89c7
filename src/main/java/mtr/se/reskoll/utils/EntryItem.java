/*
 * Wraps one metro departure as a list entry that is never a section header, copying its line
 * number, color, destination and display time into fixed fields.
 */
package mtr.se.reskoll.utils;

import mtr.se.reskoll.view.models.MetroDepartures;

public class EntryItem implements Item {

    public final String circleText;
    public final String circleColor;
    public final String lineTitle;
    public final String lineText;
    public final String restid;

	public EntryItem(MetroDepartures md) 
	{
        this.circleText = md.lineNumber;
        this.circleColor = md.color;
        this.lineTitle="Linje "+circleText;
        this.lineText = md.destName;
        this.restid = md.displayTime;

    }

    @Override
    public boolean isSection() {
        return false;
    }

}
