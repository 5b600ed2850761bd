/*
 * Lets one string predicate judge Aether dependency graph nodes, Maven model dependencies and
 * Maven projects alike. Each overload turns its input into a reference string through Refs.pom and
 * passes it to the same wrapped predicate. A stateful predicate therefore sees all three kinds of
 * input as one stream of references.
 */
package net.sf.braranex.maven.scm.filter;

import java.util.List;
import java.util.function.Predicate;

import net.sf.braranex.maven.scm.Refs;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.graph.DependencyNode;

public class DependencyRefFilter implements DependencyFilter, Predicate<Dependency>
{
    private final Predicate<String> filter;

    public DependencyRefFilter(Predicate<String> filter)
    {
        this.filter = filter;
    }

    @Override
    public boolean accept(DependencyNode node, List<DependencyNode> parents)
    {
        return filter.test(Refs.pom(node));
    }

    @Override
    public boolean test(Dependency d)
    {
        return test(Refs.pom(d));
    }

    public boolean test(MavenProject p)
    {
        return test(Refs.pom(p));
    }

    public boolean test(String ref)
    {
        return filter.test(ref);
    }
}
