/*
 * Accepts only dependencies whose version ends in "-SNAPSHOT", either as graph nodes during
 * dependency collection or as Maven model dependencies.
 */
package net.sf.braranex.maven.scm.filter;

import java.util.List;
import java.util.function.Predicate;

import org.apache.maven.model.Dependency;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.graph.DependencyNode;

public class SnapshotDependencyFilter implements DependencyFilter, Predicate<Dependency>
{
    @Override
    public boolean accept(DependencyNode node, List<DependencyNode> parents)
    {
        // The suffix check is case-sensitive, so "1.0-snapshot" is rejected.
        return node.getVersion().toString().endsWith("-SNAPSHOT");
    }

    @Override
    public boolean test(Dependency d)
    {
        return d.getVersion().endsWith("-SNAPSHOT");
    }

}
