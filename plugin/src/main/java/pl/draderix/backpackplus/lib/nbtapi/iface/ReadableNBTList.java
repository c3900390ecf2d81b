package pl.draderix.backpackplus.lib.nbtapi.iface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.draderix.backpackplus.lib.nbtapi.NBTType;

/**
 * Allows to parse data from a existing list
 */
public interface ReadableNBTList<T> extends Iterable<T> {

    /**
     * List#get(int)
     * Returns element and its contents at a specific index
     */
	T get(int index);

    /**
     * Checks if the element is in the list
     *
     * @param o element
     */
	boolean contains(Object o);

    /**
     * List#indexOf(Object)
     * Returns the index of a specific element
     *
     * @param o object
     */
	int indexOf(Object o);

    /**
     * List#containsAll(Collection<?>)
     * Checks whether all given elements are in the list
     */
	boolean containsAll(Collection<?> str);

    /**
     * List#size()
     * Returns the size of the list
     */
	int size();

    /**
     * List#isEmpty()
     */
	boolean isEmpty();

    /**
     * List#lastIndexOf(Object)
     */
	int lastIndexOf(Object o);

    /**
     * List of all elements as Array
     */
	Object[] toArray();

    /**
     * List of all elements as Array
     */
	<E> E[] toArray(E[] list);

    /**
     * List#subList(int, int)
     */
	List<T> subList(int fromIndex, int toIndex);

    /**
     * Returns a copied List
     */
	default List<T> toListCopy() {
        // Builds a new ArrayList from the iterator, so later changes to this NBT list do not show
        // in the result. The result holds the same objects the iterator returns, without copying
        // them.
        List<T> list = new ArrayList<>();
        this.iterator().forEachRemaining(list::add);

        return list;
    }

    /**
     * Returns corresponding type of the list
     * Tag ID See {@link NBTType}
     */
	NBTType getType();

}
