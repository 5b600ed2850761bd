/*
 * Combines several predicates into one that accepts a value only when every member accepts it,
 * checking them in list order and stopping at the first rejection.
 */
package net.sf.braranex.maven.scm.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CompositePredicate<T> implements Predicate<T>
{
    private final List<Predicate<T>> filters;

    /**
     * Keeps the given list itself rather than a copy, so later changes to that list change what
     * test checks.
     */
    public CompositePredicate(List<Predicate<T>> filters)
    {
        this.filters = filters;
    }

    @SafeVarargs
    public static <T> CompositePredicate<T> of(Predicate<T>... filters)
    {
        // Null entries are dropped, so callers can pass optional filters; if none remain, test
        // accepts every value.
        List<Predicate<T>> f = new ArrayList<>(filters.length);
        for (Predicate<T> filter : filters)
        {
            if (filter != null)
            {
                f.add(filter);
            }
        }

        return new CompositePredicate<>(f);
    }

    @Override
    public boolean test(T t)
    {
        for (Predicate<T> filter : filters)
        {
            if (!filter.test(t))
            {
                return false;
            }
        }
        return true;
    }

}
