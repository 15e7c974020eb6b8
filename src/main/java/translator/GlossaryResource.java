package translator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A glossary file: one "source TAB target" entry a line.
 */
public class GlossaryResource {

    private final String name;
    private final Set<String> targetSet = new LinkedHashSet<>();

    public GlossaryResource(File file) throws IOException {
        String n = file.getName();
        int dot = n.lastIndexOf('.');
        name = dot > 0 ? n.substring(0, dot) : n;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            if (parts.length > 1 && parts[1].trim().length() > 0)
                targetSet.add(parts[1].trim());
        }
    }

    /**
     * The file name without its extension.
     */
    public String getName() {
        return name;
    }

    /**
     * The target terms in file order, each once.
     */
    public Set<String> getTargetSet() {
        return targetSet;
    }
}
