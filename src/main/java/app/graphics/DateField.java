package app.graphics;

import java.util.Date;
import java.util.TimeZone;

/**
 * Neither mode nor date is stored. getDate always returns null and getMode always returns 0.
 */
public class DateField extends Component {
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    public DateField (String text, int orientation) {
    }

    public DateField (String text, int orientation, TimeZone time) {
    }

    public Date getDate () {
        return null;
    }

    public void setMode (int orientation) {
    }

    public void setDate (Date date) {
    }

    public int getMode () {
        return 0;
    }
}
