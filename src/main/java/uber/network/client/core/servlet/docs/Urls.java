package uber.network.client.core.servlet.docs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import uber.prime.types.UberCollection;
import uber.prime.utils.ClassUtil;
import uber.prime.utils.CollectionUtil;
import uber.prime.utils.jaxb.JaxbElement;
import uber.prime.utils.jaxb.JaxbElementObjectAnnotation;
import uber.prime.utils.jaxb.JaxbListAnnotation;

/**
 * Encapsulates a collection of URLs for different environments for an API
 *
 */

@JaxbElement ( name = "urls" )
public class Urls implements UberCollection
 {

    /** The {@code URL}s of the API */
    @JaxbListAnnotation ( compositeTypes = @JaxbElementObjectAnnotation ( type = Url.class ) )
    private final List<Url> urls = new ArrayList<>();

    /**
     * Create a new empty instance
     */
    
    @ClassUtil.NewInstanceConstructor
    Urls ()
     {
        // Package-private no-argument constructor with the marker annotation, so reflective
        // instantiation can create an empty list before the URL elements are filled in.
        super (); // Enforce default constructor
     }

    // Counts every stored entry, including entries that share an environment name when add has
    // been called directly.
    @Override
    public int getSize ()
     {

        /* Return the number of URLs in the collection */
        return this.urls.size ();
     }

    /**
     * Retrieve the URL for the named environment or null.
     *
     * @param environment The environment to search for
     *
     * @return The corresponding URL or null
     */

    public Url getUrl ( final String environment )
     {

        /* Locate the URL and return it */
        return this.urls.stream ().filter ( url -> url.getEnvironment ().equals ( environment ) ).findFirst ()
                        .orElse ( null );
     }

    /**
     * Retrieve the URLs
     *
     * @return The URLs related to the API
     */

    public Collection<Url> getUrls ()
     {
        // Returns the live backing list rather than a copy, so changes made by the caller change
        // this collection and the output of toMap.
        return this.urls;
     }

    /**
     * Determine whether the collection is empty
     *
     * @return {@code true} if so
     */

    @Override
    public boolean isEmpty ()
     {

        /* Report on the status of the list of URLs */
        return this.urls.isEmpty ();
     }

    /**
     * Return the instance as a map of environments and URLs
     *
     * @return The instance as a map
     */

    public Map<String, String> toMap ()
     {

        /* Create the map */
        final Map<String, String> result = CollectionUtil.newMap ( "result", String.class );

        /* Add each URL and return the result */
        this.urls.forEach ( url -> result.put ( url.getEnvironment (), url.getUrl () ) );
        // Environments with the same name collapse to one key, and the last one in list order
        // wins; an empty collection gives an empty map.
        return result;
     }

    /**
     * Add a URL to the instance
     *
     * @param url The URL to be added
     */

    void add ( final Url url )
     {

        /* Add a copy of the URL */
        this.urls.add ( new Url ( url ) );
     }

    /**
     * Configure the collection based on the project configuration
     *
     * @param projectConfiguration The project configuration with which the {@code urls} collection is to be configured
     */

    void configure ( final ApiProject.Configuration projectConfiguration )
     {

        /* Add any configured URL whose environment is not yet present */
        projectConfiguration.getUrls ().getUrls ().forEach ( url ->
         {
            // The environment lookup runs against entries already present, so URLs set locally
            // take precedence over the project configuration and duplicates in the configuration
            // are added only once.
            if ( getUrl ( url.getEnvironment () ) == null )
             {
                // Adds a copy, so later changes to the configuration's Url objects do not reach
                // this collection.
                add ( url );
             }
         } );
     }
 }
