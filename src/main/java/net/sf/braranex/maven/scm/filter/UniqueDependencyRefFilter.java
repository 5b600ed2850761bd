package net.sf.braranex.maven.scm.filter;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Filters duplicate dependencies based on their reference
 */
public class UniqueDependencyRefFilter implements Predicate<String>
{
    /**
     * Refs already accepted or excluded. A set passed in is mutated, so sharing it shares the seen
     * state.
     */
    private final Set<String> filteredDeps;

    public UniqueDependencyRefFilter()
    {
        this(new TreeSet<>());
    }

    public UniqueDependencyRefFilter(Set<String> filteredDeps)
    {
        this.filteredDeps = filteredDeps;
    }

    /**
     * Accepts dependency which is not already filtered.
     * @param ref
     *             the dependency reference
     * @return {@code true} if acceptable, {@code false} otherwise
     */
    public boolean test(String ref)
    {
        // The first call for a ref returns true and records it; every later call with that ref
        // returns false.
        boolean notYetFiltered = !filteredDeps.contains(ref);
        if (notYetFiltered)
        {
            filteredDeps.add(ref);
        }
        return notYetFiltered;
    }

    /**
     * Pre-seeds a ref so test rejects it even on first sight.
     */
    public void exclude(String ref)
    {
        filteredDeps.add(ref);
    }

}
