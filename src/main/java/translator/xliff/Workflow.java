package translator.xliff;

import java.util.List;

/**
 * Which unit of a file is open for editing.
 */
public class Workflow {

    private final List<XLIFFUnit> units;
    private int index = -1;

    Workflow(List<XLIFFUnit> units) {
        this.units = units;
    }

    /**
     * The open unit, or null when none is open.
     */
    public XLIFFUnit getCheckTransUnit() {
        return index >= 0 ? units.get(index) : null;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Opens the unit at index and returns it.
     */
    public XLIFFUnit moveTo(int index) {
        this.index = index;
        return units.get(index);
    }
}
