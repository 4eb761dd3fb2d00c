// Stand-in for Minecraft's net.minecraft.util.ProblemReporter: collects problems met while reading or writing data.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    interface PathElement {
        String get();
    }

    interface Problem {
        String description();
    }

    class Collector implements ProblemReporter {
        private final String path;
        private final List<String> problems;

        public Collector() {
            this("", new ArrayList<>());
        }

        public Collector(PathElement root) {
            this(root.get(), new ArrayList<>());
        }

        private Collector(String path, List<String> problems) {
            this.path = path;
            this.problems = problems;
        }

        @Override
        public ProblemReporter forChild(PathElement child) {
            return new Collector(path.isEmpty() ? child.get() : path + "." + child.get(), problems);
        }

        @Override
        public void report(Problem problem) {
            problems.add(path + ": " + problem.description());
        }

        public boolean isEmpty() {
            return problems.isEmpty();
        }

        public String getReport() {
            return String.join("\n", problems);
        }
    }
}
