/**
 * Holds string labels and a kind byte, tied to an owning EventLoader.
 */
public class TextTable {
    private final EventLoader parent;
    public String[][] labels;
    public byte kind;

    public TextTable(EventLoader owner) {
        this.parent = owner;
    }
}
