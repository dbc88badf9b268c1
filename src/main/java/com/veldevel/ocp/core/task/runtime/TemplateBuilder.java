/*
 * Collects Node steps in call order and turns them into a Template. Every andThen overload and
 * addNode appends one Node and returns the builder for chaining.
 */
package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.List;

public class TemplateBuilder {
    /**
     * May stay null; build passes it through as the Template's name.
     */
    private String name;
    private final List<Node> nodes = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder andThen(Task task) {
        return andThen(new Node(task));
    }

    public TemplateBuilder andThen(Task task, String splitKey) {
        return andThen(new Node(task, splitKey));
    }

    /**
     * Uses the key's string value, which is the same string Context stores the list under.
     */
    public TemplateBuilder andThen(Task task, ContextKey splitKey) {
        return andThen(task, splitKey.getValue());
    }

    public TemplateBuilder andThen(Node node) {
        nodes.add(node);
        return this;
    }

    public TemplateBuilder addNode(Node node) {
        return andThen(node);
    }

    // Copies the steps added so far, so the builder can keep growing and be built again.
    public Template build() {
        return new Template(name, new ArrayList<>(nodes));
    }
}
