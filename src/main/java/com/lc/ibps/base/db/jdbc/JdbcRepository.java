/*
 * Generic table access for one Po type over Spring's JdbcTemplate. Subclasses pass the Po class
 * and the table name. Every read, insert and update goes through a column map that is built once
 * from the Po's fields and the table's metadata. Filters become AND-joined conditions with ?
 * parameters, and field names are checked against a pattern before they go into the SQL. A
 * per-thread flag turns on row locking in get: call setForUpdate before and removeForUpdate or
 * clearFlags after, on the same thread.
 */
package com.lc.ibps.base.db.jdbc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.domain.PageList;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * Maps a Po to its table (field procDefKey to column PROC_DEF_KEY_) and turns a QueryFilter into a
 * parameterised WHERE / ORDER BY / LIMIT.
 */
public abstract class JdbcRepository<P extends AbstractPo> {
	/**
	 * Accepts plain identifiers and dotted names such as t.NAME_; anything else, such as spaces or
	 * quotes, is rejected before it reaches the SQL.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
	/**
	 * Named per-thread switches. The field is static, so every repository instance shares them.
	 */
	private static final ThreadLocal<Set<String>> FLAGS = ThreadLocal.withInitial(HashSet::new);

	@Autowired
	protected JdbcTemplate jdbcTemplate;
	protected final Class<P> type;
	protected final String table;
	/**
	 * Built on first use and reused after that; volatile so other threads see the finished map.
	 * Two threads may both build it, and both read the same metadata.
	 */
	private volatile Map<String, Field> columns;
	private final RowMapper<P> rowMapper = this::mapRow;

	protected JdbcRepository(Class<P> type, String table) {
		this.type = type;
		this.table = table;
	}

	/**
	 * Inserts _ before each capital that follows a lower-case letter or digit, upper-cases the
	 * result and appends _, e.g. procDefKey gives PROC_DEF_KEY_ and id gives ID_.
	 */
	public static String column(String field) {
		return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase() + "_";
	}

	public P get(String id) {
		// FOR UPDATE is added only when the current thread has set the flag; it locks the row
		// until the transaction ends.
		return findOne(isForUpdate() ? "ID_=? FOR UPDATE" : "ID_=?", id);
	}

	public List<P> findAll() {
		return jdbcTemplate.query("SELECT * FROM " + table, rowMapper);
	}

	public List<P> query(QueryFilter filter) {
		return query(null, new Object[0], filter);
	}

	public int count(QueryFilter filter) {
		return count(null, new Object[0], filter);
	}

	public void create(P po) {
		// An id is generated only when it is missing, so an id set by the caller is kept.
		if (po.getId() == null || po.getId().isEmpty()) {
			po.setId(UniqueIdUtil.getId());
		}
		Map<String, Field> cols = columns();
		List<Object> args = new ArrayList<>();
		for (Field f : cols.values()) {
			args.add(read(f, po));
		}
		// One ? per mapped column; args follow the same map order as the column names.
		String marks = String.join(",", java.util.Collections.nCopies(cols.size(), "?"));
		jdbcTemplate.update("INSERT INTO " + table + " (" + String.join(",", cols.keySet()) + ") VALUES (" + marks + ")", args.toArray());
	}

	public void update(P po) {
		List<String> sets = new ArrayList<>();
		List<Object> args = new ArrayList<>();
		for (Map.Entry<String, Field> e : columns().entrySet()) {
			// Every mapped column except ID_ is written, nulls included, so fields left unset in
			// the Po set their columns to null.
			if (!"ID_".equals(e.getKey())) {
				sets.add(e.getKey() + "=?");
				args.add(read(e.getValue(), po));
			}
		}
		args.add(po.getId());
		jdbcTemplate.update("UPDATE " + table + " SET " + String.join(",", sets) + " WHERE ID_=?", args.toArray());
	}

	public void remove(String id) {
		jdbcTemplate.update("DELETE FROM " + table + " WHERE ID_=?", id);
	}

	public void removeByIds(String... ids) {
		for (String id : ids) {
			remove(id);
		}
	}

	protected List<P> findBy(String where, Object... args) {
		return jdbcTemplate.query("SELECT * FROM " + table + " WHERE " + where, rowMapper, args);
	}

	protected P findOne(String where, Object... args) {
		List<P> list = findBy(where, args);
		return list.isEmpty() ? null : list.get(0);
	}

	protected List<P> query(String where, Object[] args, QueryFilter filter) {
		// Copies args so the caller's array stays unchanged and count can build its own list from
		// the same args.
		List<Object> params = new ArrayList<>(Arrays.asList(args));
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table).append(where(where, filter, params));
		List<FieldSort> sorts = filter == null ? null : filter.getFieldSortList();
		if (sorts != null && !sorts.isEmpty()) {
			List<String> order = new ArrayList<>();
			for (FieldSort sort : sorts) {
				order.add(name(sort.getField()) + (sort.getDirection() == Direction.DESC ? " DESC" : " ASC"));
			}
			sql.append(" ORDER BY ").append(String.join(",", order));
		}
		DefaultPage page = filter == null ? null : filter.getPage();
		// Without a page, every matching row is returned as a plain list.
		if (page == null) {
			return jdbcTemplate.query(sql.toString(), rowMapper, params.toArray());
		}
		// The total is counted with the same conditions before LIMIT and OFFSET are added, e.g.
		// limit 10 and offset 20 return rows 21 to 30.
		page.setTotalCount(count(where, args, filter));
		sql.append(" LIMIT ? OFFSET ?");
		params.add(page.getLimit());
		params.add(page.getOffset());
		return new PageList<>(jdbcTemplate.query(sql.toString(), rowMapper, params.toArray()), page);
	}

	protected int count(String where, Object[] args, QueryFilter filter) {
		List<Object> params = new ArrayList<>(Arrays.asList(args));
		String sql = "SELECT COUNT(*) FROM " + table + where(where, filter, params);
		Integer n = jdbcTemplate.queryForObject(sql, Integer.class, params.toArray());
		return n == null ? 0 : n;
	}

	private String where(String where, QueryFilter filter, List<Object> params) {
		List<String> conds = new ArrayList<>();
		if (where != null && !where.isEmpty()) {
			// The parentheses stop an OR inside the caller's where from combining with the filter
			// conditions.
			conds.add("(" + where + ")");
		}
		if (filter != null) {
			for (QueryField f : filter.getFilters()) {
				conds.add(condition(f, params));
			}
		}
		// With no conditions there is no WHERE clause, so every row matches.
		return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
	}

	private String condition(QueryField f, List<Object> params) {
		String col = name(f.getField());
		QueryOP op = f.getOp() == null ? QueryOP.EQUAL : f.getOp();
		Object value = f.getValue();
		if (op == QueryOP.IN || op == QueryOP.NOTIN) {
			List<Object> values = values(value);
			// An empty list would give the invalid IN (), so IN becomes always false and NOT IN
			// always true.
			if (values.isEmpty()) {
				return op == QueryOP.IN ? "1=0" : "1=1";
			}
			params.addAll(values);
			return col + " " + op.op() + " (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
		}
		// A LIKE value without % is wrapped for a contains match, e.g. ab becomes %ab%; a value
		// that already has % is used as given.
		if (op == QueryOP.LIKE && value != null && !value.toString().contains("%")) {
			value = "%" + value + "%";
		}
		params.add(value);
		return col + " " + op.op() + " ?";
	}

	private static List<Object> values(Object value) {
		List<Object> list = new ArrayList<>();
		if (value instanceof Object[]) {
			list.addAll(Arrays.asList((Object[]) value));
		} else if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null) {
			// Plain text is split on commas, e.g. "a,b" gives two values.
			list.addAll(Arrays.asList(value.toString().split(",")));
		}
		return list;
	}

	private static String name(String name) {
		if (name == null || !NAME.matcher(name).matches()) {
			throw new IllegalArgumentException("Illegal column name: " + name);
		}
		return name;
	}

	/** columns of the table that a field of the Po maps to, in table order */
	protected Map<String, Field> columns() {
		if (columns == null) {
			Map<String, Field> fields = new LinkedHashMap<>();
			// Walks up to Object so inherited fields are mapped too; putIfAbsent lets a subclass
			// field win over a parent field that maps to the same column.
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
						f.setAccessible(true);
						fields.putIfAbsent(column(f.getName()), f);
					}
				}
			}
			Map<String, Field> cols = new LinkedHashMap<>();
			// WHERE 1=0 returns no rows but still provides the metadata, so only fields whose
			// column exists are kept, in table order.
			jdbcTemplate.query("SELECT * FROM " + table + " WHERE 1=0", (ResultSet rs) -> {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Labels are upper-cased to match the names column() produces, whatever case
					// the database reports.
					String col = md.getColumnLabel(i).toUpperCase();
					if (fields.containsKey(col)) {
						cols.put(col, fields.get(col));
					}
				}
				return null;
			});
			columns = cols;
		}
		return columns;
	}

	private static Object read(Field f, Object po) {
		try {
			Object v = f.get(po);
			// Dates are sent as Timestamps so the time of day is kept.
			return v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private P mapRow(ResultSet rs, int rowNum) throws SQLException {
		try {
			P po = type.getDeclaredConstructor().newInstance();
			Map<String, Field> cols = columns();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Columns with no matching field are skipped.
				Field f = cols.get(md.getColumnLabel(i).toUpperCase());
				if (f != null) {
					f.set(po, value(rs, i, f.getType()));
				}
			}
			return po;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object value(ResultSet rs, int i, Class<?> t) throws SQLException {
		Object v;
		if (t == String.class) {
			v = rs.getString(i);
		} else if (Date.class.isAssignableFrom(t)) {
			java.sql.Timestamp ts = rs.getTimestamp(i);
			v = ts == null ? null : new Date(ts.getTime());
		} else if (t == Integer.class || t == int.class) {
			v = rs.getInt(i);
		} else if (t == Long.class || t == long.class) {
			v = rs.getLong(i);
		} else if (t == Short.class || t == short.class) {
			v = rs.getShort(i);
		} else if (t == Double.class || t == double.class) {
			v = rs.getDouble(i);
		} else if (t == Boolean.class || t == boolean.class) {
			v = rs.getBoolean(i);
		} else {
			v = rs.getObject(i);
		}
		// getInt and similar methods return 0 for SQL NULL. wasNull turns that back into null for
		// wrapper and object types, while primitive fields keep 0 or false.
		return rs.wasNull() && !t.isPrimitive() ? null : v;
	}

	/**
	 * Stays on for this thread until it is removed, so later get calls on any repository also
	 * lock.
	 */
	public void setForUpdate() {
		setFlag("forUpdate");
	}

	public void removeForUpdate() {
		removeFlag("forUpdate");
	}

	protected boolean isForUpdate() {
		return hasFlag("forUpdate");
	}

	/** drops the thread's flags, so a query that failed between a set and its remove leaves none behind */
	public static void clearFlags() {
		FLAGS.remove();
	}

	protected static void setFlag(String name) {
		FLAGS.get().add(name);
	}

	protected static void removeFlag(String name) {
		FLAGS.get().remove(name);
	}

	protected static boolean hasFlag(String name) {
		return FLAGS.get().contains(name);
	}
}
