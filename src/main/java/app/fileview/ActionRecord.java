/*
 * Holds one recorded action: a type code, when it happened, and the machine and user it came from.
 * It also has package-visible slots for two strings and two arbitrary objects, which the
 * constructor leaves null.
 */
package app.fileview;

import com.pelrivo.app.DateValue;

public class ActionRecord {
    private int type;
    private DateValue when;
    private String onMachine;
    private String user;

    String basicObject1;
    String basicObject2;

    Object auxObject1;
    Object auxObject2;

    public ActionRecord(int type, DateValue when, String onMachine, String user) {
        this.type = type;
        this.when = when;
        this.onMachine = onMachine;
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public DateValue getWhen() {
        return when;
    }

    public String getOnMachine() {
        return onMachine;
    }

    public String getUser() {
        return user;
    }
}
