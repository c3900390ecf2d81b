package pl.draderix.backpackplus.lib.nbtapi.iface;

import java.util.Collection;
import java.util.ListIterator;
import java.util.function.Predicate;

/**
 * Allows to modify an existing List from {@link ReadableNBT#getStringList(String)}
 */
public interface ReadWriteNBTList<T> extends ReadableNBTList<T> {

    /**
     * List#add(Object)
     */
	boolean add(T str);

    /**
     * List#add(int, Object)
     */
	void add(int index, T element);

    /**
     * List#set(int, Object)
     */
	T set(int index, T str);

    /**
     * List#remove(int)
     */
	T remove(int i);

    /**
     * List#clear()
     */
	void clear();

    /**
     * List#addAll(Collection<? extends T>)
     */
	boolean addAll(Collection<? extends T> c);

    /**
     * List#addAll(int, Collection<? extends T>)
     */
	boolean addAll(int index, Collection<? extends T> c);

    /**
     * List#removeAll(Collection<?>)
     */
	boolean removeAll(Collection<?> c);

    /**
     * List#retainAll(Collection<?>)
     */
	boolean retainAll(Collection<?> coll);

    /**
     * List#removeIf(Predicate<? super T>)
     */
	boolean removeIf(Predicate<? super T> filter);

    /**
     * List#remove(Object)
     */
	boolean remove(Object obj);

    /**
     * List#listIterator(int)
     */
	ListIterator<T> listIterator(int index);
}
