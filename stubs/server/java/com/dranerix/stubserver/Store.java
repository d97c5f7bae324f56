package com.dranerix.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server stand-in's data: named tables of rows, each row a map of column to text, much as the
 * real server keeps its data in a database. Only JDK types are kept, so one store can be shared by
 * copies of these classes that different class loaders (e.g. Robolectric's sandboxes) hold.
 * Every access locks the shared map; what comes out is a copy.
 */
final class Store {

	/** The shared tables; also the lock. */
	final Map<String, List<Map<String, String>>> tables;

	Store(Map<String, List<Map<String, String>>> tables) {
		this.tables = tables;
	}

	static Map<String, List<Map<String, String>>> newTables() {
		return new LinkedHashMap<>();
	}

	private List<Map<String, String>> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	private static boolean matches(Map<String, String> row, String[] where) {
		for (int i = 0; i + 1 < where.length; i += 2) {
			if (!where[i + 1].equals(row.get(where[i]))) return false;
		}
		return true;
	}

	/** Adds a row of column/value pairs; gives it the next "id" unless one is given. Returns a copy. */
	Map<String, String> insert(String name, String... kv) {
		synchronized (tables) {
			List<Map<String, String>> t = table(name);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i + 1 < kv.length; i += 2) row.put(kv[i], kv[i + 1]);
			if (!row.containsKey("id")) {
				int max = 0;
				for (Map<String, String> r : t) max = Math.max(max, parseInt(r.get("id"), 0));
				Map<String, String> withId = new LinkedHashMap<>();
				withId.put("id", String.valueOf(max + 1));
				withId.putAll(row);
				row = withId;
			}
			t.add(row);
			return new LinkedHashMap<>(row);
		}
	}

	/** Rows matching every column/value pair given (all rows when none), oldest first, as copies. */
	List<Map<String, String>> where(String name, String... where) {
		synchronized (tables) {
			List<Map<String, String>> out = new ArrayList<>();
			for (Map<String, String> r : table(name)) {
				if (matches(r, where)) out.add(new LinkedHashMap<>(r));
			}
			return out;
		}
	}

	Map<String, String> first(String name, String... where) {
		List<Map<String, String>> rows = where(name, where);
		return rows.isEmpty() ? null : rows.get(0);
	}

	int count(String name, String... where) {
		return where(name, where).size();
	}

	/** Sets one column on the matching rows; returns how many. */
	int update(String name, String col, String value, String... where) {
		synchronized (tables) {
			int n = 0;
			for (Map<String, String> r : table(name)) {
				if (matches(r, where)) {
					r.put(col, value);
					n++;
				}
			}
			return n;
		}
	}

	int delete(String name, String... where) {
		synchronized (tables) {
			int before = table(name).size();
			table(name).removeIf(r -> matches(r, where));
			return before - table(name).size();
		}
	}

	void clear() {
		synchronized (tables) {
			tables.clear();
		}
	}

	/** A key/value setting (table "setting"). */
	String setting(String key, String dflt) {
		Map<String, String> r = first("setting", "key", key);
		return r == null ? dflt : r.get("value");
	}

	void setSetting(String key, String value) {
		synchronized (tables) {
			if (update("setting", "value", value, "key", key) == 0) insert("setting", "key", key, "value", value);
		}
	}

	static int parseInt(String s, int dflt) {
		if (s == null) return dflt;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
