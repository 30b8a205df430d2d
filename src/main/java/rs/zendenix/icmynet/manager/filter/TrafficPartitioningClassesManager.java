package rs.zendenix.icmynet.manager.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import rs.zendenix.icmynet.manager.Settings;
import rs.zendenix.icmynet.model.filter.CompositeCriterion;
import rs.zendenix.icmynet.model.filter.Criterion;
import rs.zendenix.icmynet.model.filter.SimpleCriterion;
import rs.zendenix.icmynet.model.filter.actions.FilterAction;
import rs.zendenix.icmynet.model.filter.actions.FilterActionSet;

/**
 * The traffic classes of the entropy aggregation, read from the file traffic_classes.conf: the one in
 * the program's home folder (setting flow.home) when it exists, otherwise the one on the classpath.
 * Each class is a filter named after it that accepts the flows meeting all its conditions; a flow in
 * no class belongs to "Others". Line format (# starts a comment):
 * <pre>
 * &lt;name&gt; = &lt;FIELD&gt; &lt;OPERATOR&gt; &lt;VALUE&gt; [&amp; &lt;FIELD&gt; &lt;OPERATOR&gt; &lt;VALUE&gt; ...]
 * </pre>
 */
public class TrafficPartitioningClassesManager {

    public static final String FILE_NAME = "traffic_classes.conf";
    private static final String OTHERS = "Others";
    private static final TrafficPartitioningClassesManager instance = new TrafficPartitioningClassesManager();

    private TrafficPartitioningClassesManager() {
    }

    public static TrafficPartitioningClassesManager get() {
        return instance;
    }

    /**
     * @return the classes in file order (a flow takes the first class that accepts it)
     * @throws IllegalStateException when the file is missing or a line is malformed
     */
    public List<FilterActionSet> getTrafficClasses() {
        List<FilterActionSet> classes = new ArrayList<>();
        try (BufferedReader reader = open()) {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.replaceFirst("#.*", "").trim();
                if (!line.isEmpty()) {
                    classes.add(parse(line, number));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + FILE_NAME, e);
        }
        return classes;
    }

    /**
     * @return the names of the classes followed by "Others"
     */
    public List<String> getTrafficClassNames() {
        List<String> names = new ArrayList<>();
        for (FilterActionSet set : getTrafficClasses()) {
            names.add(set.getServiceName());
        }
        names.add(OTHERS);
        return names;
    }

    private static BufferedReader open() throws IOException {
        Path file = Paths.get(Settings.get(Settings.HOME), FILE_NAME);
        InputStream in = Files.isReadable(file) ? Files.newInputStream(file)
                : TrafficPartitioningClassesManager.class.getResourceAsStream("/" + FILE_NAME);
        if (in == null) {
            throw new IllegalStateException(FILE_NAME + " not found in " + file.getParent() + " nor on the classpath");
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    private static FilterActionSet parse(String line, int number) {
        String[] nameAndConditions = line.split("=", 2);
        String name = nameAndConditions[0].trim();
        if (nameAndConditions.length < 2 || name.isEmpty() || name.equals(OTHERS)) {
            throw new IllegalStateException(FILE_NAME + ":" + number + ": expected <name> = <conditions>");
        }
        List<Criterion> conditions = new ArrayList<>();
        for (String condition : nameAndConditions[1].split("&")) {
            String[] parts = condition.trim().split("\\s+");
            if (parts.length != 3) {
                throw new IllegalStateException(FILE_NAME + ":" + number + ": expected <FIELD> <OPERATOR> <VALUE>");
            }
            try {
                conditions.add(new SimpleCriterion(parts[1], parts[0], parts[2]));
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(FILE_NAME + ":" + number + ": " + e.getMessage());
            }
        }
        FilterAction accept = new FilterAction();
        accept.setName(name);
        accept.setAction("ACCEPT");
        accept.setCriterion(conditions.size() == 1 ? conditions.get(0) : new CompositeCriterion("AND", conditions));
        FilterActionSet set = new FilterActionSet(name, "REJECT");
        set.addAction(accept);
        return set;
    }
}
