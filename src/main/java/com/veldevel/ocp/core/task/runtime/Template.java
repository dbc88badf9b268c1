/*
 * A named, ordered flow of Node steps whose name and step list cannot be changed after it is
 * built.
 */
package com.veldevel.ocp.core.task.runtime;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * An ordered flow of steps.
 */
@Getter
@ToString
public class Template {
    private final String name;
    private final List<Node> nodes;

    /**
     * Package-private, so TemplateBuilder creates these. The list is wrapped as a read-only view,
     * which is why the builder hands over its own copy.
     */
    Template(String name, List<Node> nodes) {
        this.name = name;
        this.nodes = Collections.unmodifiableList(nodes);
    }
}
