package app.graphics;

import java.util.Date;
import java.util.TimeZone;

/**
 * A label, a mode (DATE, TIME or DATE_TIME) and a date, null until one is set.
 */
public class DateField extends Component {
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private int mode;
    private Date date;

    public DateField (String text, int orientation) {
        setName(text);
        mode = orientation;
    }

    public DateField (String text, int orientation, TimeZone time) {
        this(text, orientation);
    }

    public Date getDate () {
        return date;
    }

    public void setMode (int orientation) {
        mode = orientation;
    }

    public void setDate (Date date) {
        this.date = date;
    }

    public int getMode () {
        return mode;
    }
}
