package com.lc.ibps.base.db.mybatis;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Runs given SQL statements with their parameter rows */
@Component
public class MybatisTemplateProvider {
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Runs each statement in map order, once per parameter row (once without parameters when it has
	 * none), all in one transaction.
	 */
	@Transactional
	public void execute(Map<String, List<Object[]>> sqls) {
		if (sqls == null) {
			return;
		}
		// Runs in the map's iteration order, so pass a LinkedHashMap when order matters.
		for (Map.Entry<String, List<Object[]>> entry : sqls.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				jdbcTemplate.update(entry.getKey());
			} else {
				for (Object[] args : entry.getValue()) {
					// A failing update throws an unchecked DataAccessException. When called
					// through the Spring proxy, that rolls back every statement already run.
					jdbcTemplate.update(entry.getKey(), args);
				}
			}
		}
	}
}
