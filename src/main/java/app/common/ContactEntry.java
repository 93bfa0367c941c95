/*
 * An immutable pair of name and number, filled from the contacts provider and from the local
 * listed-number table.
 */
package app.common;

public class ContactEntry {
    private final String mName;
    private final String mNumber;

    public ContactEntry(String name, String number) {
        this.mName = name;
        this.mNumber = number;
    }

    public String getName() {
        return mName;
    }

    public String getNumber() {
        return mNumber;
    }
}
