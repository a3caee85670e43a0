/*
 * Computes a value once on first demand and caches it with double-checked locking: a volatile read
 * on the fast path, then a recheck under the lock so only one thread runs the producer.
 */
package app.kotlin;

import checks.Checks;
import functions.Producer;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
	public Producer initializer;
	public volatile Object cachedValue;
	public final Object lock;

	public SynchronizedLazy(Producer initializer) {
		this.initializer = initializer;
		cachedValue = Marker.UNINITIALIZED;
		lock = this;
	}

	public final Object getValue() {
		Object value = cachedValue;
		if (value != Marker.UNINITIALIZED) {
			return value;
		} else {
			synchronized(lock) {
				value = cachedValue;
				// Rechecked because another thread may have filled the cache while this one waited
				// for the lock.
				if (value == Marker.UNINITIALIZED) {
					Producer producer = initializer;
					Checks.checkNotNull(producer);
					value = producer.invoke();
					cachedValue = value;
					// The producer is dropped only after success; if invoke throws, the cache
					// stays UNINITIALIZED and a later call runs the producer again.
					initializer = null;
				}
			}

			return value;
		}
	}

	public final Object get() {
		return getValue();
	}

	@Override
	public final String toString() {
		String text;
		if (cachedValue!= Marker.UNINITIALIZED) {
			text = String.valueOf(getValue());
		} else {
			text = "Lazy value not initialized yet.";
		}

		return text;
	}
}
