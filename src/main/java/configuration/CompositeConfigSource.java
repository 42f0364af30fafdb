/*
 * Merges several IConfigSource instances into one, with list order as priority. Every read first
 * finds the earliest source whose contains is true and delegates to it, so an earlier source
 * shadows a later one key by key. A typed default applies here only when no source holds the key.
 * intialize and size fan out to all sources, while set writes only to the first.
 */
package configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An IConfigSource over the sources it is given: a key resolves from the first source that
 * holds it, and set writes to the first source.
 */
public class CompositeConfigSource implements IConfigSource {

	private final List<IConfigSource> sources;

	public CompositeConfigSource(IConfigSource... sources) {
		// The given order is kept and is the lookup priority.
		this.sources = Arrays.asList(sources);
	}

	@Override
	public void intialize() {
		for (IConfigSource source : sources) {
			source.intialize();
		}
	}

	@Override
	public int size() {
		int size = 0;
		for (IConfigSource source : sources) {
			// Sizes are summed, so a key held by two sources counts twice. isEmpty is true only
			// when every source is empty.
			size += source.size();
		}
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(String key) {
		return holder(key) != null;
	}

	/**
	 * Answers null when no source holds the key.
	 */
	private IConfigSource holder(String key) {
		for (IConfigSource source : sources) {
			if (source.contains(key)) {
				return source;
			}
		}
		return null;
	}

	@Override
	public String get(String key) {
		IConfigSource source = holder(key);
		return source == null ? null : source.get(key);
	}

	@Override
	public String get(String key, String defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public boolean get(String key, boolean defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public Class<?> get(String key, Class<?> defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public <T extends Enum<T>> T get(String key, T defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public int get(String key, int defaultValue) {
		IConfigSource source = holder(key);
		// Once a holder is found, its own parsing decides. A held but unparsable value yields the
		// default from that holder, even when a later source holds a valid value.
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public long get(String key, long defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public float get(String key, float defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public double get(String key, double defaultValue) {
		IConfigSource source = holder(key);
		return source == null ? defaultValue : source.get(key, defaultValue);
	}

	@Override
	public List<String> getList(String key) {
		return getList(key, Collections.<String>emptyList());
	}

	@Override
	public List<String> getList(String key, List<String> defaultList) {
		IConfigSource source = holder(key);
		return source == null ? defaultList : source.getList(key, defaultList);
	}

	@Override
	public void set(String key, String value) {
		// Needs at least one source. After a write the first source holds the key, so it shadows
		// later sources for that key from then on.
		sources.get(0).set(key, value);
	}
}
