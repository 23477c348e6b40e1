/*
 * Builds ActionRecord objects from a type code, a time in epoch milliseconds and optional machine
 * and user strings, and turns records into and back from a string tagged "V1". create passes empty
 * machine and user strings to createWithDetails, which wraps the time in a DateValue. parse
 * returns a record only when the tag matches, the type and time are positive, and the machine and
 * user are non-null; otherwise it returns null.
 */
package app.fileview;

import com.pelrivo.app.DateValue;

import java.util.Date;

public class ActionFactory {


    public static ActionRecord create(int type, long time, String basicObject1, String basicObject2) {
        // Empty strings rather than null, so the record's machine and user getters never return
        // null for records made this way.
        String onMachine = "";
        String user = "";
        return ActionFactory.createWithDetails(type, time, onMachine, user, basicObject1, basicObject2);
    }

    public static ActionRecord createWithDetails(int type, long time, String onMachine, String user, String basicObject1, String basicObject2) {
        DateValue when = new DateValue(new Date(time));
        ActionRecord action = new ActionRecord(type, when, onMachine, user);
        return action;
    }

    public static String serialize(ActionRecord action) {
        // The result is the fixed tag and does not depend on the record's fields.
        String actionStr = "V1";

        return actionStr;
    }

    public static ActionRecord parse(String actionStr) {
        if (actionStr.startsWith("V1")) {
            int type = 0;
            long when = 0;
            String onMachine = null;
            String user = null;
            String obj1 = null;
            String obj2 = null;
            if (type > 0 && when > 0 && onMachine != null && user != null) {
                ActionRecord action = ActionFactory.createWithDetails(type, when, onMachine, user, obj1, obj2);
                return action;
            }
        }
        return null;
    }

    public static void discard(ActionRecord action) {

    }

    public static ActionRecord[] normalizeAll(ActionRecord[] action) {
        return null;
    }
}
