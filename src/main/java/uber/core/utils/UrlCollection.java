package uber.core.utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import uber.prime.types.UberCollection;
import uber.prime.utils.UrlUtil;

/**
 * An ordered list of URLs for one service: the first is the primary URL, the others are tried in turn when it fails.
 * Duplicates are kept.
 */
public class UrlCollection implements UberCollection {
    private final List<URL> urls;

    /**
     * Initialize an empty collection.
     */
    public UrlCollection() {
        // The list keeps insertion order, which is the order in which URLs are tried.
        this.urls = new ArrayList<>();
    }

    /**
     * Initialize a collection from URL texts.
     *
     * @param urls
     *            the URLs.
     * @throws IllegalArgumentException
     *             if a text is not a URL.
     */
    public UrlCollection(final String... urls) {
        this();
        for ( String url : urls ) {
            // The first bad text throws out of the constructor, so no collection is built.
            add(url);
        }
    }

    /**
     * Initialize a collection from URL texts.
     *
     * @param urls
     *            the URLs.
     * @param validate
     *            true to reject a text that is not a URL; false to leave it out.
     * @throws IllegalArgumentException
     *             if validating and a text is not a URL.
     */
    public UrlCollection(final Collection<String> urls, final boolean validate) {
        this();
        for ( String url : urls ) {
            try {
                // When not validating, good texts on either side of a bad one are all kept, in
                // order.
                add(url);
            }
            catch (IllegalArgumentException e) {
                // not a URL: left out when not validating.
                if ( validate ) {
                    throw e;
                }
            }
        }
    }

    /**
     * Initialize a collection from URLs.
     *
     * @param urls
     *            the URLs.
     */
    public UrlCollection(final List<URL> urls) {
        // The list is copied, so later changes to the caller's list do not reach this collection.
        // Null elements are not filtered out.
        this.urls = new ArrayList<>(urls);
    }

    /**
     * Add a URL at the end.
     *
     * @param url
     *            the URL text.
     * @throws IllegalArgumentException
     *             if the text is not a URL.
     */
    public void add(final String url) {
        urls.add(UrlUtil.newInstance(url));
    }

    /**
     * Add a URL at the end.
     *
     * @param url
     *            the URL.
     */
    public void add(final URL url) {
        urls.add(url);
    }

    /**
     * Add all URLs of another collection at the end.
     *
     * @param other
     *            the other collection.
     */
    public void addAll(final UrlCollection other) {
        // URLs are appended after the existing ones and keep their order; duplicates stay.
        urls.addAll(other.urls);
    }

    /**
     * Remove all URLs.
     */
    public void clear() {
        urls.clear();
    }

    /**
     * Get the URLs, in order.
     *
     * @return a read-only view of the URLs.
     */
    public Collection<URL> getUrls() {
        // This is a view, not a copy: later add and clear calls show through it.
        return Collections.unmodifiableList(urls);
    }

    /**
     * Get the primary URL: the first one.
     *
     * @return the first URL, or null if there is none.
     */
    public URL getPrimary() {
        // An empty collection gives null rather than an exception, so callers must check for it.
        return urls.isEmpty() ? null : urls.get(0);
    }

    @Override
    public int getSize() {
        return urls.size();
    }

    @Override
    public boolean isEmpty() {
        return urls.isEmpty();
    }

    /**
     * Show the URLs.
     *
     * @return the URLs, comma separated, in brackets.
     */
    public String toDisplayable() {
        return urls.toString();
    }

    @Override
    public String toString() {
        return toDisplayable();
    }
}
