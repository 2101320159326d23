/*
 * Base for factories that leaves configure to subclasses and prints the concrete class name, for
 * example 'MyFactory()'.
 */
package uber.network.server.core.utils;

public abstract class UberServletFactorySkeleton implements UberServletFactory
{
    protected UberServletFactorySkeleton()
    {
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "()";
    }
}

// EOF
