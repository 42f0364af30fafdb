/*
 * Declares a string-keyed configuration lookup with typed get overloads that each take a fallback
 * value, list lookups, a setter and an initialize step. Guice supplies UtilConfigSource when no
 * explicit binding exists.
 */
package configuration;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * This is a just-in-time default binding, so an explicit module binding for IConfigSource takes
 * precedence.
 */
@ImplementedBy(UtilConfigSource.class)
public interface IConfigSource {
	public void intialize();
    public int size();
    public boolean isEmpty();
    public boolean contains(String key);
	public String get(String key);
	public String get(String key, String defaultValue);
	public boolean get(String key, boolean defaultValue);
	public Class<?> get(String key, Class<?> defaultValue);
	public <T extends Enum<T>> T get(String key, T defaultValue);
	public int get(String key, int defaultValue);
	public long get(String key, long defaultValue);
	public float get(String key, float defaultValue);
	public double get(String key, double defaultValue);
	public List<String> getList(String key);
	public List<String> getList(String key, List<String> defaultList);
	public void set(String key, String value);
}
