package uber.prime.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Factories of collections. The name argument only labels the collection at the call site; the
 * class argument of the map factories is the key type. Maps and sets keep insertion order, tree
 * maps keep their keys sorted.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * A new empty list.
     *
     * @param name
     *            the label of the list.
     * @return the list.
     */
    public static <T> List<T> newArrayList(final String name) {
        // The name never reaches the list; it only labels the call site.
        return new ArrayList<>();
    }

    /**
     * A new empty list with an initial capacity.
     *
     * @param name
     *            the label of the list.
     * @param capacity
     *            the initial capacity.
     * @return the list.
     */
    public static <T> List<T> newArrayList(final String name, final int capacity) {
        // A negative capacity throws IllegalArgumentException.
        return new ArrayList<>(capacity);
    }

    /**
     * A new empty list of a given element type.
     *
     * @param name
     *            the label of the list.
     * @param type
     *            the element type.
     * @return the list.
     */
    public static <T> List<T> newArrayList(final String name, final Class<T> type) {
        // The type only fixes T for the compiler; it is not stored or checked.
        return new ArrayList<>();
    }

    /**
     * A new list holding a copy of the given items.
     *
     * @param name
     *            the label of the list.
     * @param items
     *            the items to copy.
     * @return the list.
     */
    public static <T> List<T> newArrayList(final String name, final Collection<? extends T> items) {
        // The items are copied in their iteration order; a null collection throws
        // NullPointerException.
        return new ArrayList<>(items);
    }

    /**
     * A new empty map.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @return the map.
     */
    public static <K, V> Map<K, V> newMap(final String name, final Class<K> keyType) {
        // LinkedHashMap keeps insertion order, so iterating gives the keys in the order they were
        // first put.
        return new LinkedHashMap<>();
    }

    /**
     * A new empty map with an initial capacity.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @param capacity
     *            the initial capacity.
     * @return the map.
     */
    public static <K, V> Map<K, V> newMap(final String name, final Class<K> keyType, final int capacity) {
        // A negative capacity throws IllegalArgumentException.
        return new LinkedHashMap<>(capacity);
    }

    /**
     * A new map holding a copy of the given entries.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @param source
     *            the entries to copy.
     * @return the map.
     */
    public static <K, V> Map<K, V> newMap(final String name, final Class<K> keyType, final Map<K, V> source) {
        // The source entries are copied in its iteration order; later changes to either map do not
        // affect the other.
        return new LinkedHashMap<>(source);
    }

    /**
     * A new empty map that is safe for concurrent use.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @return the map.
     */
    public static <K, V> Map<K, V> newConcurrentMap(final String name, final Class<K> keyType) {
        // Unlike the other map factories, this map keeps no insertion order, and it rejects null
        // keys and values with NullPointerException.
        return new ConcurrentHashMap<>();
    }

    /**
     * A new empty map whose keys are kept in their natural order.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @return the map.
     */
    public static <K, V> Map<K, V> newTreeMap(final String name, final Class<K> keyType) {
        // Keys must be Comparable to one another, and a null key throws NullPointerException.
        return new TreeMap<>();
    }

    /**
     * A new empty map whose keys are kept in the order of a comparator.
     *
     * @param name
     *            the label of the map.
     * @param keyType
     *            the key type.
     * @param comparator
     *            the key order.
     * @return the map.
     */
    public static <K, V> Map<K, V> newTreeMap(final String name, final Class<K> keyType, final Comparator<K> comparator) {
        // The comparator alone decides the order, and also which keys count as equal: keys that
        // compare as 0 share one entry.
        return new TreeMap<>(comparator);
    }

    /**
     * A new empty set.
     *
     * @param name
     *            the label of the set.
     * @param type
     *            the element type.
     * @return the set.
     */
    public static <T> Set<T> newSet(final String name, final Class<T> type) {
        // The type is unused; the set keeps the order in which elements were first added.
        return new LinkedHashSet<>();
    }

    /**
     * The given items as a collection.
     *
     * @param items
     *            the items.
     * @return a new modifiable collection of the items, in order.
     */
    @SafeVarargs
    public static <T> Collection<T> asCollection(final T... items) {
        // Arrays.asList alone gives a fixed-size list; the copy lets callers add and remove items.
        // A null array throws NullPointerException.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The first item of a collection, in its iteration order.
     *
     * @param collection
     *            the collection.
     * @return the first item, or null when the collection is empty.
     */
    public static <T> T getFirst(final Collection<T> collection) {
        final Iterator<T> iterator = collection.iterator();
        // A null result also comes from a collection whose first item is null, so null does not
        // prove the collection is empty.
        return iterator.hasNext() ? iterator.next() : null;
    }

    /**
     * Join the text of each item with a separator.
     *
     * @param collection
     *            the items.
     * @param separator
     *            the separator.
     * @return the joined text.
     */
    public static String toString(final Collection<?> collection, final String separator) {
        // Null items appear as "null", and an empty collection gives "". For example, [1, null]
        // with ", " gives "1, null".
        return collection.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
