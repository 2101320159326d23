package uber.network.server.core.utils;

import java.util.Map;

import javax.servlet.Filter;

import uber.prime.utils.CollectionUtil;

/**
 * This object holds enough information to create an Jetty filter at a later time.
 */
public class UberFilterDef {
    private final Class<? extends Filter> filterClass;
    private final Map<String, String> initParams;

    //  ------------------------------------------------------------------------
    //  constructors
    //  ------------------------------------------------------------------------

    /**
     * This class only has one constructor.
     * @param filterClass the class that defines the actual filter.
     */
    UberFilterDef(final Class<? extends Filter> filterClass) {
        this.filterClass = filterClass;
        // The map is made once per definition and filled later through addInitParam.
        this.initParams = CollectionUtil.newMap("initParams", String.class);
    }

    //  ------------------------------------------------------------------------
    //  public methods
    //  ------------------------------------------------------------------------

    /**
     * Adds an initialization parameter to the definition.
     *
     * @param name  the name of the initialization parameter to add.
     * @param value the value of the initialization parameter to add.
     */
    public void addInitParam(final String name, final String value) {
        // A duplicate name replaces the earlier value.
        this.initParams.put(name, value);
    }

    /**
     * Gets the Servlet filter class.
     *
     * @return the Servlet filter class.
     */
    public Class<? extends Filter> getFilterClass() {
        return this.filterClass;
    }

    /**
     * Gets the initialization parameter map for containers.
     *
     * @return the initialization parameter map for containers.
     */
    public Map<String, String> getInitParams() {
        // The live map is returned, so changes made by callers show up in this definition.
        return this.initParams;
    }

    /**
     * Gets a nice-looking string that identifies this filter.
     *
     * @return that string.
     */
    @Override
    public String toString() {
        return "FilterDef( class=" + this.filterClass + " )";
    }
}
