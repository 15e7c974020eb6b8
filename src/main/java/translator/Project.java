package translator;

import translator.xliff.XLIFF;

/**
 * The file being translated. Before a file is opened, the project holds none.
 */
public class Project {

    private final XLIFF xliff;

    public Project(XLIFF xliff) {
        this.xliff = xliff;
    }

    public XLIFF getXLIFF() {
        return xliff;
    }
}
